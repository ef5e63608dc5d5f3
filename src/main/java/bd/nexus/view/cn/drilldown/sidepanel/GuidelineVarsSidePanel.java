/*
 * Shows the sample's guideline variants in a table whose checkboxes write straight into the row
 * objects of the current GuidelineVarsTableData. Every load and every mark appends an audit entry,
 * refreshes the log area and sets a dirty flag. The owner reads shouldSaveGuideline, getData and
 * getAudits when saving and calls clearDirty afterwards. Loading and marking both need the sample
 * locked for editing by this user, with event editing allowed.
 */
package bd.nexus.view.cn.drilldown.sidepanel;

import bd.nexus.view.cn.drilldown.Notes;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;

import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Side panel of the sample review listing the variants of a guideline, each to be marked detected
 * or not detected. A guideline is loaded from a text file of variant names. Changes are kept until
 * the sample's review is saved.
 */
public class GuidelineVarsSidePanel extends JPanel {

    private static final String[] COLUMN_NAMES = {"Variant", "Detected", "Not Detected"};

    private final GuidelineVarsAuditModel auditModel;
    private final SampleReviewPrivilegesState lockEditPrivs;
    private final RowsModel rowsModel = new RowsModel();
    private final JLabel nameLabel = new JLabel();
    private final JTextArea auditArea = new JTextArea(5, 20);
    /**
     * Replaced as a whole when a guideline is loaded; the table model reads this field on every
     * call, so it sees the new rows.
     */
    private GuidelineVarsTableData data;
    private boolean dirty = false;

    public GuidelineVarsSidePanel(GuidelineVarsTableData data, GuidelineVarsAuditModel auditModel,
                                  SampleReviewPrivilegesState lockEditPrivs) {
        super(new MigLayout("fill, insets 4", "[grow]", "[][][grow][][]"));
        this.data = data;
        this.auditModel = auditModel;
        this.lockEditPrivs = lockEditPrivs;

        final JButton loadButton = new JButton("Load Guideline...");
        loadButton.addActionListener(e -> loadGuideline());
        add(nameLabel, "split 2, growx");
        add(loadButton, "wrap");

        final JTable table = new JTable(rowsModel);
        table.getColumnModel().getColumn(0).setPreferredWidth(160);
        add(new JScrollPane(table), "grow, wrap");

        auditArea.setEditable(false);
        add(new JLabel("Log"), "wrap");
        add(new JScrollPane(auditArea), "growx, h 80!");
        refresh();
    }

    /** True when the guideline was changed since it was last saved. */
    public boolean shouldSaveGuideline() {
        // Nothing is due while no guideline is named, as with the data loadData gives for a sample
        // that has none stored.
        return dirty && !data.getGuidelineName().isEmpty();
    }

    public GuidelineVarsTableData getData() {
        return data;
    }

    public Notes getAudits() {
        return auditModel.getAudits();
    }

    public void clearDirty() {
        dirty = false;
    }

    private boolean canEdit() {
        // Needs both the lock held by this user and the right to edit events.
        return lockEditPrivs.isLockedForEditByMe() && lockEditPrivs.canEditEvents();
    }

    private void loadGuideline() {
        if (!canEdit()) {
            JOptionPane.showMessageDialog(this, "Lock the sample for editing to load a guideline.",
                    "Guideline Variants", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        final JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Load Guideline");
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            // On success the file's guideline replaces the current one along with all earlier
            // answers; on a read error the current data stays.
            data = GuidelineVarsTableData.readGuidelineFile(chooser.getSelectedFile().toPath());
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "The guideline could not be read: " + e.getMessage(),
                    "Guideline Variants", JOptionPane.ERROR_MESSAGE);
            return;
        }
        auditModel.addAudit("Guideline " + data.getGuidelineName() + " loaded with "
                + data.getRows().size() + " variants");
        dirty = true;
        refresh();
    }

    private void refresh() {
        nameLabel.setText(data.getGuidelineName().isEmpty() ? "No guideline loaded" : data.getGuidelineName());
        // The whole log is rendered again, so the area always matches the notes.
        auditArea.setText(auditModel.getAudits().toString());
        rowsModel.fireTableDataChanged();
    }

    private class RowsModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return data.getRows().size();
        }

        @Override
        public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMN_NAMES[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return column == 0 ? String.class : Boolean.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // The name column is never editable, and the two checkbox columns are editable only
            // while canEdit holds, which is asked again each time the table checks a cell.
            return column > 0 && canEdit();
        }

        @Override
        public Object getValueAt(int row, int column) {
            final GuidelineVarsRowData rowData = data.getRows().get(row);
            switch (column) {
                case 0:
                    return rowData.getName();
                case 1:
                    return rowData.isDetected();
                default:
                    return rowData.isNotDetected();
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            final GuidelineVarsRowData rowData = data.getRows().get(row);
            // Anything other than Boolean.TRUE counts as unchecked.
            final boolean checked = Boolean.TRUE.equals(value);
            // Checking Detected on a row marked not detected clears that mark, and the audit entry
            // then says marked detected; unchecking the only mark gives marked unanswered.
            if (column == 1) {
                rowData.setDetected(checked);
            } else {
                rowData.setNotDetected(checked);
            }
            auditModel.addAudit(rowData.getName() + " marked "
                    + (rowData.isDetected() ? "detected" : rowData.isNotDetected() ? "not detected" : "unanswered"));
            dirty = true;
            // The whole row is repainted, since setting one column may have cleared the other.
            fireTableRowsUpdated(row, row);
            auditArea.setText(auditModel.getAudits().toString());
        }
    }
}
