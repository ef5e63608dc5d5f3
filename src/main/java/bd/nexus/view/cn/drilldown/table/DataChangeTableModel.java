/*
 * Base for table models that report a Change as single-row events, in an order that keeps every
 * index valid for listeners when it arrives.
 */
package bd.nexus.view.cn.drilldown.table;

import bd.nexus.view.cn.drilldown.callmodel.Change;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A table model that turns a change of its rows into table events: removed rows are reported
 * from the last to the first by their index before the change, then added rows from the first to
 * the last and modified rows by their index after it.
 */
public abstract class DataChangeTableModel extends AbstractTableModel {

    public void fireTableEventsForChange(Change change) {
        List<Integer> removed = new ArrayList<>(change.removed.keySet());
        // Deleting from the highest index down leaves lower indices unchanged. For removed rows 2
        // and 5, row 5 goes first, so 2 still names the same row.
        removed.sort(Collections.reverseOrder());
        for (int row : removed) {
            fireTableRowsDeleted(row, row);
        }
        List<Integer> added = new ArrayList<>(change.added);
        Collections.sort(added);
        // Ascending inserts put each row at its final index, because all earlier rows are already
        // in place.
        for (int row : added) {
            fireTableRowsInserted(row, row);
        }
        List<Integer> modified = new ArrayList<>(change.modified);
        Collections.sort(modified);
        for (int row : modified) {
            // A row both added and modified was already reported as inserted, so it gets no update
            // event.
            if (!change.added.contains(row)) {
                fireTableRowsUpdated(row, row);
            }
        }
    }
}
