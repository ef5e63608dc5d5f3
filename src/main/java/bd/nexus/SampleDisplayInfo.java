package bd.nexus;

import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;
import bd.domainentities.core.StagableEntity$;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPO;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.Phenotype;
import bd.nexus.view.cn.drilldown.phenotype.PhenotypeTableItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import scala.Option;

/**
 * Helper class to unpack sample info for display
 */
class SampleDisplayInfo {
    /**
     * Read-only view over one sample that turns its data into strings for display.
     */
    private final Sample sample;
    @Nullable
    private final SampleTypeModel sampleType;
    private final HPOAccessor hpoAccessor;

    SampleDisplayInfo(Sample sample, @Nullable SampleTypeModel sampleType, HPOAccessor hpoAccessor) {
        this.sample = sample;
        this.sampleType = sampleType;
        this.hpoAccessor = hpoAccessor;
    }

    boolean getHasSeqvarEvents() {
        return sample.dnaData().seqvarData().isSeqVarProcessed();
    }

    boolean hasSvEvents() {
        return sample.dnaData().svData().isSvProcessed();
    }

    /**
     * Get the sample's display name. If none has been defined, the name will be the sample's ID
     * @return The sample's display name or the sample's ID
     */
    String getDisplayName() {
        String displayName = sample.factorValue(SampleTypeModel.DISPLAY_NAME_FACTOR);
        // A null or empty display-name factor falls back to the sample ID.
        if (displayName == null || displayName.length() == 0) {
            displayName = sample.name();
        }
        return displayName;
    }

    String getStage() {
        final boolean isProcessed = sample.dnaData().isProcessed();
        final String stage = sample.dnaData().getWorkflowStage();
        // The stage shows as empty for external sample types, a missing or "Undefined" stage, or
        // unprocessed data.
        return (sampleType != null && sampleType.isExternal()) || stage == null || !isProcessed || "Undefined".equals(stage) ? "" : stage;
    }

    /**
     * Returns true if the sample is locked
     * @return true if the sample is locked
     */
    public boolean isLocked() {
        // A sample counts as locked exactly when the LOCKED_BY attribute is present.
        return !sample.attributes().get(Sample.LOCKED_BY()).isEmpty();
    }

    /**
     * Returns who locked the sample or the empty String "" if unlocked
     * @return who locked the sample or the empty String ""
     */
    String getLockedBy() {
        // get() is only reached after isLocked() has confirmed the attribute is present.
        return isLocked() ? sample.attributes().get(Sample.LOCKED_BY()).get() : "";
    }

    boolean hasLockedExport() {
        return sample.dnaData().hasLockedExport();
    }

    String getEditedBy() {
        final Option<String> editedByOpt = sample.attributes().get(StagableEntity$.MODULE$.STAGED_BY());
        return editedByOpt.isDefined()? editedByOpt.get() : "";
    }

    String getStatusMessage() {
        String statusMsg = sample.dnaData().getAttributeValue(DNASampleData.STATUS_MSG());
        // A message that already starts with "<html>" is kept as markup. Any other message is
        // escaped so characters such as < and & show as text.
        if (statusMsg != null && !statusMsg.startsWith("<html>")) {
            statusMsg = StringEscapeUtils.escapeHtml4(statusMsg);
        }

        // With a sample type, the status is prefixed as "status: message", or shown alone when the
        // message is null or empty. Without one, the message is returned unchanged and may be
        // null.
        if (sampleType != null) {
            statusMsg = (statusMsg == null || statusMsg.isEmpty()) ?
                    sample.dnaData().getAttributeValue(DNASampleData.STATUS())
                    : sample.dnaData().getAttributeValue(DNASampleData.STATUS()) + ": " + statusMsg;
        }
        return statusMsg;
    }

    String getArrayStatus(final String statusMsg) {
        // "Processed" is shown only when array data is processed and the given status is not the
        // PROCESSED constant itself.
        return !DNASampleData.PROCESSED().equals(statusMsg) && sample.dnaData().isArrayProcessed() ? "Processed" : "";
    }

    String getSeqVarStatus() {
        return getHasSeqvarEvents() ? "Processed" : "Unprocessed";
    }

    String getSvStatus() {
        return hasSvEvents() ? "Processed" : "Unprocessed";
    }

    /**
     * Computes a map of each event type to the number of instances that type has occurred
     * @return the classification summary of events for the data displayed
     */
    Map<String, Integer> getClassificationSummary() {
        final Map<String, Object> classSummary = sample.dnaData().cnClassificationSummary();
        final Map<String, Object> snpSummary = sample.dnaData().snpClassificationSummary();
        // Sequence-variant and SV summaries take part only when the sample has that data.
        final Map<String, Object> seqVarSummary = sample.hasSeqVarData() ? sample.dnaData().seqvarData().classificationSummary() : Collections.emptyMap();
        final Map<String, Object> svSummary = sample.hasSvData() ? sample.dnaData().svData().classificationSummary() : Collections.emptyMap();

        Map<String, Integer> summary = new HashMap<>();
        // Counts for the same classification are added across summaries. For example, 2 in the CN
        // summary and 1 in the SV summary give 3.
        combineSummaries(classSummary, summary);
        combineSummaries(snpSummary, summary);
        combineSummaries(seqVarSummary, summary);
        combineSummaries(svSummary, summary);
        return summary;
    }

    /**
     * Computes a map of each event type to the number of instances that type has occurred on a marked processing
     * summary.
     * @return the classification summary of marked events for the data displayed
     */
    Map<String, Integer> getMarkedClassificationSummary() {
        Map<String, Integer> result = new HashMap<>();

        for (var ent : sample.dnaData().getMarkedClassificationSummary().entrySet()) {
            // Each value is cast, so every summary value must be an Integer or a
            // ClassCastException is thrown.
            result.put(ent.getKey(), (Integer)ent.getValue());
        }

        return result;
    }

    boolean hasMarkedClassificationSummary() {
        return sample.dnaData().hasMarkedClassificationSummary();
    }

    /**
     * Combines the summary into the combined summary
     * @param summary The summary to be added
     * @param combinedSummary The combined summary
     */
    private void combineSummaries(@NotNull final Map<String, Object> summary, @NotNull final Map<String, Integer> combinedSummary) {
        for (Map.Entry<String, Object> ent : summary.entrySet()) {
            final String classification = ent.getKey();
            final Integer addCount = (Integer)ent.getValue();

            Integer existingCount = combinedSummary.getOrDefault(classification, 0);
            combinedSummary.put(classification, existingCount + addCount);
        }
    }

    /**
     * Gets the sample's phenotypes ordered by phenotype expressivity.
     * @param facValue the serialized string of phenotype IDs
     * @return the sample's phenotype info, ordered by expressivity
     */
    PhenotypeInfo[] getPhenotypeInfos(String facValue) {
        // Starts empty and grows one element per phenotype, so an empty ID set yields an empty
        // array.
        PhenotypeInfo[] infos = new PhenotypeInfo[0];

        // Get the phenotype IDs
        Set<String> ids = HPO.deserializePhenotypeIds(facValue);

        ArrayList<PhenotypeTableItem> phenotypeItemList = new ArrayList<>(ids.size());
        for (String id : ids) {
            phenotypeItemList.add(new PhenotypeTableItem(id, sample.getPhenotypeExpressivity(id)));
        }

        // Sort by expressivity
        phenotypeItemList.sort(PhenotypeTableItem.expressivityComaprator());

        for (PhenotypeTableItem item : phenotypeItemList) {
            String id = item.id;
            int expressivity = item.getExpressivity();

            // Translate HPO identifiers into human readable descriptive names
            Phenotype pt = hpoAccessor.get(id);
            // An ID unknown to the HPO accessor is kept with a marker label instead of being
            // dropped.
            infos = ArrayUtils.add(infos, new PhenotypeInfo(id, pt != null? pt.getLabel(): "UNRECOGNIZED ID: " + id, Integer.toString(expressivity)));
        }

        return infos;
    }

    static class PhenotypeInfo {
        final String id;
        final String label;
        final String expressivity;

        PhenotypeInfo(String id, String label, String expressivity) {
            this.id = id; this.label = label; this.expressivity = expressivity;
        }
    }

    List<ProcessingInfo> getProcessingInfos() {
        List<ProcessingInfo> result = new ArrayList<>();

        DNASampleData data = sample.dnaData();

        // The "Loaded by" row appears only when a creator is recorded.
        if (!"".equals(data.createdBy())) {
            // Handle legacy values for creation start and end times
            long when = data.creationStartTimestamp();
            // A zero start timestamp marks a legacy record. Its stored start and end strings are
            // used as they are instead of being formatted.
            String createStartDate = (when == 0L ? data.creationStartTime() : TimeFormat.relativeFormat(new Date(when)));
            String createEndDate = (when == 0L ? data.creationEndTime() : TimeFormat.relativeFormat(new Date(data.creationEndTimestamp())));
            // While loading, the start date is shown; after loading, the end date is shown.
            String date = (data.isLoading() ?  createStartDate : createEndDate);

            result.add(new ProcessingInfo("Loaded by ", data.createdBy(), date));
        }

        // Handle legacy values for process start and end times
        long when = data.getProcStartTimestamp();
        String startDate = (when == 0L ? data.getProcStartTime() : TimeFormat.relativeFormat(new Date(when)));
        String endDate = (when == 0L ? data.getProcEndTime() : TimeFormat.relativeFormat(new Date(data.getProcEndTimestamp())));

        // Processed samples show their end date, with no user for external types. Unprocessed
        // samples get a "Submitted by" row with the start date only when pending or in an ERROR
        // status; otherwise no processing row is added.
        if (data.isProcessed()) {
            if (sampleType != null && sampleType.isExternal()) {
                result.add(new ProcessingInfo("Imported ", "", endDate));
            } else {
                result.add(new ProcessingInfo("Processed by ", data.getProcessedBy(), endDate));
            }
        } else if (data.isPending() || data.getAttributeValue(DNASampleData.STATUS()).startsWith("ERROR")) {
            result.add(new ProcessingInfo("Submitted by ", data.getProcessedBy(), startDate));
        }

        return result;
    }

    static class ProcessingInfo {
        final String prefix;
        final String user;
        final String date;

        ProcessingInfo(String prefix, String user, String date) {
            this.prefix = prefix;
            this.user = user;
            this.date = date;
        }
    }
}
