/*
 * A JTable that refuses writes to column 0 when the trimmed value matches another row's value
 * ignoring case, and skips writes that leave the value unchanged. Each base cell editor is wrapped
 * once, and the wrapper gives text field editors focus with all text selected and commits when
 * they lose focus. The wrapper only lets mouse clicks start editing outside column 0, while a null
 * event always may.
 */
package bd.nexus.admin;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

/**
 * A table that provides guards against invalid values being provided, especially duplicate column 0 values
 */
public class GuardedEditableTable extends JTable {

    /**
     * Weak keys let a base editor be collected without this cache holding it; one wrapper per base
     * editor keeps its focus listener from being added again.
     */
    private final Map<TableCellEditor, CustomCellEditior> wrapperCellEditors = new WeakHashMap<>();
    
    public GuardedEditableTable(TableModel model) {
        super(model);
        // Asks JTable to end editing when focus leaves the table.
        putClientProperty("terminateEditingOnFocusLost", Boolean.TRUE);
        
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null.
     */
    private static boolean eq(Object x, Object y) {
        if (x == null)
            return y == null;
        return x.equals(y);
    }

    @Override
    public void setValueAt(Object aValue, int row, int column) {
        // The old value is read before the duplicate check so setValueIfNew can skip writes that
        // change nothing.
        Object old = getValueAt(row, column);
        // A duplicate is dropped silently, so the cell keeps its previous value.
        if (hasExistingValue(aValue, row, column)) return;
        
        setValueIfNew(old, aValue, row, column);
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        TableCellEditor base = super.getCellEditor(row, column);
        CustomCellEditior wrapper = wrapperCellEditors.get(base);
        if (wrapper == null) {
            wrapper = createWrapperCellEditor(base);
            wrapperCellEditors.put(base, wrapper);
        }
        return wrapper;
    }

    CustomCellEditior createWrapperCellEditor(TableCellEditor base) {
        return new CustomCellEditior(base);
    }

    boolean hasExistingValue(Object aValue, int row, int column) {
        // layer on some rudimentary business logic to prevent linear duplicates
        if (column == 0) {
            for (int i = 0; i < getRowCount(); i++) {
                // The new value is trimmed but existing values are not; "Spike " is rejected when
                // another row holds "spike", while a null existing value and the edited row itself
                // are skipped.
                if (row != i && getValueAt(i, 0) != null && aValue.toString().trim().equalsIgnoreCase(getValueAt(i, 0).toString()))
                    return true;
            }
        }
        return false;
    }

    void setValueIfNew(Object old, Object aValue, int row, int column) {
        // Only a real change reaches the model, so setting "a" over "a" fires no update.
        if (!eq(old, aValue)) {
            super.setValueAt(aValue, row, column);
        }
    }

    class CustomCellEditior implements TableCellEditor {
        final TableCellEditor base;
        private boolean focusListenerAdded = false;

        CustomCellEditior(TableCellEditor baseEditor) {
            this.base = baseEditor;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            Component baseComp = base.getTableCellEditorComponent(table, value, isSelected, row, column);        
            if (baseComp instanceof JTextField) {
                // The base component is reused across edits, so the flag keeps a single focus
                // listener on it.
                if (!focusListenerAdded) {
                    baseComp.addFocusListener(new FocusAdapter() {
                        @Override
                        public void focusLost(FocusEvent e) {
                                stopCellEditing();
                        }
                    });
                    focusListenerAdded = true;
                }
                // Deferred so focus is requested and text selected after the table has installed
                // the editor component.
                SwingUtilities.invokeLater(() -> {
                    baseComp.requestFocus();
                    ((JTextField)baseComp).selectAll();
                });
            }
            return baseComp;
        }

        @Override
        public Object getCellEditorValue() {
            return base.getCellEditorValue();
        }

        @Override
        public boolean isCellEditable(EventObject eventObject) {
            // A null event, as from a call to editCellAt with no event, always allows editing.
            if (eventObject == null)
                return true;
            if (eventObject instanceof MouseEvent) {
                MouseEvent me = (MouseEvent) eventObject;
                int col = columnAtPoint(me.getPoint());
                int row = rowAtPoint(me.getPoint());
                if (row >= 0 && col >= 0) {
                    // Clicks on column 0 never start editing even if the model allows it; other
                    // columns follow the model.
                    return col > 0 && getModel().isCellEditable(row, col);
                }
                return false;
            }
            // Keyboard and other non-mouse events never start editing.
            return false;
        }

        @Override
        public boolean shouldSelectCell(EventObject eventObject) {
            return base.shouldSelectCell(eventObject);
        }

        @Override
        public boolean stopCellEditing() {
            return base.stopCellEditing();
        }

        @Override
        public void cancelCellEditing() {
            base.cancelCellEditing();
        }

        @Override
        public void addCellEditorListener(CellEditorListener cellEditorListener) {
            base.addCellEditorListener(cellEditorListener);
        }

        @Override
        public void removeCellEditorListener(CellEditorListener cellEditorListener) {
            base.removeCellEditorListener(cellEditorListener); 
        }
        
    }

}
