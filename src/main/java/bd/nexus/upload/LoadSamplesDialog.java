/*
 * Swing dialog that gathers table rows of sample names and factor values, each row carrying one
 * data file in data mode, and applies them in the background. Choosing a sample type rebuilds the
 * columns through RowModel and, in data mode, refreshes the usage warnings. The add buttons fill
 * rows from chosen data files or from a delimited attributes file. apply checks every row not yet
 * done and passes the valid ones to a worker that calls load or updateAttributes for each and
 * writes the outcome into the row's Result cell. Rows that succeeded are marked done, skipped on
 * later runs and locked against editing, so failed rows can be fixed and applied again.
 */
package bd.nexus.upload;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.ProcessingUsageConfig;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SampleType;
import bd.nexus.UploadManager;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPO;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.process.ProcessSamplesDialog;
import bd.nexus.process.StartProcessingModel;
import bd.nexus.upload.batch.UsagePerClassControl;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.filechooser.BdAdvancedFileChooser;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import com.csvreader.CsvReader;

import legacy.bd.util.Pair;

import net.miginfocom.swing.MigLayout;

import scala.Option;
import scala.collection.JavaConversions;

/**
 * Loads samples of one sample type: with data, one new sample per data file, its name and factors
 * as entered, sent for processing when asked; with attributes only, the factors of existing
 * samples, entered or read from a delimited file whose first column names the samples and whose
 * header names the factors.
 */
public class LoadSamplesDialog extends JDialog {

    /**
     * Prefixes that mark a row as done: apply tests each result with startsWith, so every success
     * message from load and updateAttributes must begin with one of them.
     */
    private static final String LOADED = "Loaded", UPDATED = "Updated";

    private final UploadManager uploadManager;
    private final Project project;
    private final HPOAccessor hpoAccessor;
    private final ProcessingUsageConfig usageConfig;
    /**
     * True edits factors of existing samples; false creates new samples from data files. The flag
     * fixes the title, the buttons shown and the table's columns.
     */
    private final boolean attributesOnly;
    private final JComboBox<SampleTypeModel> typeCombo = new JComboBox<>();
    private final RowModel rowModel = new RowModel();
    private final JTable table = new JTable(rowModel);
    private final JCheckBox processCbx = new JCheckBox("Process after loading");
    private final JLabel usageWarning = new JLabel();
    private final JPanel usageTablePanel = new JPanel(new MigLayout("insets 0"));
    private final JButton applyButton;

    /**
     * canProcess only enables or disables the processing checkbox; it has no other effect.
     */
    private LoadSamplesDialog(Window parent, UploadManager uploadManager, Project project, HPOAccessor hpoAccessor,
            ProcessingUsageConfig usageConfig, boolean canProcess, boolean attributesOnly) {
        super(parent, attributesOnly ? "Upload Attributes" : "Upload Data");
        this.uploadManager = uploadManager;
        this.project = project;
        this.hpoAccessor = hpoAccessor;
        this.usageConfig = usageConfig;
        this.attributesOnly = attributesOnly;
        applyButton = new JButton(attributesOnly ? "Update" : "Load");
        for (String name : SampleType.listNames(NexusUser.user().systemDataStore())) {
            SampleTypeModel st = SampleTypeModel.getSampleType(name);
            // Types that are not loaded are skipped, and external types are offered only when
            // editing attributes.
            if (st != null && (attributesOnly || !st.isExternal())) {
                typeCombo.addItem(st);
            }
        }
        // Renders each type by its label rather than by toString.
        typeCombo.setRenderer(new javax.swing.DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index,
                    boolean selected, boolean focus) {
                return super.getListCellRendererComponent(list, value == null ? "" : ((SampleTypeModel) value).getLabel(),
                        index, selected, focus);
            }
        });
        typeCombo.addActionListener(e -> sampleTypeChanged());
        // Auto-resize is off, so many factor columns keep their set widths and the table scrolls
        // sideways instead of squeezing them.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        usageWarning.setForeground(Color.RED);

        JPanel content = new JPanel(new MigLayout("fill", "[grow]", "[][grow][][][]"));
        content.add(new JLabel("Sample Type"), "split 2");
        content.add(typeCombo, "wrap");
        content.add(new JScrollPane(table), "grow, wrap");
        JButton add = new JButton(attributesOnly ? "Open File..." : "Add Files...");
        add.addActionListener(e -> {
            if (attributesOnly) {
                openAttributesFile();
            } else {
                addDataFiles();
            }
        });
        JButton addRow = new JButton("Add Sample");
        // Blank rows carry no file, which is only possible in attributes mode, the only mode that
        // adds this button and the only one without a File column.
        addRow.addActionListener(e -> rowModel.add(new Row(null, "")));
        JButton remove = new JButton("Remove");
        remove.addActionListener(e -> removeSelectedRows());
        content.add(add, "split 3");
        if (attributesOnly) {
            content.add(addRow);
        }
        content.add(remove, "wrap");
        if (!attributesOnly) {
            processCbx.setEnabled(canProcess);
            content.add(processCbx, "wrap");
            content.add(usageWarning, "wrap");
            content.add(usageTablePanel, "wrap");
        }
        applyButton.addActionListener(e -> apply());
        JButton close = new JButton("Close");
        close.addActionListener(e -> {
            // The dialog is hidden first, and dispose is queued to run after the current event has
            // finished.
            setVisible(false);
            SwingUtilities.invokeLater(this::dispose);
        });
        content.add(applyButton, "split 2, align right");
        content.add(close);
        setContentPane(content);
        // The listener was added after the combo was filled, so the columns for the initial type
        // are built by this explicit call.
        sampleTypeChanged();
    }

    public static LoadSamplesDialog createDialog(Window parent, UploadManager uploadManager, Project project,
            HPOAccessor hpoAccessor, ProcessingUsageConfig usageConfig, boolean canProcess, boolean attributesOnly) {
        return new LoadSamplesDialog(parent, uploadManager, project, hpoAccessor, usageConfig, canProcess, attributesOnly);
    }

    /** Selects that sample type when the dialog offers it; null keeps the current choice. */
    public void setSampleType(SampleTypeModel st) {
        if (st != null) {
            typeCombo.setSelectedItem(st);
        }
    }

    public SampleTypeModel getSampleType() {
        return (SampleTypeModel) typeCombo.getSelectedItem();
    }

    public JButton getApplyButton() {
        return applyButton;
    }

    /**
     * Fires a structure change, which rebuilds the table's columns and drops earlier editors and
     * widths; hence both are set again here for every factor column. With no type there are no
     * factor columns, so the loop never reaches st.
     */
    private void sampleTypeChanged() {
        SampleTypeModel st = getSampleType();
        rowModel.setFactorNames(st == null ? new String[0] : st.getFactorNames());
        // The loop stops before the last column, which is the read-only Result column.
        for (int col = rowModel.firstFactorColumn(); col < rowModel.getColumnCount() - 1; col++) {
            String[] labels = st.getFactorLabels(rowModel.getColumnName(col));
            if (labels != null && labels.length > 0) {
                // An empty first choice lets a value be cleared, for example labels {M, F} become
                // {"", M, F}; enteredFactors later treats the blank as unset.
                String[] choices = new String[labels.length + 1];
                choices[0] = "";
                System.arraycopy(labels, 0, choices, 1, labels.length);
                table.getColumnModel().getColumn(col).setCellEditor(new DefaultCellEditor(new JComboBox<>(choices)));
            }
            table.getColumnModel().getColumn(col).setPreferredWidth(110);
        }
        if (!attributesOnly && st != null) {
            showUsage(st);
        }
    }

    /**
     * The warning label is set only when the type's usage class appears in the fetched usage list;
     * otherwise it keeps its earlier text.
     */
    private void showUsage(SampleTypeModel st) {
        List<LoadingUsageWarnings.SampleClassUsage> usage = LoadingUsageWarnings.fetchUsageBySampleClass(NexusUser.user().usage());
        String usageClass = UsagePerClassControl.usageClass(st);
        for (LoadingUsageWarnings.SampleClassUsage classUsage : usage) {
            if (classUsage.getSampleClass().equals(usageClass)) {
                usageWarning.setText(LoadingUsageWarnings.generateWarningMsg(usageConfig,
                        classUsage.getCurrentCount(), classUsage.getMaxCount()));
            }
        }
        // The panel is emptied before the new table is added, so only the current usage table is
        // ever shown.
        usageTablePanel.removeAll();
        Optional<JComponent> warningTable = LoadingUsageWarnings.generateUsageWarningTable(usageConfig, usage);
        warningTable.ifPresent(usageTablePanel::add);
        usageTablePanel.revalidate();
    }

    private void addDataFiles() {
        BdAdvancedFileChooser chooser = new BdAdvancedFileChooser();
        chooser.setDialogTitle("Data Files");
        for (File file : chooser.selectFiles(this)) {
            String name = file.getName();
            // The sample name is the text before the first dot, for example "s1.R1.fastq" gives
            // "s1"; a name with no dot, or whose only dot comes first, is kept whole.
            int dot = name.indexOf('.');
            rowModel.add(new Row(file, dot > 0 ? name.substring(0, dot) : name));
        }
    }

    private void openAttributesFile() {
        BdAdvancedFileChooser chooser = new BdAdvancedFileChooser();
        chooser.setDialogTitle("Sample Attributes (tab or comma delimited)");
        File file = chooser.selectFile(this);
        if (file == null) {
            return;
        }
        List<String> ignored = new ArrayList<>();
        try {
            // The file is read once just to look at its first line; CsvReader then reads it again
            // from the path.
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            // A tab anywhere in the header line selects tab delimiting, for example
            // "Name\tGender"; otherwise commas are used, including for an empty file.
            char delimiter = !lines.isEmpty() && lines.get(0).contains("\t") ? '\t' : ',';
            CsvReader reader = new CsvReader(file.getPath(), delimiter, StandardCharsets.UTF_8);
            try {
                reader.readHeaders();
                String[] headers = reader.getHeaders();
                List<String> factorNames = Arrays.asList(getSampleType().getFactorNames());
                // Column 0 holds sample names, so checking headers starts at column 1; unknown
                // headers are collected for the warning shown after reading.
                for (int i = 1; i < headers.length; i++) {
                    if (!factorNames.contains(headers[i])) {
                        ignored.add(headers[i]);
                    }
                }
                while (reader.readRecord()) {
                    Row row = new Row(null, reader.get(0).trim());
                    for (int i = 1; i < headers.length; i++) {
                        // Blank cells and unknown columns are left out of the row's factors.
                        if (factorNames.contains(headers[i]) && !reader.get(i).trim().isEmpty()) {
                            row.factors.put(headers[i], reader.get(i).trim());
                        }
                    }
                    // Records with a blank name are dropped. Names already in the table are still
                    // appended, and apply later flags the second one as listed twice.
                    if (!row.name.isEmpty()) {
                        rowModel.add(row);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // Rows added before a read failure stay in the table; the column warning is not shown
            // in that case.
            JOptionPane.showMessageDialog(this, "Cannot read " + file + ": " + e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (!ignored.isEmpty()) {
            JOptionPane.showMessageDialog(this, "These columns are not factors of " + getSampleType().getLabel()
                    + " and were left out: " + String.join(", ", ignored), getTitle(), JOptionPane.WARNING_MESSAGE);
        }
    }

    private void removeSelectedRows() {
        int[] selected = table.getSelectedRows();
        // Removing from the highest selected index down keeps the lower indices valid while rows
        // are deleted.
        for (int i = selected.length - 1; i >= 0; i--) {
            rowModel.remove(table.convertRowIndexToModel(selected[i]));
        }
    }

    private void apply() {
        // Commits a cell still being edited, so its value is in the row before validation.
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        final SampleTypeModel st = getSampleType();
        final List<Row> rows = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (Row row : rowModel.rows) {
            // Rows already loaded or updated are neither checked nor applied again.
            if (row.done) {
                continue;
            }
            row.result = "";
            // A blank name or one containing "/" is refused before any other check.
            if (row.name.trim().isEmpty() || row.name.contains("/")) {
                row.result = "Error: not a valid sample name";
            } else if (!names.add(row.name.trim())) {
                row.result = "Error: sample " + row.name + " is listed twice";
            } else {
                String problem = SampleDataLoader.factorProblem(st, row.enteredFactors(), hpoAccessor);
                if (!problem.isEmpty()) {
                    row.result = "Error: " + problem;
                } else {
                    rows.add(row);
                }
            }
        }
        // Refreshes the table so validation errors show even when nothing is run.
        rowModel.fireTableDataChanged();
        if (st == null || rows.isEmpty()) {
            return;
        }
        // Processing needs data mode and a checkbox that is both enabled and ticked.
        final boolean process = !attributesOnly && processCbx.isEnabled() && processCbx.isSelected();
        final String user = NexusUser.user().name();
        final UploadManager.UploadInfo upload = attributesOnly ? null : uploadManager.started(names);
        // Apply stays disabled while the worker changes row results, so no second run can overlap
        // with it.
        applyButton.setEnabled(false);
        new BdProgresslessWorker<Void>() {
            @Override
            protected Void build() {
                // Usage is fetched once per run, so reservations made by earlier rows in this run
                // count against later ones.
                UsagePerClassControl usage = new UsagePerClassControl(
                        LoadingUsageWarnings.fetchUsageBySampleClass(NexusUser.user().usage()));
                for (Row row : rows) {
                    try {
                        row.result = attributesOnly ? updateAttributes(st, row, user) : load(st, row, user, process, usage);
                    } catch (RuntimeException e) {
                        row.result = "Error: " + e.getMessage();
                    }
                    row.done = row.result.startsWith(LOADED) || row.result.startsWith(UPDATED);
                }
                return null;
            }

            @Override
            protected void later() {
                // Only data mode registered an upload, so only then is it reported as finished,
                // even when every row failed.
                if (upload != null) {
                    uploadManager.finished(upload);
                }
                rowModel.fireTableDataChanged();
                applyButton.setEnabled(true);
            }
        }.start();
    }

    private String load(SampleTypeModel st, Row row, String user, boolean process, UsagePerClassControl usage) {
        String name = row.name.trim();
        // A name already used in the project is refused before anything is created.
        if (project.existingSample(name).isDefined()) {
            return "Error: sample " + name + " already exists";
        }
        List<File> files = row.file == null ? Collections.emptyList() : Collections.singletonList(row.file);
        Sample sample = SampleDataLoader.createSample(project, name, st, row.enteredFactors(), files, user);
        // Without processing the sample is created and counts as loaded.
        if (!process) {
            return LOADED;
        }
        String usageClass = UsagePerClassControl.usageClass(st);
        // A sample refused by its usage-class reservation is still loaded, but it is not
        // processed; the refusal text is added to its result.
        if (!usage.reserve(usageClass)) {
            return LOADED + "; not processed: " + usage.refusal(usageClass);
        }
        // The first array or SNV setting of the type is used; an empty name is passed when the
        // type lacks CNV or SNV support, when the sample has no sequence-variant data, or when no
        // setting exists.
        List<String> arraySettings = st.getHasCNV() ? ProcessSamplesDialog.arraySettingNames(st) : Collections.emptyList();
        List<String> snvSettings = st.getHasSNV() && sample.hasSeqVarData() ? ProcessSamplesDialog.snvSettingNames(st) : Collections.emptyList();
        Pair<Boolean, String> started = new StartProcessingModel().startProcess(project, sample, st,
                sample.factorValue(Sample.GENDER()), sample.factorValue(Sample.CONTROL_GENDER()),
                arraySettings.isEmpty() ? "" : arraySettings.get(0), "", snvSettings.isEmpty() ? "" : snvSettings.get(0));
        // Either way the result starts with LOADED, so the row is marked done even when processing
        // was not started.
        return started.first ? LOADED + " and submitted for processing" : LOADED + "; not processed: " + started.second;
    }

    private String updateAttributes(SampleTypeModel st, Row row, String user) {
        Option<Sample> existing = project.existingSample(row.name.trim());
        if (existing.isEmpty()) {
            return "Error: there is no sample " + row.name;
        }
        Sample sample = existing.get();
        // The sample's type is compared with the chosen type's label, so an attributes file cannot
        // change samples of another type.
        if (!sample.sampleType().equals(st.getLabel())) {
            return "Error: sample " + row.name + " is of type " + sample.sampleType();
        }
        if (sample.isLocked()) {
            return "Error: sample " + row.name + " is locked";
        }
        // Only factors with a value are passed on, so blank cells never send a value.
        Map<String, String> factors = row.enteredFactors();
        // Runs inside a sample transaction for this user and host; a failure is thrown as a
        // RuntimeException, which apply turns into the row's error text.
        Sample.transactSampleWithThrowRuntime(sample, () -> {
            // A phenotype value is parsed for its expressivity: only the serialized ids stay in
            // the factor map, and the expressivity is stored on the sample separately before the
            // factors are updated.
            if (factors.containsKey(Sample.PHENOTYPES())) {
                Map<String, Integer> expressivity = HPO.parsePhenotypeExpressivityFactor(factors.get(Sample.PHENOTYPES()));
                factors.put(Sample.PHENOTYPES(), HPO.serializePhenotypeIds(expressivity.keySet()));
                sample.storePhenotypeExpressivity(JavaConversions.mapAsScalaMap(expressivity));
            }
            sample.updateFactors(JavaConversions.mapAsScalaMap(factors));
            return null;
        }, user, NexusUser.host());
        return UPDATED;
    }

    /**
     * One table line: file is null for attribute rows; result holds the last outcome and done is
     * set once it begins with LOADED or UPDATED.
     */
    private static final class Row {
        private final File file;
        private String name;
        private final Map<String, String> factors = new LinkedHashMap<>();
        private String result = "";
        private boolean done;

        private Row(File file, String name) {
            this.file = file;
            this.name = name;
        }

        /** The factors with a value; an empty cell sets nothing. */
        private Map<String, String> enteredFactors() {
            Map<String, String> entered = new LinkedHashMap<>();
            factors.forEach((factor, value) -> {
                if (value != null && !value.trim().isEmpty()) {
                    entered.put(factor, value.trim());
                }
            });
            return entered;
        }
    }

    /** Columns: the data file (with data only), the sample name, one per factor, and the result. */
    private final class RowModel extends AbstractTableModel {

        /**
         * Both fields are read and written only through this model, which fires the matching table
         * events for every change.
         */
        private final List<Row> rows = new ArrayList<>();
        private String[] factorNames = new String[0];

        private void setFactorNames(String[] names) {
            factorNames = names;
            // The structure event makes the JTable rebuild its columns, so callers must set
            // editors and widths again afterwards.
            fireTableStructureChanged();
        }

        private void add(Row row) {
            rows.add(row);
            fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
        }

        private void remove(int row) {
            rows.remove(row);
            fireTableRowsDeleted(row, row);
        }

        private int firstFactorColumn() {
            // Attribute mode has no File column, so the factors start one column earlier.
            return attributesOnly ? 1 : 2;
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            // File or none, then Sample Name, the factors and Result: for example, data mode with
            // three factors gives 2 + 3 + 1 = 6 columns.
            return firstFactorColumn() + factorNames.length + 1;
        }

        @Override
        public String getColumnName(int column) {
            if (column == getColumnCount() - 1) {
                return "Result";
            }
            if (column >= firstFactorColumn()) {
                return factorNames[column - firstFactorColumn()];
            }
            // The column just before the factors is Sample Name; in data mode column 0 is File.
            return column == firstFactorColumn() - 1 ? "Sample Name" : "File";
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Done rows are read-only; the File and Result columns are never editable.
            return !rows.get(row).done && column >= firstFactorColumn() - 1 && column < getColumnCount() - 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int column) {
            Row row = rows.get(rowIndex);
            if (column == getColumnCount() - 1) {
                return row.result;
            }
            if (column >= firstFactorColumn()) {
                return row.factors.getOrDefault(factorNames[column - firstFactorColumn()], "");
            }
            // The File column exists only in data mode, where every row was built from a chosen
            // file, so file is never null here.
            return column == firstFactorColumn() - 1 ? row.name : row.file.getName();
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int column) {
            Row row = rows.get(rowIndex);
            if (column >= firstFactorColumn()) {
                // Both the text editor and the combo editor hand back strings; a factor name that
                // is not a key yet is added to the map here.
                row.factors.put(factorNames[column - firstFactorColumn()], (String) value);
            } else {
                row.name = (String) value;
            }
            fireTableCellUpdated(rowIndex, column);
        }
    }
}
