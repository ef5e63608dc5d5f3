/*
 * Shows a modal dialog where the user ticks samples in a two-column table, a checkbox beside each
 * sample name, and reads back the ticked names once the dialog closes. The constructor builds the
 * table model from the given names and then the components. A model listener keeps the OK button
 * enabled only while at least one box is ticked. A right-click popup sets ticks for all rows or
 * for the highlighted rows. OK copies the ticked names into committedSelection, which
 * getSelectedSampleNames exposes; Cancel or closing the window leaves it as it was.
 */
package bd.nexus;

import bd.uiutil.I18nHomepageLabels;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
class AggViewSampleSelector extends JDialog {
	/**
	 * Model column indices: column 0 holds the Boolean tick and column 1 holds the raw sample
	 * name.
	 */
	private static final int SELECT_IND = 0;
	private static final int SAMPLE_IND = 1;

	/**
	 * Filled only when OK is pressed, so it stays empty if the user cancels or closes the window.
	 */
	private final List<String> committedSelection = new ArrayList<String>();
	
	/**
	 * Sample names missing from this map are shown as the raw name.
	 */
	private final Map<String,String> sampleNameToDisplayName;
	private final TableModel tableModel;

	AggViewSampleSelector(List<String> allSamples,
			Map<String,String> sampleNameToDisplayName) {		
		this.sampleNameToDisplayName = sampleNameToDisplayName;
		// The model must exist before initComponents, because createContent reads tableModel.
		tableModel = createTableModel(allSamples);
		initComponents();
	}

	
	private void initComponents() {
		setTitle(I18nHomepageLabels.translate("AggViewSampleSelectorTitle"));
		// Because the dialog is modal, setVisible(true) blocks the caller until dispose, so any
		// pre-ticking with selectSamples must happen before it.
		setModal(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		if (NexusMainFrame.ICON != null) {
			this.setIconImage(NexusMainFrame.ICON.getImage());
		}
		JPanel content = createContent();
		add(content);
		pack();
	}

	
	private JPanel createContent() {
		// Three columns where the first one grows, which pushes OK and Cancel to the right edge.
		String colConstraints = "[grow][][]";
		JPanel content = new JPanel(new MigLayout("", colConstraints, ""));

		content.add(new JLabel(I18nHomepageLabels.translate("AggViewSampleSelectorInstruction")),
				"spanx, align left, wrap");

		JTable table = createTable(tableModel);
		JScrollPane scrollPane = new JScrollPane(table);
		content.add(scrollPane, "spanx, grow, wrap");

		JButton okButton = new JButton(createOkAction());
		// "skip 1" leaves the growing first cell empty, so OK lands in column 2 and Cancel in
		// column 3.
		content.add(okButton, "skip 1, align right");
		
		JButton cancelButton = new JButton(createCancelAction());
		content.add(cancelButton, "align right");

		// Checkbox edits and bulk popup changes both fire model events, so the OK state follows
		// every change.
		tableModel.addTableModelListener(e -> checkOkButton(okButton));
		// No event fires at construction, so the initial state is set here; all rows start
		// unticked, so OK starts disabled.
		checkOkButton(okButton);
		return content;
	}

	
	private Action createCancelAction() {
		return new AbstractAction(UIManager.getString("OptionPane.cancelButtonText")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
	}


	private Action createOkAction() {
		return new AbstractAction(UIManager.getString("OptionPane.okButtonText")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clearing first means a later OK reflects only the latest ticks.
				committedSelection.clear();
				committedSelection.addAll(getAllModelSelected());
				dispose();
			}
		};
	}


	private void checkOkButton(JButton okButton) {
		okButton.setEnabled(anySelected());
	}


	private TableModel createTableModel(List<String> samples) {
		Object[][] initialValues = makeInitialArrayData(samples);
		String[] colNames = { "", "Sample" };
		
		return new DefaultTableModel(initialValues, colNames) {
			@Override
			public Class<?> getColumnClass(int columnIndex) {
				if (columnIndex == SELECT_IND) {
					return Boolean.class;
				} else {
					return String.class;
				}
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				// Only the tick can be edited; sample names are read-only.
				return column == SELECT_IND;
			}
		};
	}


	private Object[][] makeInitialArrayData(List<String> samples) {
		Object[][] result = new Object[samples.size()][2];
		for (int sampleRow = 0; sampleRow < samples.size(); sampleRow++) {
			result[sampleRow][SELECT_IND] = false;
			result[sampleRow][SAMPLE_IND] = samples.get(sampleRow);
		}
		return result;
	}


	private JTable createTable(TableModel model) {
		JTable result = new JTable(model);
		// A maximum width of 30 pixels keeps the checkbox column narrow.
		result.getColumnModel().getColumn(SELECT_IND).setMaxWidth(30);
		// Highlighted rows are separate from ticks; the popup's "highlighted" items act on them.
		result.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		result.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The popup is rebuilt on each right click, so its highlight items match the
				// current row selection.
				if (e.getButton() == MouseEvent.BUTTON3) {
					JPopupMenu popup = createSelectionMenu(result);
					popup.show(result, e.getX(), e.getY());
				}
			}
		});

		// Only the display text changes: the model keeps raw names, so the selection returns raw
		// names, while the tooltip shows the raw name.
		result.getColumnModel().getColumn(SAMPLE_IND).setCellRenderer(
				new DefaultTableCellRenderer() {
					@Override
					public Component getTableCellRendererComponent(JTable table,
							Object objVal, boolean isSelected, boolean hasFocus,
							int row, int column) {
						JLabel renderedCell = (JLabel) super
								.getTableCellRendererComponent(table, objVal,
										isSelected, hasFocus, row, column);
						String value = (String) objVal;
						if (sampleNameToDisplayName.containsKey(value)) {
							renderedCell.setText(sampleNameToDisplayName.get(value));
						}
						renderedCell.setToolTipText(value);
						return renderedCell;
					}
				}
		);
		return result;
	}


	private JPopupMenu createSelectionMenu(JTable parentTable) {
		JPopupMenu popup = new JPopupMenu();
		popup.add(createMenuItem("AggViewSampleSelectorSelectAll", () -> { setAllSelection(true); }));
		popup.add(createMenuItem("AggViewSampleSelectorDeselectAll", () -> { setAllSelection(false); }));
		// The highlight items appear only when at least one row is highlighted.
		if (parentTable.getSelectedRows().length > 0) {
			// These view row indices equal model rows only because no row sorter is installed.
			popup.add(createMenuItem("AggViewSampleSelectorSelectHighlighted", () -> { setSelection(true, parentTable.getSelectedRows()); }));
			popup.add(createMenuItem("AggViewSampleSelectorDeselectHighlighted", () -> { setSelection(false, parentTable.getSelectedRows()); }));
		}
		return popup;
	}


	private JMenuItem createMenuItem(String labelKey, Runnable action) {
		String label = I18nHomepageLabels.translate(labelKey);
		Action itemAction = new AbstractAction(label) {
			@Override
			public void actionPerformed(ActionEvent e) {
				action.run();
			}
		};
		return new JMenuItem(itemAction);
	}


	/**
	 * Returns at the first ticked row; an empty table gives false.
	 */
	private boolean anySelected() {
		for (int sampleRow = 0; sampleRow < tableModel.getRowCount(); sampleRow++) {
			if ((Boolean) tableModel.getValueAt(sampleRow, SELECT_IND)) {
				return true;
			}
		}
		return false;
	}


	private void setAllSelection(boolean selection) {
		for (int sampleRow = 0; sampleRow < tableModel.getRowCount(); sampleRow++) {
			tableModel.setValueAt(selection, sampleRow, SELECT_IND);
		}
	}


	private void setSelection(boolean selection, int[] sampleRows) {
		for (int sampleRow : sampleRows) {
			tableModel.setValueAt(selection, sampleRow, SELECT_IND);
		}
	}


	/**
	 * Only adds ticks and never clears any; names that are not in the table are ignored.
	 */
	void selectSamples(Set<String> selectSamples) {
		for (int sampleRow = 0; sampleRow < tableModel.getRowCount(); sampleRow++) {
			if (selectSamples.contains((String)tableModel.getValueAt(sampleRow, SAMPLE_IND))) {
				tableModel.setValueAt(true, sampleRow, SELECT_IND);
			}
		}		
	}


	private List<String> getAllModelSelected() {
		List<String> result = new ArrayList<String>();
		for (int sampleRow = 0; sampleRow < tableModel.getRowCount(); sampleRow++) {
			Boolean select = (Boolean) tableModel.getValueAt(sampleRow, SELECT_IND);
			// A null cell counts as unticked. Names come back in table row order.
			if (select != null && select) {
				result.add((String) tableModel.getValueAt(sampleRow, SAMPLE_IND));
			}
		}
		return result;
	}


	/**
	 * Read-only view of committedSelection, so it is empty after a cancel and changes if OK is
	 * pressed again.
	 */
	List<String> getSelectedSampleNames() {
		return Collections.unmodifiableList(committedSelection);
	}
}
