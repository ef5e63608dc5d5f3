/*
 * A dialog that lets the user choose, for each sample type, the array setting, sequence-variant
 * setting and reference file, plus one gender choice for all samples. It then starts processing
 * each sample on a background worker. The constructor builds one TypeSettings per distinct sample
 * type from the first sample of that type. It also adds one result row per sample, in the order of
 * the samples list, and process relies on that order to write results back by index. The worker
 * reserves licence allowance before each start and writes each sample's outcome to the Result
 * column.
 */
package bd.nexus.process;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.resource.NexusResources;
import bd.nexus.upload.LoadingUsageWarnings;
import bd.nexus.upload.SampleReferenceFiles;
import bd.nexus.upload.batch.UsagePerClassControl;
import bd.uiutil.BdProgresslessWorker;

import java.awt.Window;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import legacy.bd.util.Pair;

import net.miginfocom.swing.MigLayout;

import scala.Option;

/**
 * Sends samples to the server's processing with the settings chosen per sample type. Samples
 * processed for the first time count against the licence's allowance of their class.
 */
public class ProcessSamplesDialog extends JDialog {

    /**
     * The gender choice that keeps each sample's own recorded gender.
     */
    private static final String AS_RECORDED = "As Recorded";
    /**
     * The empty entry placed first in a reference combo, standing for no reference.
     */
    private static final String NONE = "";

    private final Project project;
    private final List<Sample> samples;
    private final Map<String, TypeSettings> settingsByType = new LinkedHashMap<>();
    private final JComboBox<String> genderCombo = new JComboBox<>(new String[]{AS_RECORDED, "Male", "Female", Sample.UNSPECIFIED()});
    /**
     * Cells are read-only; the table only shows outcomes.
     */
    private final DefaultTableModel resultModel = new DefaultTableModel(new Object[]{"Sample", "Sample Type", "Result"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JButton applyButton = new JButton("Process");

    public ProcessSamplesDialog(Window parent, Project project, List<Sample> samples) {
        super(parent, "Process Samples");
        this.project = project;
        // A copy is kept so that later changes to the caller's list cannot shift the rows that
        // process matches by index.
        this.samples = new ArrayList<>(samples);
        JPanel content = new JPanel(new MigLayout("fill", "[][grow]", ""));
        for (Sample sample : samples) {
            resultModel.addRow(new Object[]{sample.getDisplayName(), sample.sampleType(), ""});
            // The type is looked up for every sample, but only the first sample of each type
            // builds the settings, so that sample's current settings are the ones preselected.
            SampleTypeModel st = SampleTypeModel.getLoadedSampleType(sample.sampleType());
            if (!settingsByType.containsKey(sample.sampleType())) {
                settingsByType.put(sample.sampleType(), new TypeSettings(st, sample));
            }
        }
        for (TypeSettings settings : settingsByType.values()) {
            settings.addTo(content);
        }
        content.add(new JLabel("Gender"));
        content.add(genderCombo, "wrap");
        content.add(new JScrollPane(new JTable(resultModel)), "span 2, grow, h 150::, w 450::, wrap");
        applyButton.addActionListener(e -> process());
        JButton close = new JButton("Close");
        close.addActionListener(e -> {
            setVisible(false);
            // Disposal is deferred to a later event, so the current listener finishes before the
            // window is released.
            SwingUtilities.invokeLater(this::dispose);
        });
        content.add(applyButton, "span 2, split 2, align right");
        content.add(close);
        setContentPane(content);
    }

    public JButton getApplyButton() {
        return applyButton;
    }

    /** The array processing settings saved for the platform of the sample type. */
    public static List<String> arraySettingNames(SampleTypeModel st) {
        String platformPath = NexusResources.pathToPlatform(st.getOrganism(), st.getBuild(), st.getManufacturer(), st.getPlatform());
        // Setting names come from the platform's settings folder in the resource store.
        return jsonNames(NexusUser.user().resourceStore().list(platformPath + "/settings"));
    }

    /** The sequence-variant settings of the sample type's data type: those the site saved and the installed ones. */
    public static List<String> snvSettingNames(SampleTypeModel st) {
        String folder = "snv/" + st.getOrganism() + "/" + st.getBuild() + "/" + st.getSNVDataType();
        // The site's saved names come first and the installed ones are appended, and the set drops
        // a name found in both, e.g. site {a, b} and installed {b, c} give a, b, c.
        Set<String> names = new LinkedHashSet<>(jsonNames(NexusUser.user().systemDataStore().list("settings/" + folder)));
        names.addAll(jsonNames(NexusUser.user().resourceStore().list(folder)));
        return new ArrayList<>(names);
    }

    private static List<String> jsonNames(List<String> files) {
        List<String> names = new ArrayList<>();
        for (String file : files) {
            if (file.endsWith(".json")) {
                // The extension is cut off, e.g. default.json becomes default; files such as
                // readme.txt are skipped.
                names.add(file.substring(0, file.length() - ".json".length()));
            }
        }
        return names;
    }

    private void process() {
        // The button stays disabled until later() re-enables it, so a second click cannot start a
        // parallel run.
        applyButton.setEnabled(false);
        // The selection is read on the event thread before the worker starts, because Swing
        // components belong to that thread.
        final String chosenGender = (String) genderCombo.getSelectedItem();
        new BdProgresslessWorker<List<String>>() {
            @Override
            protected List<String> build() {
                // One usage control serves the whole run, so allowance reserved for earlier
                // samples reduces what is left for later ones.
                UsagePerClassControl usage = new UsagePerClassControl(
                        LoadingUsageWarnings.fetchUsageBySampleClass(NexusUser.user().usage()));
                StartProcessingModel model = new StartProcessingModel();
                List<String> results = new ArrayList<>();
                for (Sample sample : samples) {
                    TypeSettings settings = settingsByType.get(sample.sampleType());
                    String usageClass = UsagePerClassControl.usageClass(settings.st);
                    // Only samples that need allowance reserve it. A refused reservation records
                    // the refusal as the sample's result and skips it without starting processing.
                    if (UsagePerClassControl.needsAllowance(sample) && !usage.reserve(usageClass)) {
                        results.add("Error: " + usage.refusal(usageClass));
                        continue;
                    }
                    // As Recorded takes each sample's own gender factor; any other choice applies
                    // to every sample.
                    String gender = AS_RECORDED.equals(chosenGender) ? sample.factorValue(Sample.GENDER()) : chosenGender;
                    Pair<Boolean, String> result = model.startProcess(project, sample, settings.st, gender,
                            sample.factorValue(Sample.CONTROL_GENDER()), settings.selected(settings.arraySetting),
                            settings.selected(settings.reference), settings.selected(settings.snvSetting));
                    // On success a fixed message is shown; on failure the pair's second value is
                    // shown.
                    results.add(result.first ? "Submitted for processing" : result.second);
                }
                return results;
            }

            @Override
            protected void use(List<String> results) {
                // Row i of the table belongs to sample i, since the constructor added the rows in
                // the samples order.
                for (int row = 0; row < results.size(); row++) {
                    resultModel.setValueAt(results.get(row), row, 2);
                }
            }

            @Override
            protected void later() {
                applyButton.setEnabled(true);
            }
        }.start();
    }

    /** The settings chosen for the samples of one sample type; a combo is null where the type has no such setting. */
    private static final class TypeSettings {

        private final SampleTypeModel st;
        private JComboBox<String> arraySetting;
        private JComboBox<String> snvSetting;
        private JComboBox<String> reference;

        private TypeSettings(SampleTypeModel st, Sample firstSample) {
            this.st = st;
            // Only types with CNV data get an array-setting combo, preselected with the first
            // sample's processing setting.
            if (st.getHasCNV()) {
                arraySetting = combo(arraySettingNames(st), firstSample.dnaData().getProcessingSettingName());
            }
            if (st.getHasSNV()) {
                Option<String> current = firstSample.dnaData().seqvarData().settingName();
                // An undefined Option becomes an empty string, which matches no listed name unless
                // one is empty, so the combo stays on its first item.
                snvSetting = combo(snvSettingNames(st), current.isDefined() ? current.get() : "");
            }
            List<String> references = SampleReferenceFiles.getInstance().getReferences(st);
            if (!references.isEmpty()) {
                reference = combo(references, "");
                // The empty entry is inserted at index 0 and selected, so no reference is chosen
                // until the user picks one.
                reference.insertItemAt(NONE, 0);
                reference.setSelectedIndex(0);
            }
        }

        private static JComboBox<String> combo(List<String> names, String current) {
            JComboBox<String> combo = new JComboBox<>(names.toArray(new String[0]));
            // A current name that is not listed leaves the combo on its first item, which
            // JComboBox selects by default when built from an array.
            if (names.contains(current)) {
                combo.setSelectedItem(current);
            }
            return combo;
        }

        private String selected(JComboBox<String> combo) {
            // A type without that setting, or a combo with nothing selected, yields an empty
            // string for startProcess.
            return combo == null || combo.getSelectedItem() == null ? "" : (String) combo.getSelectedItem();
        }

        private void addTo(JPanel content) {
            // Each type gets a heading across both columns, then an indented label and combo row
            // for each setting it has.
            content.add(new JLabel(st.getLabel()), "span 2, gaptop 6, wrap");
            if (arraySetting != null) {
                content.add(new JLabel("Array Setting"), "gapleft 12");
                content.add(arraySetting, "growx, wrap");
            }
            if (snvSetting != null) {
                content.add(new JLabel("Sequence Variant Setting"), "gapleft 12");
                content.add(snvSetting, "growx, wrap");
            }
            if (reference != null) {
                content.add(new JLabel("Reference"), "gapleft 12");
                content.add(reference, "growx, wrap");
            }
        }
    }
}
