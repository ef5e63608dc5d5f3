/*
 * Supports drag-and-drop reordering of rows within one table. The drag carries the model index of
 * the selected row as a JVM-local Integer. On drop, the insert position is turned into a model
 * index that assumes the dragged row has already been removed, and reorder is called with it.
 * canImport refuses drops from other components and drops of other data. After a move, the moved
 * row is selected again, located through the view's sort order.
 */
package bd.nexus.view;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.table.TableModel;

/**
 * Lets the rows of a table be reordered by dragging one row between others. The handler installs
 * itself on the table; whether dragging is on stays up to the table's drag-enabled flag. The
 * subclass moves the row in its data.
 */
public abstract class TableRowTransferHandler extends TransferHandler {

    /**
     * A JVM-local flavour, so the Integer is passed as the object itself within this process.
     */
    private static final DataFlavor ROW_FLAVOR = new DataFlavor(
            DataFlavor.javaJVMLocalObjectMimeType + ";class=java.lang.Integer", "Table row");

    private final JTable table;

    public TableRowTransferHandler(JTable table) {
        this.table = table;
        // The constructor installs the handler, so creating one is enough to connect it to the
        // table.
        table.setTransferHandler(this);
        table.setDropMode(DropMode.INSERT_ROWS);
    }

    /**
     * Moves row from to index to, an index of the model with the row already taken out: moving
     * the first of four rows to the end gives to == 3.
     */
    public abstract void reorder(TableModel model, int from, int to);

    @Override
    public int getSourceActions(JComponent c) {
        return MOVE;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        // Only the first selected row is dragged. With nothing selected, no transfer is created.
        int row = table.getSelectedRow();
        if (row < 0) {
            return null;
        }
        // Converted when the drag starts, so the row that moves is fixed by the data rather than
        // by its place in the view.
        int modelRow = table.convertRowIndexToModel(row);
        return new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{ROW_FLAVOR};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return ROW_FLAVOR.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                return modelRow;
            }
        };
    }

    @Override
    public boolean canImport(TransferSupport support) {
        // Accepts only drops onto this same table carrying the row flavour. Pastes are refused
        // because isDrop is false for them.
        return support.getComponent() == table && support.isDrop() && support.isDataFlavorSupported(ROW_FLAVOR);
    }

    @Override
    public boolean importData(TransferSupport support) {
        if (!canImport(support)) {
            return false;
        }
        int from;
        try {
            from = (Integer) support.getTransferable().getTransferData(ROW_FLAVOR);
        } catch (UnsupportedFlavorException | IOException e) {
            return false;
        }
        JTable.DropLocation location = (JTable.DropLocation) support.getDropLocation();
        // A drop below the last view row inserts at the end of the model.
        int to = location.getRow() < table.getRowCount()
                ? table.convertRowIndexToModel(location.getRow())
                : table.getModel().getRowCount();
        // Taking out the dragged row shifts every later position down by one. Example: dragging
        // row 0 of 4 to the end drops at position 4, so to becomes 3; dragging row 3 to before row
        // 0 keeps to at 0.
        if (to > from) {
            to--;
        }
        // Dropping a row just above or below itself changes nothing and reports no import.
        if (to == from) {
            return false;
        }
        reorder(table.getModel(), from, to);
        // A row can be selected only when to is still a row of the model after reorder.
        if (to < table.getModel().getRowCount()) {
            int viewRow = table.convertRowIndexToView(to);
            table.getSelectionModel().setSelectionInterval(viewRow, viewRow);
        }
        return true;
    }
}
