/*
 * Table whose text cells reject duplicate or blank entries when an edit is committed. Edits pass
 * through a wrapping editor that checks the typed text when Enter is pressed or editing stops. A
 * bad edit of an existing value is simply reverted. A bad edit on a new or placeholder row removes
 * that row and throws CompletionException.
 */
package bd.nexus.admin;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

import legacy.bd.util.CompletionException;

public class GuardedUniqueValuesTable extends GuardedEditableTable {
	/**
	 * Noun used in the duplicate-value error message.
	 */
	private final String valueName;

	GuardedUniqueValuesTable(TableModel model, String valueName) {
		super(model);
		this.valueName = valueName;
	}

	@Override
	CustomCellEditior createWrapperCellEditor(TableCellEditor base) {
		return new GuardedUniqueValuesTable.CustomCellEditiorUnique(base);
	}

	@Override
	public void setValueAt(Object aValue, int row, int column) {
		Object old = getValueAt(row, column);
		setValueIfNew(old, aValue, row, column);
	}

	private void removeNewlyInsertedRow(final int row) {
		// Editing is cancelled before removal so the editor does not write into a row that no
		// longer exists. The model must be a DefaultTableModel or the cast fails.
		getCellEditor().cancelCellEditing();
		((DefaultTableModel) getModel()).removeRow(row);
	}

	private class CustomCellEditiorUnique extends GuardedEditableTable.CustomCellEditior {
		/**
		 * Stops a second Enter listener from being added each time the editor component is fetched
		 * for another edit.
		 */
		private boolean actionListenerAdded = false;

		CustomCellEditiorUnique(TableCellEditor baseEditor) {
			super(baseEditor);
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column) {
			Component baseComp = super.getTableCellEditorComponent(table, value, isSelected, row, column);
			if (baseComp instanceof JTextField && !actionListenerAdded) {
				JTextField textField = (JTextField) baseComp;
				textField.addActionListener(e -> stopCellEditing());
				actionListenerAdded = true;
			}
			return baseComp;
		}

		@Override
		public boolean stopCellEditing() {
			// Only text-field editors are checked, and other editor components commit unchecked.
			// Duplicates are tested before blankness, so a blank duplicate gets the duplicate
			// message.
			if (getEditorComponent() instanceof JTextField) {
				JTextField textField = (JTextField) getEditorComponent();
				String value = textField.getText();
				int row = getEditingRow();
				int column = getEditingColumn();
				if (hasExistingValue(value, row, column)) {

					cancelEditOrThrowException(row,
							column,
							"Invalid " + valueName + ": " + value + ".\nThis " + valueName + " already exists.");
				}

				else if (value.trim().isEmpty()) {
					cancelEditOrThrowException(row, column, "Please enter a non-empty value.");
				}
			}
			return base.stopCellEditing();
		}

		private void cancelEditOrThrowException(int row, int column, String message) {
			Object old = getValueAt(row, column);
			// An old value that is non-null, non-empty and not the placeholder text counts as an
			// existing row, so the edit is only cancelled. Anything else is treated as a newly
			// inserted row.
			if (old != null && !old.toString().isEmpty() && !old.toString().equals("New Sample Attribute")) {
				// we restore old value.
				base.cancelCellEditing();
			} else {
				removeNewlyInsertedRow(row);
				// row not valid
				throw new CompletionException(message);
			}
		}

	}

}
