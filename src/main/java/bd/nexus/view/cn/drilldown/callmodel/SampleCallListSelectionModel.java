/*
 * Keeps the selection in view rows, as Swing tables do. It translates to and from model rows
 * through the sorter given at construction, and it allows several separate ranges.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import java.util.stream.IntStream;

import javax.swing.DefaultListSelectionModel;
import javax.swing.RowSorter;

/**
 * The events table's selection, which holds view rows, with access by model row through the
 * table's sorter. Shared by the table, the tracks and the side panels, so that a selection made in
 * one shows in all of them.
 */
public class SampleCallListSelectionModel extends DefaultListSelectionModel {

    /**
     * Every view/model translation goes through this sorter at call time, so a new filter or sort
     * order is seen at once.
     */
    private final RowSorter<?> rowSorter;

    public SampleCallListSelectionModel(RowSorter<?> rowSorter) {
        this.rowSorter = rowSorter;
        setSelectionMode(MULTIPLE_INTERVAL_SELECTION);
    }

    /**
     * Model rows of the selected view rows, in view order. View rows the sorter no longer has are
     * left out.
     */
    public int[] getSelectedModelIndexes() {
        if (isSelectionEmpty()) {
            return new int[0];
        }
        // Scans every index between the ends of the selection and keeps only the selected ones.
        // View rows at or past the sorter's current count, which are left over when a filter
        // shrinks the view, are dropped. Example: view rows 0 and 2 selected, with 0 mapping to
        // model 5 and 2 to model 1, give [5, 1].
        return IntStream.rangeClosed(getMinSelectionIndex(), getMaxSelectionIndex())
                .filter(this::isSelectedIndex)
                .filter(view -> view < rowSorter.getViewRowCount())
                .map(rowSorter::convertRowIndexToModel)
                .toArray();
    }

    /** -1 when no row leads the selection or the lead row is no longer in the view. */
    public int getLeadSelectionModelIndex() {
        int lead = getLeadSelectionIndex();
        if (lead < 0 || lead >= rowSorter.getViewRowCount()) {
            return -1;
        }
        return rowSorter.convertRowIndexToModel(lead);
    }

    /**
     * Selects the model rows from index0 to index1, both included. Rows filtered out of the view
     * cannot be selected and are skipped.
     */
    public void addModelSelectionInterval(int index0, int index1) {
        int from = Math.min(index0, index1);
        int to = Math.max(index0, index1);
        for (int model = from; model <= to; model++) {
            // A model index at or beyond the model's row count ends the loop, so an index1 that is
            // too large never reaches the sorter.
            if (model >= rowSorter.getModelRowCount()) {
                break;
            }
            // convertRowIndexToView gives -1 for a model row the filter hides. Each row is added
            // on its own because neighbouring model rows need not be neighbours in the view.
            // Example: model rows 3 to 5 with row 4 filtered out select only the view rows of 3
            // and 5.
            int view = rowSorter.convertRowIndexToView(model);
            if (view >= 0) {
                addSelectionInterval(view, view);
            }
        }
    }
}
