/*
 * Wraps a JXTable over a caller-supplied model in a scroll pane. Callers reach the table through
 * getTable and map sorted view rows back to model rows with viewToModel.
 */
package legacy.bd.aui;

import javax.swing.JScrollPane;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;

/** A sortable table in its own scroll pane. */
public class AuiTable extends JScrollPane {

    private final JXTable table;

    public AuiTable(TableModel model) {
        table = new JXTable(model);
        setViewportView(table);
    }

    public JXTable getTable() {
        return table;
    }

    /** The model row shown at the given view row, which differs once the table is sorted. */
    public int viewToModel(int viewRow) {
        return table.convertRowIndexToModel(viewRow);
    }
}
