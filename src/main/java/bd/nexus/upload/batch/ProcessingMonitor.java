/*
 * Starts processing for uploaded samples one at a time through a single StartProcessingModel.
 * submit fills in a setting the row leaves empty with the first setting saved for the sample type,
 * then reports a refusal by startProcess as a warning on the row. submit itself never checks the
 * enabled flag, so callers must ask isEnabled before calling it.
 */
package bd.nexus.upload.batch;

import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.process.ProcessSamplesDialog;
import bd.nexus.process.StartProcessingModel;

import java.util.List;

import legacy.bd.util.Pair;

/**
 * Sends the samples of a batch upload to processing when the user asked for it, with the
 * settings the batch names (else the first saved for the sample type), and notes a refusal on
 * the sample's row.
 */
class ProcessingMonitor {

    private final Project project;
    private final boolean enabled;
    private final StartProcessingModel startProcessing = new StartProcessingModel();

    ProcessingMonitor(Project project, boolean enabled) {
        this.project = project;
        this.enabled = enabled;
    }

    boolean isEnabled() {
        return enabled;
    }

    void submit(BatchUploadModel model, Sample sample, SampleTypeModel st) {
        String arraySetting = model.basicData.arraySetting();
        // An array setting is filled in only for types with CNV. If no names are saved, the
        // setting stays empty, because first returns empty text for an empty list.
        if (arraySetting.isEmpty() && st.getHasCNV()) {
            arraySetting = first(ProcessSamplesDialog.arraySettingNames(st));
        }
        String snvSetting = model.basicData.snvSetting();
        // An SNV setting is filled in only when the type has SNV and the sample itself has
        // sequence-variant data.
        if (snvSetting.isEmpty() && st.getHasSNV() && sample.hasSeqVarData()) {
            snvSetting = first(ProcessSamplesDialog.snvSettingNames(st));
        }
        // Gender and control gender come from the sample's factor values, not from the row.
        Pair<Boolean, String> result = startProcessing.startProcess(project, sample, st, sample.factorValue(Sample.GENDER()),
                sample.factorValue(Sample.CONTROL_GENDER()), arraySetting, "", snvSetting);
        // A refusal turns the row into a WARNING, which takes it out of isApplicable.
        if (!result.first) {
            model.setWarning("Not processed: " + result.second);
        }
    }

    private static String first(List<String> names) {
        return names.isEmpty() ? "" : names.get(0);
    }
}
