/*
 * Keeps a JTable's row sorting and column widths in step with a TablePreferencesTarget, in both
 * directions. Clicking the header copies the sorter's current keys into the preferences,
 * translated from model indices to column names through the column manager. Releasing the mouse
 * after a resize stores that column's new width in its matching column preference. When the
 * preferences change, their stored sort is translated back to model indices and applied to the
 * sorter, but only if it differs from the sorter's current keys. The table must already have a row
 * sorter, since every path reads or writes it.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.callmodel.SampleCallModelColumnManager;
import bd.nexus.view.cn.preftree.ColumnPreference;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.cn.preftree.TablePreferencesTarget;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Links the sort state and column width of a JTable to user preferences.
 */
class TableUiCoordinator {

    private final TablePreferencesTarget tablePrefs;
    private final JTableHeader tableHeader;
    private final JTable table;
    private final SampleCallModelColumnManager columnManager;

    /**
     * After this step, the JTableHeader and the TablePreferencesTarget will be "linked". Specifically, changes to the sort state
     * are replicated in both, and column widths changed in the table are stored in the preferences.
     */
    TableUiCoordinator(TablePreferencesTarget tablePrefs, JTable table, SampleCallModelColumnManager columnManager) {
        this.tablePrefs = tablePrefs;
        this.table = table;
        this.tableHeader = table.getTableHeader();
        this.columnManager = columnManager;

        // Update the preferred widths and current sort order when the table changes.
        tableHeader.addMouseListener(sortChangeListener);
        tableHeader.addMouseListener(columnResizeListener);

        // Also, update sorting when the preferences change.
        tablePrefs.addTablePreferencesListener(prefListener);

        // Apply the preferred sort order to the table
        List<TablePreferencesTarget.ColumnSortKey> prefColumnSort = tablePrefs.getColumnSort();
        // Runs after the listeners are registered, so the table starts in the stored sort order;
        // an empty stored list leaves the table unsorted.
        applyColumnSort(prefColumnSort);
    }


    /**
     * Field initializers run before the constructor body, so this listener is non-null when the
     * constructor registers it.
     */
    private final MouseListener sortChangeListener = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            List<TablePreferencesTarget.ColumnSortKey> currentColumnSort = getCurrentColumnSort();
            tablePrefs.setColumnSort(currentColumnSort);
            tablePrefs.fireTablePreferencesChanged();
        }
    };

    private final MouseListener columnResizeListener = new MouseAdapter() {

        // Set on press and cleared on release; it is non-null only while a header drag is resizing
        // a column.
        TableColumn resizedColumn;

        @Override
        public void mousePressed(MouseEvent e) {
            // The header reports a resizing column only when the press lands on a column border,
            // so plain clicks leave this null and store no width.
            resizedColumn = tableHeader.getResizingColumn();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (resizedColumn != null) {
                // If no preference matches the column, no width is stored, but the change event is
                // still fired.
                findPreferenceForColumn(resizedColumn).ifPresent(colPref -> colPref.setWidth(resizedColumn.getWidth()));
                tablePrefs.fireTablePreferencesChanged();
                // Clearing it keeps a later plain click from writing the same width again.
                resizedColumn = null;
            }
        }
    };

    private final PrefTree.PreferencesListener prefListener = new PrefTree.PreferencesListener() {
        @Override
        public void preferencesChanged() {
            List<TablePreferencesTarget.ColumnSortKey> prefSort = tablePrefs.getColumnSort();
            // Skipping the apply when the sorts are equal avoids resetting the sorter to the keys
            // it already holds.
            if (isColumnSortDifferent(prefSort)) {
                applyColumnSort(prefSort);
            }
        }
    };

    private Optional<ColumnPreference> findPreferenceForColumn(TableColumn tableColumn) {
        Object identifier = tableColumn.getIdentifier();
        // Matches the column identifier against each preference's full name and takes the first
        // match, or returns empty when none matches.
        return tablePrefs.getColumnLayout().stream().filter(colPref -> colPref.getFullName().equals(identifier)).findFirst();
    }

    private boolean isColumnSortDifferent(List<TablePreferencesTarget.ColumnSortKey> newSort) {
        List<TablePreferencesTarget.ColumnSortKey> currentSort = getCurrentColumnSort();
        // List.equals decides the result, so key order and each ColumnSortKey's own equals both
        // count.
        return !currentSort.equals(newSort);
    }

    private List<TablePreferencesTarget.ColumnSortKey> getCurrentColumnSort() {
        // Converts the model index of each sort key to its column name
        List<? extends RowSorter.SortKey> sortKeys = table.getRowSorter().getSortKeys();
        // The result keeps the sorter's key order, with the primary key first.
        return sortKeys.stream().map(this::convertSortKey).collect(Collectors.toList());
    }

    private TablePreferencesTarget.ColumnSortKey convertSortKey(RowSorter.SortKey sortKey) {
        // Sort keys hold model indices, so the name lookup stays correct even after columns are
        // dragged into a new view order.
        String columnName = columnManager.getColumnName(sortKey.getColumn());
        SortOrder sortOrder = sortKey.getSortOrder();
        return new TablePreferencesTarget.ColumnSortKey(columnName, sortOrder);
    }


    private void applyColumnSort(List<TablePreferencesTarget.ColumnSortKey> sortKeys) {

        List<RowSorter.SortKey> rowSorterKeys = rowSorterKeysForPref(sortKeys);
        RowSorter<? extends TableModel> sorter = table.getRowSorter();
        // Passing an empty list clears the sort.
        sorter.setSortKeys(rowSorterKeys);
    }


    private List<RowSorter.SortKey> rowSorterKeysForPref(List<TablePreferencesTarget.ColumnSortKey> prefSort) {
        TableColumnModel colModel = tableHeader.getColumnModel();
        List<RowSorter.SortKey> result = new ArrayList<>(prefSort.size());
        for (TablePreferencesTarget.ColumnSortKey sortKey : prefSort) {
            try {
                // getColumnIndex returns a view position, which can differ from the model index
                // once columns are reordered; for example, view position 0 may hold model column
                // 3, so the model index is read from the column itself.
                int colViewIndex = colModel.getColumnIndex(sortKey.getIdentifier());
                TableColumn col = colModel.getColumn(colViewIndex);
                int colModelIndex = col.getModelIndex();
                result.add(new RowSorter.SortKey(colModelIndex, sortKey.getSortOrder()));
            } catch (IllegalArgumentException e) {
                System.err.println("Could not find column " + sortKey.getIdentifier());
            }
        }
        return result;
    }
}
