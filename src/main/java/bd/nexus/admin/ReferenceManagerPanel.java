/*
 * Panel that lists named references, each a chosen set of project samples with its creator and
 * creation time, and lets the user add or remove them; subclasses decide which sample types
 * qualify through isReferenceType. onSelect loads the list from the DataStore into memory. create
 * and delete change that in-memory list and write the whole list back, so onSelect must have run
 * first, or the stored file would be replaced by only the entries created since. The table model
 * reads the same list, and each change fires a full data refresh.
 */
package bd.nexus.admin;

import bd.dbentities.core.DataStore;
import bd.domainentities.core.Project;
import bd.domainentities.core.SampleType;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import com.google.gson.reflect.TypeToken;

import net.miginfocom.swing.MigLayout;
import scala.collection.JavaConversions;

/**
 * References of one entity type: sets of normal samples of the project that the samples of that
 * kind are processed against. Listed, created from the project's samples of that kind and
 * deleted; kept in the system data as references/<entity type>.json.
 */
public abstract class ReferenceManagerPanel extends JPanel {

    private static final String[] COLUMNS = {"Name", "Samples", "Created By", "Created"};
    /**
     * A runtime description of List<Reference>, needed because generic element types are erased at
     * runtime.
     */
    private static final Type REFS_TYPE = new TypeToken<List<Reference>>() { }.getType();

    private final String userName;
    private final Project project;
    private final DataStore store;
    private final String entityType;
    private final String title;
    /**
     * Inserted only into the message shown when the project has no matching samples.
     */
    private final String sampleKind;
    private final List<Reference> references = new ArrayList<>();
    private final RefTableModel tableModel = new RefTableModel();
    private final JTable table = new JTable(tableModel);

    protected ReferenceManagerPanel(String userName, Project project, DataStore store, String entityType, String title,
                                    String sampleKind) {
        this.userName = userName;
        this.project = project;
        this.store = store;
        this.entityType = entityType;
        this.title = title;
        this.sampleKind = sampleKind;
        setLayout(new MigLayout("fill", "", "[grow][]"));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JButton create = new JButton("Create Reference...");
        create.addActionListener(e -> create());
        JButton delete = new JButton("Delete");
        delete.addActionListener(e -> delete());
        add(new JScrollPane(table), "grow, wrap");
        add(create, "split 2");
        add(delete);
    }

    /** Whether samples of that type can make up a reference of this kind. */
    protected abstract boolean isReferenceType(SampleTypeModel st);

    public void onSelect() {
        references.clear();
        // A null result leaves the list empty rather than failing.
        List<Reference> stored = store.read(fileName(), REFS_TYPE);
        if (stored != null) {
            references.addAll(stored);
        }
        tableModel.fireTableDataChanged();
    }

    private void create() {
        // Collects every sample type name in the store that has a model and that the subclass
        // accepts; names whose model lookup returns null are skipped.
        List<String> types = new ArrayList<>();
        for (String name : SampleType.listNames(store)) {
            SampleTypeModel st = SampleTypeModel.getSampleType(name);
            if (st != null && isReferenceType(st)) {
                types.add(name);
            }
        }
        // The Java list is converted to a Scala List for the Project call, and the Scala result is
        // converted back into a Java list.
        List<String> samples = JavaConversions.seqAsJavaList(project.samplesWithSampleType(JavaConversions.asScalaBuffer(types).toList()));
        if (samples.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Project " + project.name() + " has no " + sampleKind + " samples.",
                    title, JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        JTextField nameField = new JTextField(20);
        JList<String> sampleList = new JList<>(samples.toArray(new String[0]));
        JPanel form = new JPanel(new MigLayout("", "[][grow]", "[][grow]"));
        form.add(new javax.swing.JLabel("Name"));
        form.add(nameField, "growx, wrap");
        form.add(new javax.swing.JLabel("Samples"), "top");
        form.add(new JScrollPane(sampleList), "grow, h 200");
        // Anything other than OK, including closing the dialog, discards the entry.
        if (JOptionPane.showConfirmDialog(this, form, "Create " + title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        String name = nameField.getText().trim();
        if (name.isEmpty() || sampleList.getSelectedValuesList().isEmpty()) {
            JOptionPane.showMessageDialog(this, "A reference needs a name and at least one sample.",
                    title, JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Names must be unique by exact, case-sensitive comparison after trimming, so "Ref" and
        // "ref" may both exist.
        if (references.stream().anyMatch(r -> r.name.equals(name))) {
            JOptionPane.showMessageDialog(this, "A reference named " + name + " already exists.",
                    title, JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The creation time is formatted to the minute in the default time zone, and Reference
        // copies the selected list.
        references.add(new Reference(name, sampleList.getSelectedValuesList(), userName,
                new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
        store.write(fileName(), references);
        tableModel.fireTableDataChanged();
    }

    private void delete() {
        int row = table.getSelectedRow();
        if (row < 0) {
            return;
        }
        // convertRowIndexToModel maps a view row to a list index; with no sorter installed on this
        // table the two are equal.
        Reference ref = references.get(table.convertRowIndexToModel(row));
        if (JOptionPane.showConfirmDialog(this, "Delete reference " + ref.name + "?", title,
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            // Reference does not override equals, so remove takes out this exact object even if
            // another one shares its name.
            references.remove(ref);
            store.write(fileName(), references);
            tableModel.fireTableDataChanged();
        }
    }

    /**
     * One file per entity type, so subclasses with the same entityType share their references.
     */
    private String fileName() {
        return "references/" + entityType + ".json";
    }

    private static class Reference {
        private final String name;
        private final List<String> samples;
        private final String createdBy;
        private final String created;

        Reference(String name, List<String> samples, String createdBy, String created) {
            this.name = name;
            this.samples = new ArrayList<>(samples);
            this.createdBy = createdBy;
            this.created = created;
        }
    }

    /**
     * Reads straight from references, so callers must fire a change event after each change to the
     * list for the table to redraw.
     */
    private class RefTableModel extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return references.size();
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
            Reference ref = references.get(row);
            // Samples are shown comma-separated; every column index past 2 falls through to the
            // creation time.
            switch (column) {
                case 0: return ref.name;
                case 1: return String.join(", ", ref.samples);
                case 2: return ref.createdBy;
                default: return ref.created;
            }
        }
    }
}
