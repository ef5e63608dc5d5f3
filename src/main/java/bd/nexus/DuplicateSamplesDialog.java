/*
 * Proposes a free copy name for each sample, lets the user edit it in the table, and on Duplicate
 * checks and copies the samples in a BdProgresslessWorker. Each row's Result cell ends up holding
 * either the DUPLICATED marker or an error. That cell is read back on the next run, so rows
 * already copied are skipped on a retry. The Duplicate button's enabled state also governs whether
 * names may be edited.
 */
package bd.nexus;

import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.uiutil.BdProgresslessWorker;

import java.awt.Window;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Copies processed samples under new names, so they can be reviewed or reprocessed apart from
 * their originals.
 */
class DuplicateSamplesDialog extends JDialog {

    /**
     * Column indexes into the model's Sample, New Name and Result columns.
     */
    private static final int NEW_NAME_COL = 1, RESULT_COL = 2;
    private static final String DUPLICATED = "Duplicated";

    private final Project project;
    private final List<Sample> samples;
    private final DefaultTableModel model = new DefaultTableModel(new Object[]{"Sample", "New Name", "Result"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            // Names are editable only while Duplicate is enabled: before the first run, and after
            // a run with failures.
            return column == NEW_NAME_COL && applyButton.isEnabled();
        }
    };
    private final JButton applyButton = new JButton("Duplicate");

    DuplicateSamplesDialog(Window parent, Project project, List<Sample> samples) {
        super(parent, "Duplicate Samples");
        this.project = project;
        this.samples = new ArrayList<>(samples);
        // Names proposed to earlier rows are reserved, so two samples both named a get a_copy and
        // a_copy2.
        Set<String> taken = new HashSet<>();
        for (Sample sample : samples) {
            String newName = freeName(sample.name() + "_copy", taken);
            taken.add(newName);
            model.addRow(new Object[]{sample.name(), newName, ""});
        }
        JTable table = new JTable(model);
        JPanel content = new JPanel(new MigLayout("fill", "[grow]", "[][grow][]"));
        content.add(new JLabel("Names of the copies:"), "wrap");
        content.add(new JScrollPane(table), "grow, w 450::, h 150::, wrap");
        applyButton.addActionListener(e -> {
            if (table.isEditing()) {
                // An edit still in progress is committed first; otherwise the model would still
                // hold the previous name.
                table.getCellEditor().stopCellEditing();
            }
            duplicate();
        });
        JButton close = new JButton("Close");
        close.addActionListener(e -> {
            setVisible(false);
            // Hidden at once and disposed on a later event.
            SwingUtilities.invokeLater(this::dispose);
        });
        content.add(applyButton, "split 2, align right");
        content.add(close);
        setContentPane(content);
    }

    JButton getApplyButton() {
        return applyButton;
    }

    private String freeName(String base, Set<String> taken) {
        String name = base;
        // Tries base, then base2, base3 and so on, until the name is neither proposed in this
        // dialog nor already a sample of the project.
        for (int n = 2; taken.contains(name) || project.existingSample(name).isDefined(); n++) {
            name = base + n;
        }
        return name;
    }

    private void duplicate() {
        final List<String> newNames = new ArrayList<>();
        final List<String> previous = new ArrayList<>();
        // Names and previous results are copied out of the table before the worker starts, so
        // build never reads the table model.
        for (int row = 0; row < model.getRowCount(); row++) {
            newNames.add(((String) model.getValueAt(row, NEW_NAME_COL)).trim());
            previous.add((String) model.getValueAt(row, RESULT_COL));
        }
        applyButton.setEnabled(false);
        new BdProgresslessWorker<List<String>>() {
            @Override
            protected List<String> build() {
                List<String> results = new ArrayList<>();
                Set<String> used = new HashSet<>();
                for (int i = 0; i < samples.size(); i++) {
                    String newName = newNames.get(i);
                    // Rows copied by an earlier run are kept as they are, so a retry only
                    // duplicates the rows that failed.
                    if (DUPLICATED.equals(previous.get(i))) {
                        results.add(DUPLICATED);
                    } else if (newName.isEmpty() || newName.contains("/")) {
                        results.add("Error: not a valid sample name");
                    } else if (!used.add(newName) || project.existingSample(newName).isDefined()) {
                        results.add("Error: sample " + newName + " already exists");
                    } else {
                        try {
                            samples.get(i).duplicate(newName);
                            results.add(DUPLICATED);
                        } catch (RuntimeException e) {
                            results.add("Error: " + e.getMessage());
                        }
                    }
                }
                return results;
            }

            @Override
            protected void use(List<String> results) {
                boolean anyFailed = false;
                for (int row = 0; row < results.size(); row++) {
                    model.setValueAt(results.get(row), row, RESULT_COL);
                    // Results are in row order, one per sample.
                    anyFailed |= results.get(row).startsWith("Error");
                }
                // After a failure the names can be corrected and the remaining ones tried again.
                applyButton.setEnabled(anyFailed);
            }
        }.start();
    }
}
