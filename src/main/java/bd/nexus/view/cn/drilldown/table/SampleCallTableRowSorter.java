/*
 * Lets the call model choose how each column compares, and falls back to TableRowSorter's rules
 * wherever the model returns null.
 */
package bd.nexus.view.cn.drilldown.table;

import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import java.util.Comparator;

import javax.swing.table.TableRowSorter;

/**
 * Sorts the events table by up to three columns. Delegated columns sort with the comparator
 * their column gives; the others compare their values as the column's class does.
 */
public class SampleCallTableRowSorter extends TableRowSorter<SampleCallModel> {

    public SampleCallTableRowSorter(SampleCallModel model) {
        super(model);
        // A fourth clicked column pushes the oldest key out of the list.
        setMaxSortKeys(3);
    }

    @Override
    public Comparator<?> getComparator(int column) {
        Comparator<?> comparator = getModel().getComparator(column);
        return comparator != null ? comparator : super.getComparator(column);
    }

    @Override
    protected boolean useToString(int column) {
        // A model comparator needs the raw cell values, so string conversion is turned off for
        // those columns.
        return getModel().getComparator(column) == null && super.useToString(column);
    }
}
