/*
 * Both overrides turn the view column into a model column first, because sort keys hold model
 * indices.
 */
package bd.nexus.view.cn.drilldown.table;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;

/**
 * A table sorted by a plain RowSorter holding several sort keys. JXTable's own sorting (header
 * double-click, sort icons) only works with its sort controller; here it works on the sort keys
 * of whatever sorter is set, the clicked column becoming the first key and the earlier keys
 * following it.
 */
public class MultisortingTable extends JXTable {

    public MultisortingTable(TableModel model) {
        super(model);
    }

    @Override
    public void toggleSortOrder(int columnIndex) {
        RowSorter<? extends TableModel> sorter = getRowSorter();
        // With no sorter, or with sorting turned off, the click does nothing.
        if (sorter != null && isSortable()) {
            // The sorter itself reorders its key list and cycles the order on repeated clicks.
            sorter.toggleSortOrder(convertColumnIndexToModel(columnIndex));
        }
    }

    @Override
    public SortOrder getSortOrder(int columnIndex) {
        RowSorter<? extends TableModel> sorter = getRowSorter();
        if (sorter != null) {
            int modelColumn = convertColumnIndexToModel(columnIndex);
            // Any key position counts, so the second and third keys also show their order, not
            // just the first.
            for (RowSorter.SortKey key : sorter.getSortKeys()) {
                if (key.getColumn() == modelColumn) {
                    return key.getSortOrder();
                }
            }
        }
        // Columns that are not among the keys, and tables without a sorter, report UNSORTED.
        return SortOrder.UNSORTED;
    }
}
