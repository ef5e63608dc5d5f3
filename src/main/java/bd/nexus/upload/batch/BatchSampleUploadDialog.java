/*
 * Shows and runs a batch import. createDialog asks for a file, and readBatchFile turns each row
 * into a BatchUploadModel. The dialog shows these rows in a table with their status and message.
 * Import builds a BatchSampleCreator and runs validate in one worker. After the user confirms,
 * create runs in a second worker. Cancel sets the creator's cancel flag, which create checks
 * before each row. Both workers refresh the table from the same models list, which the creator
 * updates.
 */
package bd.nexus.upload.batch;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.ProcessingUsageConfig;
import bd.domainentities.core.Project;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.platform.NgsDataProvider;
import bd.nexus.upload.LoadingUsageWarnings;
import bd.nexus.upload.LoadingUsageWarnings.SampleClassUsage;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.filechooser.BdAdvancedFileChooser;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import com.csvreader.CsvReader;

import legacy.bd.ui.DialogUtil;

import net.miginfocom.swing.MigLayout;

/**
 * Imports the samples a batch file lists, one per row: a tab or comma delimited file whose header
 * names the columns Sample Name, Sample Type, Data File, BAM File, Array Setting and SNV Setting;
 * every other column is a factor of the sample type (or Panel, the gene panel to preselect).
 */
public class BatchSampleUploadDialog extends JDialog {

    private static final String NAME = "Sample Name", TYPE = "Sample Type", DATA_FILE = "Data File", BAM_FILE = "BAM File",
            ARRAY_SETTING = "Array Setting", SNV_SETTING = "SNV Setting";
    /**
     * Canonical names of the fixed columns. Header cells are matched to these case-insensitively
     * and after trimming.
     */
    private static final String[] FIXED = {NAME, TYPE, DATA_FILE, BAM_FILE, ARRAY_SETTING, SNV_SETTING};
    /**
     * Table columns. The order must match the cases in ModelTable.getValueAt.
     */
    private static final String[] COLUMNS = {NAME, TYPE, DATA_FILE, BAM_FILE, "Status", "Message"};

    private final Project project = NexusUser.user().systemProject();
    private final HPOAccessor hpoAccessor;
    private final List<SampleClassUsage> usageCounts;
    private final UploadFileResolver fileResolver;
    private final List<BatchUploadModel> models;
    private final ModelTable tableModel = new ModelTable();
    private final JCheckBox skipExistingCbx = new JCheckBox("Skip samples that exist already");
    private final JCheckBox processCbx = new JCheckBox("Process after loading");
    private final JCheckBox alignCbx = new JCheckBox("Upload only BAM files of aligned reads", true);
    private final JCheckBox readDepthCbx = new JCheckBox("Calculate read depth of processed samples given a BAM file", true);
    private final JButton importButton = new JButton("Import");
    private final JButton cancelButton = new JButton("Cancel Import");
    private JMenu parentMenu;
    /**
     * Set when an import starts and read by the cancel button. Until then it is null and cancel
     * does nothing.
     */
    private volatile BatchSampleCreator creator;

    private BatchSampleUploadDialog(Window parent, File batchFile, List<BatchUploadModel> models, HPOAccessor hpoAccessor,
            ProcessingUsageConfig usageConfig, boolean canProcess, List<SampleClassUsage> usageCounts,
            NgsDataProvider ngsDataProvider) {
        super(parent, "Batch Import: " + batchFile.getName());
        this.models = models;
        this.hpoAccessor = hpoAccessor;
        this.usageCounts = usageCounts;
        fileResolver = new UploadFileResolver(batchFile, ngsDataProvider);
        processCbx.setEnabled(canProcess);
        cancelButton.setEnabled(false);

        JPanel content = new JPanel(new MigLayout("fill", "[grow]", "[grow][][][][][][]"));
        content.add(new JScrollPane(new JTable(tableModel)), "grow, wrap");
        content.add(skipExistingCbx, "wrap");
        content.add(processCbx, "wrap");
        content.add(alignCbx, "wrap");
        content.add(readDepthCbx, "wrap");
        // The usage warning table is added only when generateUsageWarningTable returns one.
        LoadingUsageWarnings.generateUsageWarningTable(usageConfig, usageCounts).ifPresent(table -> content.add(table, "wrap"));
        importButton.addActionListener(e -> startImport());
        cancelButton.addActionListener(e -> {
            if (creator != null) {
                creator.cancel();
            }
        });
        JButton close = new JButton("Close");
        close.addActionListener(e -> {
            // The window is hidden first and disposed later, and disposing fires the windowClosed
            // listener that setParentMenu installs.
            setVisible(false);
            SwingUtilities.invokeLater(this::dispose);
        });
        content.add(importButton, "split 3, align right");
        content.add(cancelButton);
        content.add(close);
        setContentPane(content);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * Asks for the batch file and reads it; null when the user cancels or the file cannot be used
     * (the user is told why).
     */
    public static BatchSampleUploadDialog createDialog(Window parent, HPOAccessor hpoAccessor, ProcessingUsageConfig usageConfig,
            boolean canProcess, List<SampleClassUsage> usageCounts, NgsDataProvider ngsDataProvider) {
        BdAdvancedFileChooser chooser = new BdAdvancedFileChooser();
        chooser.setDialogTitle("Batch File (tab or comma delimited)");
        File batchFile = chooser.selectFile(parent);
        if (batchFile == null) {
            return null;
        }
        List<BatchUploadModel> models;
        try {
            models = readBatchFile(batchFile);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(parent, "Cannot read " + batchFile + ": " + e.getMessage(), "Batch Import",
                    JOptionPane.ERROR_MESSAGE);
            return null;
        }
        if (models.isEmpty()) {
            JOptionPane.showMessageDialog(parent, batchFile.getName() + " lists no samples. Its header must name the columns "
                    + NAME + " and " + TYPE + ".", "Batch Import", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        BatchSampleUploadDialog dialog = new BatchSampleUploadDialog(parent, batchFile, models, hpoAccessor, usageConfig,
                canProcess, usageCounts, ngsDataProvider);
        dialog.pack();
        dialog.setSize(DialogUtil.getHeightRelativeScreenSize(0.7f, 0.6));
        dialog.setLocation(DialogUtil.getCenteredLocation(parent, dialog));
        return dialog;
    }

    /**
     * The batch import action stays disabled while this dialog is open, and the upload menu while
     * its samples are being created.
     */
    public void setParentMenu(JMenu menu, Action batchAction) {
        parentMenu = menu;
        // Restores the action's earlier state when the window closes, not simply true.
        boolean wasEnabled = batchAction.isEnabled();
        batchAction.setEnabled(false);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                batchAction.setEnabled(wasEnabled);
            }
        });
    }

    static List<BatchUploadModel> readBatchFile(File batchFile) throws IOException {
        List<String> lines = Files.readAllLines(batchFile.toPath(), StandardCharsets.UTF_8);
        // The delimiter is chosen from the first line alone: tab when it contains a tab, otherwise
        // comma. The file is then read again by the CSV reader.
        char delimiter = !lines.isEmpty() && lines.get(0).contains("\t") ? '\t' : ',';
        List<BatchUploadModel> models = new ArrayList<>();
        CsvReader reader = new CsvReader(batchFile.getPath(), delimiter, StandardCharsets.UTF_8);
        try {
            reader.readHeaders();
            Map<String, String> fixedHeaders = new LinkedHashMap<>();
            List<String> factorHeaders = new ArrayList<>();
            for (String header : reader.getHeaders()) {
                String fixed = null;
                for (String name : FIXED) {
                    // If two header cells match the same fixed name, the later one wins. Blank
                    // header cells are ignored, and every other cell becomes a factor column.
                    if (name.equalsIgnoreCase(header.trim())) {
                        fixed = name;
                    }
                }
                if (fixed != null) {
                    fixedHeaders.put(fixed, header);
                } else if (!header.trim().isEmpty()) {
                    factorHeaders.add(header);
                }
            }
            // Without both a name and a type column the result is empty, which createDialog
            // reports as a file that lists no samples.
            if (!fixedHeaders.containsKey(NAME) || !fixedHeaders.containsKey(TYPE)) {
                return models;
            }
            while (reader.readRecord()) {
                Map<String, String> values = new LinkedHashMap<>();
                for (String name : FIXED) {
                    // A fixed column missing from the header reads as an empty string, so
                    // BasicData never holds null. Example: the header "sample name\tSample
                    // Type\tAge" gives an empty Data File and the factor Age.
                    values.put(name, fixedHeaders.containsKey(name) ? reader.get(fixedHeaders.get(name)).trim() : "");
                }
                // Rows with both name and type empty are skipped as blank. A row with only one of
                // them is kept, and validate reports it.
                if (values.get(NAME).isEmpty() && values.get(TYPE).isEmpty()) {
                    continue;
                }
                Map<String, String> factors = new LinkedHashMap<>();
                for (String header : factorHeaders) {
                    // Factor names are the trimmed header text, but values are looked up by the
                    // untrimmed header that the reader knows.
                    factors.put(header.trim(), reader.get(header).trim());
                }
                models.add(new BatchUploadModel(new BatchUploadModel.BasicData(values.get(NAME), values.get(TYPE),
                        values.get(DATA_FILE), values.get(BAM_FILE), values.get(ARRAY_SETTING), values.get(SNV_SETTING)), factors));
            }
        } finally {
            reader.close();
        }
        return models;
    }

    private void startImport() {
        // The import button is never re-enabled in this class, so a dialog imports its batch at
        // most once.
        importButton.setEnabled(false);
        final boolean align = alignCbx.isSelected(), calculateReadDepth = readDepthCbx.isSelected();
        // Processing counts as requested only when the checkbox is both enabled and selected.
        creator = new BatchSampleCreator(project, fileResolver, new ProcessingMonitor(project, processCbx.isEnabled() && processCbx.isSelected()),
                skipExistingCbx.isSelected(), models, hpoAccessor);
        new BdProgresslessWorker<Boolean>() {
            @Override
            protected Boolean build() {
                return creator.validate(new UsagePerClassControl(usageCounts));
            }

            @Override
            protected void use(Boolean canCreate) {
                // Refreshed before the messages, so the table already shows each row's validation
                // status.
                tableModel.fireTableDataChanged();
                List<String> errors = creator.getErrorMessage();
                if (!canCreate) {
                    JOptionPane.showMessageDialog(BatchSampleUploadDialog.this, "No sample can be imported:\n"
                            + String.join("\n", errors), getTitle(), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Rows that failed are listed, and the remaining rows are created only after the
                // user confirms.
                if (!errors.isEmpty() && JOptionPane.showConfirmDialog(BatchSampleUploadDialog.this,
                        errors.size() + " rows cannot be imported:\n" + String.join("\n", errors) + "\nImport the others?",
                        getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                    return;
                }
                create(align, calculateReadDepth);
            }
        }.start();
    }

    private void create(boolean align, boolean calculateReadDepth) {
        cancelButton.setEnabled(true);
        if (parentMenu != null) {
            parentMenu.setEnabled(false);
        }
        new BdProgresslessWorker<List<String>>() {
            @Override
            protected List<String> build() {
                creator.create(NexusUser.user().resourceStore(), align, calculateReadDepth);
                // Warnings are drained with clearing, so they are shown once.
                return creator.readDepthWarnings(true);
            }

            @Override
            protected void use(List<String> readDepthWarnings) {
                if (!readDepthWarnings.isEmpty()) {
                    JOptionPane.showMessageDialog(BatchSampleUploadDialog.this, String.join("\n", readDepthWarnings),
                            getTitle(), JOptionPane.WARNING_MESSAGE);
                }
            }

            @Override
            protected void later() {
                // The cancel button and the menu are restored after the import, and the table is
                // refreshed to show the final row statuses.
                cancelButton.setEnabled(false);
                if (parentMenu != null) {
                    parentMenu.setEnabled(true);
                }
                tableModel.fireTableDataChanged();
            }
        }.start();
    }

    private final class ModelTable extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return models.size();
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
            BatchUploadModel model = models.get(row);
            switch (column) {
                case 0:
                    return model.basicData.sampleName();
                case 1:
                    return model.basicData.sampleType();
                case 2:
                    return model.basicData.dataFile();
                case 3:
                    return model.basicData.bamFile();
                case 4:
                    return model.getStatus().toString();
                default:
                    // Column 5, and any higher index, shows the row's message.
                    return model.getMessage();
            }
        }
    }
}
