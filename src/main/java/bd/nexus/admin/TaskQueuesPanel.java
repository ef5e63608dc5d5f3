/*
 * Shows the tasks in the server's queue file in a table, with the sample type of each task's
 * sample, and narrows them by a combo box of sample type names. populateTasks reads the whole
 * queue and looks up each task's sample type once into a map. filter then copies the matching
 * tasks into the shown list that the table model reads. populateSampleTypes fills the combo on its
 * own, and choosing an entry reruns filter over the queue already read. Refresh rereads the queue
 * but not the type list.
 */
package bd.nexus.admin;

import bd.dbentities.core.DataStore;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SampleType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import com.google.gson.reflect.TypeToken;

import net.miginfocom.swing.MigLayout;

/** The server's processing task queue, filtered by the sample type of the queued samples. */
public class TaskQueuesPanel extends JPanel {

    private static final String QUEUE = "tasks.json";
    private static final String ALL_TYPES = "All Sample Types";
    private static final String[] COLUMNS = {"Submitted", "Project", "Sample", "Sample Type", "Task", "Owner"};

    /**
     * Replaced by each read and never edited in place.
     */
    private List<Queued> queue = new ArrayList<>();
    /**
     * Keyed by task object, and Queued keeps Object's identity equals, so lookups work only for
     * the instances of the latest read; that is why it is cleared and refilled with every read.
     */
    private final Map<Queued, String> sampleTypes = new HashMap<>();
    /**
     * The tasks the table shows, in queue order.
     */
    private final List<Queued> shown = new ArrayList<>();
    private final DefaultComboBoxModel<String> typeModel = new DefaultComboBoxModel<>();
    private final QueueTableModel tableModel = new QueueTableModel();
    private final JTable table = new JTable(tableModel);

    public TaskQueuesPanel() {
        setLayout(new MigLayout("fill", "[][grow][]", "[][grow][]"));
        JComboBox<String> typeBox = new JComboBox<>(typeModel);
        typeBox.addActionListener(e -> filter());
        JButton refresh = new JButton("Refresh");
        // A manual refresh has nothing to run afterwards.
        refresh.addActionListener(e -> populateTasks(() -> { }));

        add(new JLabel("Sample Type"));
        add(typeBox, "wrap");
        add(new JScrollPane(table), "span 3, grow, wrap");
        add(refresh, "span 3, right");
    }

    private static DataStore store() {
        return NexusUser.user().systemDataStore();
    }

    /** Reads the queue again, then runs done. */
    public void populateTasks(Runnable done) {
        List<Queued> read = store().read(QUEUE, new TypeToken<List<Queued>>() { }.getType());
        // A missing queue reads as null and is shown as an empty table.
        queue = read == null ? new ArrayList<>() : read;
        sampleTypes.clear();
        for (Queued task : queue) {
            // One sample load per task on every refresh, on the calling thread.
            sampleTypes.put(task, sampleTypeOf(task));
        }
        filter();
        done.run();
    }

    /** Lists the server's sample types in the filter, keeping the chosen one when it still exists. */
    public void populateSampleTypes() {
        Object chosen = typeModel.getSelectedItem();
        typeModel.removeAllElements();
        typeModel.addElement(ALL_TYPES);
        for (String name : SampleType.listNames(store())) {
            typeModel.addElement(name);
        }
        // The earlier choice is kept if that name is still listed; otherwise, and on the first
        // call when nothing is chosen, All Sample Types is selected.
        typeModel.setSelectedItem(chosen != null && typeModel.getIndexOf(chosen) >= 0 ? chosen : ALL_TYPES);
    }

    private static String sampleTypeOf(Queued task) {
        try {
            // The sample is loaded from samples/<project> of the system store under the task's
            // sample name.
            return Sample.loadSample(store().sub("samples").sub(task.project), task.sample).sampleType();
        } catch (RuntimeException e) {
            // Any runtime failure gives an empty type, so such a task still shows a row but
            // matches only All Sample Types.
            return "";
        }
    }

    private void filter() {
        Object type = typeModel.getSelectedItem();
        shown.clear();
        for (Queued task : queue) {
            // A null selection, as before populateSampleTypes has filled the combo, shows every
            // task.
            if (type == null || ALL_TYPES.equals(type) || type.equals(sampleTypes.get(task))) {
                shown.add(task);
            }
        }
        tableModel.fireTableDataChanged();
    }

    /**
     * Filled from the queue file; submitted is taken as milliseconds since the epoch by the Date
     * built from it.
     */
    private static final class Queued {
        private String project;
        private String owner;
        private String sample;
        private String task;
        private long submitted;
    }

    private class QueueTableModel extends AbstractTableModel {
        /**
         * One formatter for every Submitted cell, minute precision in the local time zone.
         */
        private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        @Override
        public int getRowCount() {
            return shown.size();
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
            Queued task = shown.get(row);
            switch (column) {
                case 0: return format.format(new Date(task.submitted));
                case 1: return task.project;
                case 2: return task.sample;
                case 3: return sampleTypes.get(task);
                case 4: return task.task;
                // Column 5, the owner; it is also the answer for any higher index.
                default: return task.owner;
            }
        }
    }
}
