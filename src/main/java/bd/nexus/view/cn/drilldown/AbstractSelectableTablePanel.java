package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.table.SampleCallTableRowSorter;
import bd.nexus.view.cn.drilldown.table.TableColumnVisibilityChangeListener;
import bd.nexus.view.cn.preftree.ColumnPreference;
import bd.uiutil.I18nSampleReviewTablePreferencesLabels;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import org.jdesktop.swingx.table.DefaultTableColumnModelExt;

/**
 * Wraps a SampleCallTable and a name-to-column cache. Subclasses must assign table before calling
 * setupTable or any method that reads columns.
 */
abstract public class AbstractSelectableTablePanel extends JPanel {

    public AbstractSelectableTablePanel(SampleCallModel model) {
        super(new BorderLayout());
        sampleCallModel = model;
        sorter = new SampleCallTableRowSorter(sampleCallModel);
    }

    /**
     * Must run after table is assigned. It seeds nameMap from the current column model; if two
     * columns share an identifier, the first one stays in the map.
     */
    void setupTable() {
        // initialize the map of column identifiers to column objects.
        for (int i = 0; i < table.getColumnModel().getColumnCount(); ++i) {
            TableColumn column = table.getColumnModel().getColumn(i);
            if (nameMap.get(column.getIdentifier()) == null) {
                nameMap.put(column.getIdentifier().toString(), column);
            }
        }

        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        table.setHorizontalScrollEnabled(true);

        table.setColumnSelectionAllowed(true);

        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    /**
     * Sets the width of the column in the view.
     * by default, sets the minimum & maximum width to the specified values
     * @param col
     * @param width
     */
    public void setFixedColumnWidth(int col, int width) {
        // col is a view index into the current column model. Setting the minimum and maximum to
        // the same width pins the column, so the user cannot resize it.
        TableColumn c = table.getColumnModel().getColumn(col);
        c.setWidth(width);
        c.setMinWidth(width);
        c.setMaxWidth(width);
    }

    // Map of column identifiers to column objects.
    protected final Map<String, TableColumn> nameMap = new HashMap<>();

    // Retrieves the column with the given name.
    private TableColumn getColumn(String name) {
        // Columns are looked up in the cache first. Columns that setPreferences dropped from the
        // model stay in the cache, so a later preference list can bring them back. A miss scans
        // the current model and caches the match; returns null if no identifier matches.
        TableColumn result = nameMap.get(name);
        if (result != null) {
            return result;
        }
        // not been called with this column before... Try to find it.
        // Ultimately, a scan of the table's model is necessary to find a specific column...
        for (int i = 0; i < table.getColumnModel().getColumnCount(); ++i) {
            TableColumn col = table.getColumnModel().getColumn(i);
            if (name.equals(col.getIdentifier().toString())) {
                nameMap.put(name, col);
                return col;
            }
        }
        return null;
    }

    void columnVisibilityChanged() {
        for (TableColumnVisibilityChangeListener l: columnVisibilityListeners) {
            l.columnVisibilityChanged(this);
        }
    }

    public void addColumnVisibilityListener(TableColumnVisibilityChangeListener l) {
        columnVisibilityListeners.add(l);
    }

    public ListSelectionModel getSelectionModel() {
        return getTable().getSelectionModel();
    }

    public JTable getTable() {
        return table;
    }

    // The table component this ui class wraps
    SampleCallTable table;

    protected SampleCallModel sampleCallModel;
    TableRowSorter<SampleCallModel> sorter;

    private final List<TableColumnVisibilityChangeListener> columnVisibilityListeners = new ArrayList<>();
    private final Set<String> columnFilter = new HashSet<>();

    public void setColumnFilter(Set<String> columns) {
        columnFilter.clear();
        columnFilter.addAll(columns);
        // TODO reset the column ordering?
    }

    /**
     * Rebuilds the column model in the order of prefs. A column is kept only if its full name is
     * in columnFilter, so an empty filter leaves no columns. Names with no matching column are
     * logged and skipped.
     */
    public void setPreferences(List<ColumnPreference> prefs) {
        // do nothing while the user is resizing a column
        if (table.getTableHeader().getResizingColumn() != null) {
            return;
        }

//       Preserve the column ordering.
        ArrayList<TableColumn> newColumns = new ArrayList<>(prefs.size());
        for (int i = 0; i < prefs.size(); ++i) {
            ColumnPreference p = prefs.get(i);
            if (!columnFilter.contains(p.getFullName())) {
                continue;
            }
            TableColumn c = getColumn(p.getFullName());
            if (c == null) {
                System.err.println("ERROR column not found: " + p.getColumnName());
                continue;
            }
            // apply any changes of internationalized column names
            c.setHeaderValue(I18nSampleReviewTablePreferencesLabels.translate(p.getColumnName()));

            // use the full name as the identifier
            c.setIdentifier(p.getFullName());
            newColumns.add(c);
            // A fixed-width preference sets only the preferred width. Other columns can be resized
            // between 80 and 512 pixels.
            if (p.isFixedWidth()) {
                c.setPreferredWidth(p.getWidth());
            } else {
                c.setMinWidth(80);
                c.setMaxWidth(512);
            }
        }

        // A fresh model is built each time so the column order always follows prefs.
        DefaultTableColumnModelExt ext = new DefaultTableColumnModelExt();
        for (TableColumn c: newColumns) {
            ext.addColumn(c);
        }
        TableColumnModel oldColumnModel = table.getColumnModel();
        table.setColumnModel(ext);

        // Listeners fire only when the set of visible identifiers changes. Reordering or resizing
        // columns does not notify them.
        if (!sameColumnsVisible(oldColumnModel, ext)) {
            columnVisibilityChanged();
        }
    }

    /**
     * Compared as sets, so column order is ignored.
     */
    private boolean sameColumnsVisible(TableColumnModel columnModelA, TableColumnModel columnModelB) {
        Set<Object> idsA = columnIdentifiers(columnModelA);
        Set<Object> idsB = columnIdentifiers(columnModelB);
        return idsA.equals(idsB);
    }

    private Set<Object> columnIdentifiers(TableColumnModel columnModel) {
        HashSet<Object> idSet = new HashSet<>(columnModel.getColumnCount());
        Enumeration<TableColumn> columns = columnModel.getColumns();
        while (columns.hasMoreElements()) {
            TableColumn col = columns.nextElement();
            idSet.add(col.getIdentifier()); // identifier is the fullName set in ColumnPreference
        }

        return idSet;
    }

    /**
     * Returns the text before the first '\n', or the whole string if there is none. For example,
     * "a\nb" gives "a" and "\nb" gives "".
     */
    static String firstLine(String s) {
        int newlinePos = s.indexOf('\n');
        if (newlinePos == -1) { return s; }
        return s.substring(0, newlinePos);
    }
}
