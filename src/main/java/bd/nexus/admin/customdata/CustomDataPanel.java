/*
 * Lets an admin keep, for each SNV data type, its list of custom INFO fields. onSelect lists the
 * distinct SNV data types of the saved sample types, and selecting one loads its fields into rows,
 * which the table edits in place. Add, Remove and Read from VCF change rows and set dirty, and
 * Save writes the rows back for the shown type. While dirty, re-listing is skipped and switching
 * types asks before discarding; shownDataType names the type whose fields rows holds.
 */
package bd.nexus.admin.customdata;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Project;
import bd.domainentities.core.SampleType;
import bd.nexus.admin.ArrayPlatformsPanel;
import bd.nexus.admin.SNVPlatformsPanel;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.SampleTypePanel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import htsjdk.variant.vcf.VCFFileReader;
import htsjdk.variant.vcf.VCFInfoHeaderLine;

import net.miginfocom.swing.MigLayout;

/**
 * The custom INFO fields of the VCF files of each SNV data type that the sample types use: listed,
 * read from a VCF header, edited and saved. They become the custom columns of the variant table.
 */
public class CustomDataPanel extends JPanel {

    private static final String[] COLUMNS = {"ID", "Column Name", "Type", "Description"};

    private final Project project;
    private final DefaultListModel<String> dataTypes = new DefaultListModel<>();
    private final JList<String> dataTypeList = new JList<>(dataTypes);
    /**
     * Each row holds ID, column name, type and description, in the order of COLUMNS.
     */
    private final List<String[]> rows = new ArrayList<>();
    private final FieldTableModel tableModel = new FieldTableModel();
    private final JTable table = new JTable(tableModel);
    private final JLabel note = new JLabel();
    /**
     * Null until a type is picked; reading from a VCF and saving return at once while it is null.
     */
    private String shownDataType;
    /**
     * Set by any row change or cell edit; cleared only when a type is loaded or saved.
     */
    private boolean dirty;

    public CustomDataPanel(Project project) {
        this.project = project;
        setLayout(new MigLayout("fill", "[25%][75%]", "[][grow][]"));
        dataTypeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        dataTypeList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                dataTypeSelected();
            }
        });

        JButton fromVcf = new JButton("Read from VCF...");
        fromVcf.addActionListener(e -> readFromVcf());
        JButton add = new JButton("Add");
        add.addActionListener(e -> {
            // A new row is a String field with a blank ID; Save refuses every row until the ID is
            // filled.
            rows.add(new String[]{"", "", "String", ""});
            changed();
        });
        JButton remove = new JButton("Remove");
        remove.addActionListener(e -> {
            int row = table.getSelectedRow();
            if (row >= 0) {
                // The view index is converted to the model index before removing from rows.
                rows.remove(table.convertRowIndexToModel(row));
                changed();
            }
        });
        JButton save = new JButton("Save");
        save.addActionListener(e -> save());

        add(note, "span, wrap");
        add(new JScrollPane(dataTypeList), "grow");
        add(new JScrollPane(table), "grow, wrap");
        add(fromVcf, "skip, split 4");
        add(add);
        add(remove);
        add(save, "right");
    }

    public boolean needsSave() {
        return dirty;
    }

    /** Lists the SNV data types of the saved sample types of the project again. */
    public void onSelect(SampleTypePanel sampleTypePanel, ArrayPlatformsPanel arrayPlatformsPanel, SNVPlatformsPanel snvPlatformsPanel) {
        // The note only informs; the list is always built from the saved sample types.
        boolean unsaved = sampleTypePanel.isDirty() || arrayPlatformsPanel.isDirty() || snvPlatformsPanel.isDirty();
        note.setText(unsaved ? "Sample types or platforms have unsaved changes; the saved ones are listed." : "Project " + project.name());
        // While dirty the list is left as it is, so the edited rows stay paired with their type.
        if (dirty) {
            return;
        }
        // The TreeSet sorts the types and merges a type shared by several sample types.
        TreeSet<String> types = new TreeSet<>();
        for (String name : SampleType.listNames(NexusUser.user().systemDataStore())) {
            SampleTypeModel st = SampleTypeModel.getSampleType(name);
            if (st != null && st.getSNVDataType() != null && !st.getSNVDataType().isEmpty()) {
                types.add(st.getSNVDataType());
            }
        }
        String selected = shownDataType;
        dataTypes.clear();
        types.forEach(dataTypes::addElement);
        // Reselecting fires dataTypeSelected, which returns because the value equals
        // shownDataType, so the rows are not reloaded; clearing the list fires it with null, which
        // also returns.
        dataTypeList.setSelectedValue(selected, true);
    }

    private void dataTypeSelected() {
        String dataType = dataTypeList.getSelectedValue();
        // Null comes from a cleared list; the same type means nothing to load.
        if (dataType == null || dataType.equals(shownDataType)) {
            return;
        }
        if (dirty && JOptionPane.showConfirmDialog(this, "Discard the unsaved fields of " + shownDataType + "?",
                "Custom Files", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            // Restoring the selection fires the listener again, which returns because the value
            // equals shownDataType.
            dataTypeList.setSelectedValue(shownDataType, false);
            return;
        }
        shownDataType = dataType;
        rows.clear();
        for (CustomVcfTypeField f : CustomVcfTypeTemplate.loadFieldParams(dataType, NexusUser.user().systemDataStore())) {
            rows.add(new String[]{f.getFieldID(), f.getFieldName(), f.getFieldType(), f.getDesc()});
        }
        dirty = false;
        tableModel.fireTableDataChanged();
    }

    private void readFromVcf() {
        if (shownDataType == null) {
            return;
        }
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        // The false flag opens the file without needing an index; try-with-resources closes the
        // reader on every path.
        try (VCFFileReader reader = new VCFFileReader(file, false)) {
            for (VCFInfoHeaderLine line : reader.getFileHeader().getInfoHeaderLines()) {
                // IDs already in the table are skipped, so rereading a header merges into the rows
                // and keeps existing names and descriptions.
                if (rows.stream().noneMatch(r -> r[0].equals(line.getID()))) {
                    // The column name starts as the ID, and the type is the name of the header
                    // line's VCF type constant.
                    rows.add(new String[]{line.getID(), line.getID(), line.getType().name(), line.getDescription()});
                }
            }
        } catch (RuntimeException e) {
            JOptionPane.showMessageDialog(this, "Could not read " + file.getName() + ": " + e.getMessage(),
                    "Custom Files", JOptionPane.ERROR_MESSAGE);
            return;
        }
        changed();
    }

    private void save() {
        if (shownDataType == null) {
            return;
        }
        if (table.isEditing()) {
            // Commits the cell still being typed so its value reaches rows through setValueAt
            // before they are read.
            table.getCellEditor().stopCellEditing();
        }
        List<CustomVcfTypeField> fields = new ArrayList<>();
        for (String[] r : rows) {
            // A single empty ID stops the whole save, so nothing is written.
            if (r[0].isEmpty()) {
                JOptionPane.showMessageDialog(this, "Every field needs an ID.", "Custom Files", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // An empty column name is saved as the ID.
            fields.add(new CustomVcfTypeField(r[0], r[1].isEmpty() ? r[0] : r[1], r[2], r[3]));
        }
        CustomVcfTypeTemplate.storeFieldParams(shownDataType, fields, NexusUser.user().systemDataStore());
        dirty = false;
    }

    private void changed() {
        dirty = true;
        tableModel.fireTableDataChanged();
    }

    private class FieldTableModel extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        @Override
        public Object getValueAt(int row, int column) {
            return rows.get(row)[column];
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return true;
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            // Values are stored trimmed, and every edit marks the panel dirty, even one that
            // leaves the text unchanged.
            rows.get(row)[column] = String.valueOf(value).trim();
            dirty = true;
        }
    }
}
