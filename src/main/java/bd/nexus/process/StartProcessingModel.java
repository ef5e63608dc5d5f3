/*
 * Decides whether a processing request for one sample changes anything, clears results that would
 * be out of date, stores the requested settings and submits the sample for processing.
 * startProcess first rejects locked or pending samples. It then runs a lambda inside
 * project.transactSample. The lambda works out per-modality completeness, compares the requested
 * array, sequence-variation, reference, gender and decision-tree choices with what the sample
 * already holds, resets results, stores settings and returns whether processing is needed. Outside
 * the transaction a true result submits the sample through DNASampleData.process, and a Failure is
 * turned into a status message by getStatus.
 */
package bd.nexus.process;

import bd.common.io.UserMessageException;
import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.BAMData;
import bd.domainentities.core.BamReference;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.MethCnReference;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.NexusUser$;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.domainentities.core.StaleVersionException;
import bd.domainentities.core.WriteDeniedException;
import bd.nexus.DNAProcessingType;
import bd.nexus.SNVProcessingType;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.datatype.FileProcessingTypes;
import bd.nexus.resource.NexusResources;
import bd.nexus.settings.SNVProcessingTypes;
import bd.nexus.settings.SNVProcessingTypes$;
import bd.nexus.settings.io.DNAProcessingTypes;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import legacy.bd.cgh.model.Gender;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

import scala.Option;
import scala.collection.JavaConversions;
import scala.util.Failure;
import scala.util.Try;

public class StartProcessingModel {


    /**
     * True only when both the stored setting name and the stored DNAProcessingType match the
     * requested ones; the name check runs first and short-circuits the type lookup.
     */
    private boolean areProcessingSettingsEqual(Sample sample, String newArraySettingName, DNAProcessingType newProcessingSetting) {
        // evaluate if current sample setting for array processing and the new setting exist are the same
        String currentSettingName = sample.dnaData().getProcessingSettingName();
        if (!currentSettingName.equals(newArraySettingName)) {
            return false;
        }
        // A sample with no stored processing type counts as different, so the new setting will be
        // applied and events reset.
        Option<DNAProcessingType> currentProcessingSetting = DNAProcessingTypes.getDNAProcessingType(sample);
        if (currentProcessingSetting.isDefined()) {
            return currentProcessingSetting.get().equals(newProcessingSetting);
        }
        return false;
    }

    /**
     * Evaluates if the current sequence variation settings are equal to the new ones given the sequence variation setting name.
     */
    private boolean areSeqVarSettingsEquals(Sample sample, String seqVarSettingName, SNVProcessingType newSeqVarSetting) {
        // Unlike the array comparison, a missing stored name is not treated as a mismatch; only a
        // defined name that differs returns false early, otherwise the processing types decide.
        Option<String> currentSettingName = sample.dnaData().seqvarData().settingName();
        if (currentSettingName.isDefined() && !currentSettingName.get().equals(seqVarSettingName)) {
            return false;
        }
        // The stored setting is resolved against the current user's system data; an absent result
        // counts as different.
        Option<SNVProcessingType> currentSeqVarSetting = SNVProcessingTypes$.MODULE$.getProcessingType(sample, NexusUser.user().systemStore().systemData()) ;
        if (currentSeqVarSetting.isDefined()) {
            return currentSeqVarSetting.get().equals(newSeqVarSetting);
        }

        return false;
    }

    /**
     * A sample with no stored file processing type counts as changed, which makes
     * shouldResetProbes true.
     */
    private boolean areFileProcessingEqual(Sample sample, FileProcessingType newFileProcessingSetting) {
        Option<FileProcessingType> currentFileProcessing = FileProcessingTypes.getFileProcessingType(sample.dnaData());
        if (currentFileProcessing.isDefined()) {
            return  currentFileProcessing.get().equals(newFileProcessingSetting);
        }
        return false;
    }

    /**
     * Only the step named "Systematic Correction" is compared here, through equalStepAdapter; the
     * full setting is compared separately by areProcessingSettingsEqual for the event reset.
     */
    private boolean areCorrectionSettingsEqual(Sample sample, DNAProcessingType newProcessingSetting) {
        // get the current DNA processing type
        Option<DNAProcessingType> currentProcessingSetting = DNAProcessingTypes.getDNAProcessingType(sample);

        // compare the steps and its settings
        if (currentProcessingSetting.isDefined()) {
            return currentProcessingSetting.get().equalStepAdapter("Systematic Correction", newProcessingSetting);
        }
        return false;
    }

    /**
     * Compares parsed Gender values by reference. When the sample has no gender, a change is
     * reported only if the requested string parses to a non-null value.
     */
    private boolean hasGenderChanged(Sample sample, String gender) {
        Option<Gender> currentGender = sample.gender();
        Gender proposedGender = Gender.gender(gender);
        if (currentGender.isDefined()) {
            return currentGender.get() != proposedGender;
        } else {
            return (proposedGender != null);
        }

    }

    /**
     * Evaluates if control gender has changed
     */
    private boolean hasControlGenderChanged(Sample sample, String controlGender) {
        Option<Gender> currentControlGender = sample.controlGender();
        Gender proposedGender = Gender.gender(controlGender);
        if (currentControlGender.isDefined()) {
            return currentControlGender.get() != proposedGender;
        } else {
            return (proposedGender != null);
        }

    }



    /**
     * An empty reference means no reference was requested, so nothing has changed. For sample
     * types outside the three checked, currentRef stays null, so any non-empty reference counts as
     * changed: a MethCn sample given "X" yields !"X".equals(null), i.e. true.
     */
    private boolean hasReferenceChanged(SampleTypeModel st, Sample sample, String reference) {
        if( !reference.isEmpty() ) {
            String currentRef = null;
            if( st.isAgilentSNP() )
                currentRef = sample.dnaData().getAttributeValue(DNASampleData.REF_GENOTYPE());
            else if( st.isOgmBamMsr() )
                currentRef = sample.dnaData().getAttributeValue(BamReference.OGM_BAM_ENTITY_TYPE());
            else if( st.isBamMsr() )
                currentRef = sample.dnaData().getAttributeValue(BamReference.ENTITY_TYPE());

            return ! reference.equals(currentRef);
        }
        return false;
    }

    /**
     * Probe-level results are reset only for samples with array data, when the reference, the file
     * processing type or the correction step differs.
     */
    private boolean shouldResetProbes(SampleTypeModel st, Sample sample, FileProcessingType newFileProcessingType, String reference, DNAProcessingType newArraySetting) {

        return sample.hasArrayData() && (hasReferenceChanged(st, sample, reference) || !areFileProcessingEqual(sample, newFileProcessingType) || !areCorrectionSettingsEqual(sample, newArraySetting));
    }

    /**
     * Event-level results are reset on a gender or control-gender change, any difference in the
     * array setting, or when the array decision tree must be reapplied.
     */
    private boolean shouldResetAnalysis(SampleTypeModel st, Sample sample, String arraySettingName, DNAProcessingType newArraySetting,  String gender, String controlGender, SampleModalityCompleteness sampleComplete) {
        return sample.hasArrayData() && (hasGenderChanged(sample, gender) || hasControlGenderChanged(sample, controlGender) || !areProcessingSettingsEqual(sample, arraySettingName, newArraySetting) || shouldReapplyArrayDT(st, sample, sampleComplete));
    }

    /**
     * Sequence-variation settings are applied only for samples with such data, when the setting
     * differs or the seqvar decision tree must be reapplied.
     */
    private boolean shouldApplySeqVarSetting(SampleTypeModel st, Sample sample, String seqVarSettingName, SNVProcessingType newSeqVarSetting, SampleModalityCompleteness sampleComplete) {
        return sample.hasSeqVarData() && (!areSeqVarSettingsEquals(sample, seqVarSettingName, newSeqVarSetting) || shouldReapplySeqVarDT(st, sample, sampleComplete));
    }

    /**
     * Compares the script selected on the sample type model with the tree name recorded on the
     * sample. Because no selection yields "", a sample whose recorded name is null still counts as
     * changed: Objects.equals("", null) is false.
     */
    private boolean arrayDtSelectionChanged(SampleTypeModel stm, Sample sample){
        // Get selection from Sample Type Model
        String selected = getSelectedRuleName(stm);

        // Get processed from sample
        String processed = sample.dnaData().getArrayDecisionTreeName();
        return ! Objects.equals(selected, processed);
    }

    private boolean seqVarDtSelectionChanged(SampleTypeModel stm, Sample sample) {
        String selected = getSelectedRuleName(stm);
        String processed = sample.dnaData().seqvarData().getSeqVarDecisionTreeName();
        return ! Objects.equals(selected, processed);
    }

    private boolean svDtSelectionChanged(SampleTypeModel stm, Sample sample) {
        String selected = getSelectedRuleName(stm);
        String processed = sample.dnaData().svData().getSvDecisionTreeName();
        return ! Objects.equals(selected, processed);
    }

    /**
     * A changed decision-tree selection is reapplied only while the workflow is not reviewed and
     * no new modality is being added to a partly processed sample; the seqvar and SV variants
     * below follow the same rule.
     */
    private boolean shouldReapplyArrayDT(SampleTypeModel stm, Sample sample, SampleModalityCompleteness sampleComplete) {
        return arrayDtSelectionChanged(stm, sample) && sample.dnaData().wfNotReviewed() && ! addingNewModalityToExistingSample(sampleComplete);
    }

    private boolean shouldReapplySeqVarDT(SampleTypeModel stm, Sample sample, SampleModalityCompleteness sampleComplete) {
        return seqVarDtSelectionChanged(stm, sample) && sample.dnaData().wfNotReviewed() && ! addingNewModalityToExistingSample(sampleComplete);
    }

    private boolean shouldReapplySvDT(SampleTypeModel stm, Sample sample,SampleModalityCompleteness sampleComplete) {
        return svDtSelectionChanged(stm, sample) && sample.dnaData().wfNotReviewed() && ! addingNewModalityToExistingSample(sampleComplete);

    }

    /**
     * True when the completeness flags are mixed: at least one modality complete and at least one
     * not. For example array complete and seqvar incomplete gives true, while all three complete
     * or none complete gives false.
     */
    private boolean addingNewModalityToExistingSample(SampleModalityCompleteness sampleComplete) {
        boolean anyComplete = sampleComplete.isArray() || sampleComplete.isSeqvar() || sampleComplete.isSv();
        boolean anyNew = !sampleComplete.isArray() || !sampleComplete.isSeqvar() || !sampleComplete.isSv();

        return anyComplete && anyNew;
    }

    /**
     * Returns "" rather than null when no script is selected, which the selection-changed checks
     * rely on.
     */
    private String getSelectedRuleName(SampleTypeModel stm){
        SampleTypeModel.DtScript sDtScript = stm.getSelectedDtScript();
        return sDtScript == null ? "" : sDtScript.getScriptName();
    }

    @lombok.Value()
    private static final class SampleModalityCompleteness {
        private final boolean array;
        private final boolean seqvar;
        private final boolean sv;
    }

    /**
     * A modality without data counts as complete, so a sample that only ever had array data can
     * still report all three flags true.
     */
    private boolean isArrayComplete(Sample sample) {
        boolean hasArrayData = sample.dnaData().hasArrayData();
        boolean hasArrayCalls = sample.dnaData().isArrayProcessed();
        return !hasArrayData || hasArrayCalls;
    }

    private boolean isSeqVarComplete(Sample sample) {
        boolean hasSeqVarData = sample.dnaData().seqvarData().exists();
        boolean seqVarProcessed = sample.dnaData().seqvarData().isSeqVarProcessed();
        return !hasSeqVarData || seqVarProcessed;
    }

    private boolean isSvComplete(Sample sample) {
        boolean hasSvData = sample.dnaData().svData().exists();
        boolean svProcessed = sample.dnaData().svData().isSvProcessed();
        return !hasSvData || svProcessed;
    }


    /**
     * Processing of sample without applying any new array or seqvar settings.
     * @return pair of accepted flag and status message
     */
    public Pair<Boolean, String> startProcess(Project project, Sample sample, SampleTypeModel st) {
        return startProcess(project, sample, st, "", "", "" , "", "");
    }

    /**
     * Start processing of the sample according to the selected rule and algorithm settings.
     * @param project
     * @param sample - sample to launch the analysis with
     * @param st - sample type related with sample to identify which analysis to perform
     * @param gender - gender identified for the sample. In case of empty string no gender as setting is specified
     * @param controlGender - control gender identified for the sample. In case of empty string no control gender as setting is specified
     * @param arraySettingName - array settings name of the setting saved as new. Empty string means that specific setting should not be applied.
     * @param reference - ref genotype or bam sample name to used for processing
     * @param seqVarSettingName - Sequence variation settings name. Empty string means that specific setting should not be applied.
     * @return pair of accepted flag and status message
     */
    public Pair<Boolean, String> startProcess(Project project, Sample sample, SampleTypeModel st, String gender, String controlGender, String arraySettingName, String reference, String seqVarSettingName) {
        String status;
        // Sample-type values are read once here and captured by the transaction lambda below.
        String organism = st.getOrganism();
        String build = st.getBuild();
        String dataType = st.getDataType();
        String platform = st.getPlatform();
        String snvDataType = st.getSNVDataType();
        String mfgr = st.getManufacturer();

        String userName = NexusUser.user().name();
        String host = NexusUser$.MODULE$.hostName();

        // by default return code fail to process
        boolean accepted = false;
        status = "";
        // Lock and pending checks happen before any transaction is opened; either one leaves
        // accepted false with an explanatory status.
        if (project.isSampleLocked(sample)) {
            status = "Error: sample is locked.";
        } else if (sample.dnaData().isPending()) {
            status = "Sample has already been submitted for processing";
        } else {
            // The lambda's boolean result says whether anything needs processing; the submission
            // itself happens after the transaction has returned.
            Try<Boolean> result = project.transactSample(sample, () -> {
                boolean processSampleFlag = false;

                String platformPath = NexusResources.pathToPlatform(organism, build, mfgr, platform);
                ResourceStore rs = NexusUser.user().resourceStore();

                // create the new array processing setting based on the name given.
                DNAProcessingType newArraySetting = null;
                FileProcessingType newFileProcessingType = null;
                // Array settings are loaded only when a name is given; otherwise both stay null
                // and the array comparisons below are skipped because applyArraySettings is false.
                if (!arraySettingName.isEmpty()) {
                    newArraySetting = DNAProcessingTypes.getSavedProcessingType(platformPath, arraySettingName);
                    newFileProcessingType = DNAProcessingTypes.getSavedFileProcessingTypeOrDefaultOrThrow(dataType, platformPath, arraySettingName, newArraySetting, rs);
                }

                // create the new seq var processing setting based on the name given
                SNVProcessingType newSeqVarSetting = null;
                // The seqvar setting is looked up by organism, build and SNV data type together
                // with the requested name.
                if(!seqVarSettingName.isEmpty()) {
                    SNVProcessingTypes snvTypes = new SNVProcessingTypes(NexusUser.user().systemStore().systemData(), NexusUser.user().resourceStore());
                    newSeqVarSetting = snvTypes.getProcessingType(organism, build, snvDataType, seqVarSettingName);
                }
                boolean applyArraySettings = !arraySettingName.isEmpty();
                boolean applySeqVarSettings = !seqVarSettingName.isEmpty();

                // Sv analysis will be run only if SV data is present and sample has not been processed
                boolean applySv = sample.hasSvData() && !sample.isSvProcessed();

                // Bam processing not done yet.
                BAMData bamData = sample.dnaData().bamData();
                // BAM work is pending when a file URI is recorded but no read depth has been
                // computed yet.
                boolean processBam = bamData.fileDbURI().isDefined() && !bamData.hasBAMReadDepth();

                // Completeness is captured before any reset, so every later decision is based on
                // the sample's state as it was loaded.
                SampleModalityCompleteness sampleModalityCompleteness =
                        new SampleModalityCompleteness(isArrayComplete(sample), isSeqVarComplete(sample), isSvComplete(sample));

                // Flags marking which results need to be reset
                boolean shouldResetProbes = false;
                boolean shouldResetEvents = false;
                boolean shouldResetSeqvar = false;
                boolean shouldResetSv = false;

                // Comparisons are made only when array processing is complete; for an incomplete
                // array the requested settings are stored without any reset. For example,
                // unprocessed array data with name "A" stores "A" and sets processSampleFlag.
                if (sampleModalityCompleteness.isArray() && applyArraySettings) {
                    shouldResetProbes = shouldResetProbes(st, sample, newFileProcessingType, reference, newArraySetting);
                    shouldResetEvents = shouldResetAnalysis(st, sample, arraySettingName, newArraySetting, gender, controlGender, sampleModalityCompleteness);
                    // Narrows the request so that an identical setting is not stored again and
                    // does not trigger processing.
                    applyArraySettings &= shouldResetProbes || shouldResetEvents;
                }
                if (sampleModalityCompleteness.isSeqvar()) {
                    // The &= operator still evaluates shouldApplySeqVarSetting when no name was
                    // given, but the flag stays false in that case.
                    applySeqVarSettings &= shouldApplySeqVarSetting(st, sample, seqVarSettingName, newSeqVarSetting, sampleModalityCompleteness);
                    shouldResetSeqvar = applySeqVarSettings;

                }
                // SV results are reset only through a decision-tree reapply; SV has no settings of
                // its own here.
                if (sampleModalityCompleteness.isSv()) {
                    shouldResetSv = shouldReapplySvDT(st, sample, sampleModalityCompleteness);
                }

                // Reset the results if necessary
                if (shouldResetProbes || shouldResetEvents || shouldResetSeqvar || shouldResetSv){
                    // All four resets go through one call, made before any new setting is stored.
                    sample.resetSample(shouldResetProbes, shouldResetEvents, shouldResetSeqvar, shouldResetSv);
                }

                if (applyArraySettings) {

                    // The file processing type, factors, DNA settings and reference are stored
                    // only when the array request survived the comparison above.
                    FileProcessingTypes.storeFileProcessingType(sample, newFileProcessingType);

                    // An empty gender leaves the existing factor as it is.
                    if (!gender.isEmpty()) {
                        // Set gender Factor
                        sample.updateFactors(JavaConversions.asScalaMap(Collections.singletonMap(Sample.GENDER(), gender)));
                    }

                    if ( !controlGender.isEmpty() ) {
                        // Set control gender Factor
                        sample.updateFactors(JavaConversions.asScalaMap(Collections.singletonMap(Sample.CONTROL_GENDER(), controlGender)));
                    }

                    // Save the array processing settings
                    DNAProcessingTypes.storeDNASettings(sample.dnaData(), newArraySetting);

                    // If reference is not empty, then set its value as ref genotype (SNP), ref bam entity type (MSR), ogm bam entity type (OGM) or meth cn reference; other sample types fail
                    if (!reference.isEmpty()) {
                        if (st.isAgilentSNP())
                            sample.dnaData().setAttribute(DNASampleData.REF_GENOTYPE(), reference);
                        else if (st.isBamMsr())
                            sample.dnaData().setAttribute(BamReference.ENTITY_TYPE(), reference);
                        else if (st.isOgmBamMsr()) {
                            sample.dnaData().setAttribute(BamReference.OGM_BAM_ENTITY_TYPE(), reference);
                        } else if( st.isMethCn()) {
                            sample.dnaData().setAttribute(MethCnReference.ENTITY_TYPE(), reference);
                        } else {
                            // For other sample types a non-empty reference aborts the transaction;
                            // getStatus turns a UserMessageException into its message.
                            throw new UserMessageException("Assigning reference " + reference + " to sample " + sample.name());
                        }
                    }

                    processSampleFlag= true;

                }

                if (applySeqVarSettings) {
                    SNVProcessingTypes.storeSetting(sample, newSeqVarSetting);
                    processSampleFlag = true;
                }

                // A decision-tree reset for SV forces processing even when no new SV data is
                // waiting.
                if (applySv || shouldResetSv) {
                    processSampleFlag = true;
                }

                if (processBam) {
                    processSampleFlag = true;
                }

                return processSampleFlag;
            }, userName, host);

            if (result.isSuccess()) {
                boolean processSample = result.get();
                if (processSample) {
                    // process returns the rejection reasons for the submitted samples; with a
                    // single sample, one entry means it was rejected. The project owner Option is
                    // read with get.
                    List<String> rejected = DNASampleData.process(project, project.owner().get(), Collections.singletonList(sample));
                    if (rejected.size() == 1) {
                        status = "Error: " + rejected.get(0);
                    } else {
                        accepted = true;
                    }
                } else {
                    // Nothing to do: the transaction succeeded but every requested setting matched
                    // the stored one and no SV or BAM work was pending.
                    status = "Warning: Sample will not be processed. None of the settings were changed.";
                }

            } else if (result instanceof Failure) {
                // Failures are converted into a user-facing status, prefixed with "Error: ".
                Failure<Boolean> failure = (Failure<Boolean>) result;
                Throwable t = failure.exception();
                status = "Error: " + getStatus(t);

            } else {
                status = "Error";
            }

        }

        return Pair.create(accepted, status);
    }

    /**
     * Rethrows t so that the catch clauses dispatch on its type. A CompletionException is
     * explained by its cause: a WriteDeniedException held by the user "processing" means a
     * processing job owns the sample; otherwise the holding user and host are named. A
     * StaleVersionException asks for a reload. The specific clauses come before the general ones;
     * other runtime exceptions propagate unchanged and checked ones are wrapped, so startProcess
     * does not return a status for them.
     */
    private String getStatus(Throwable t) {
        String status;

        try {
            throw t;
        } catch (CompletionException ce) {
            Throwable cause = ce.getCause();
            if (cause != null) {
                if (cause instanceof WriteDeniedException) {
                    WriteDeniedException wde = (WriteDeniedException) cause;
                    if (wde.user().equals("processing")) {
                        status = "Sample is currently being processed";
                    } else {
                        status = "Sample is being edited by " + wde.user() + " on " + wde.hostName();
                    }
                } else if (cause instanceof StaleVersionException) {
                    status = "Sample has been updated and must be reloaded and resubmitted for processing";

                } else {
                    // For any other cause the CompletionException's own message becomes the
                    // status.
                    status = ce.getMessage();
                }
            } else {
                status = ce.getMessage();
            }

        } catch (UserMessageException ume) {
            status = ume.getMessage();

        } catch (RuntimeException rte) {
            throw rte;

        } catch (Exception e) {
            throw new RuntimeException(e);

        } catch (Throwable thr) {
            throw new RuntimeException(thr);
        }

        return status;
    }
}
