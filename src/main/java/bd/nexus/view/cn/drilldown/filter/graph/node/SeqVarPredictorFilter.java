/*
 * Sorts call indexes into include and exclude buckets from the in-silico predictor results of each
 * call's sequence variant. Three preferences configure it: a role for each predictor, the interest
 * level from which a predictor counts as excluding, and the minimum number of excluding
 * predictors. Each prediction's position in its predictor's ordered level list is compared with
 * the position of the configured level. A call is excluded when enough predictors exclude and
 * every REQUIRED predictor is among them. A minimum count of zero turns the filter off.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.dbentities.io.iae.gson.BDIInSilico;
import bd.dbentities.io.iae.gson.BDIMetaLR;
import bd.dbentities.io.iae.gson.BDIMetaSVM;
import bd.dbentities.io.iae.gson.BDIMutAssessor;
import bd.dbentities.io.iae.gson.IAETranscript;
import bd.nexus.NamedProperty;
import bd.nexus.transcripts.InSilicoKeys;
import bd.nexus.transcripts.SeqVarInterestLevels;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.cn.drilldown.seqvar.MutationAssessorHelper;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.InSilicoInterestLevelPrefValue;
import bd.nexus.view.preferences.InSilicoPredictorPrefValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import legacy.bd.cgh.model.OrganismInfo;

public class SeqVarPredictorFilter
    extends
    BasicPipelineNode
    implements
    PreferenceControlledNode {

    public static final String PREDICTOR_FILTER_ID =
        "SEQVAR_TRANSCRIPT_PREDICTOR_FILTERS";
    public static final String PREDICTOR_INTEREST_LEVEL_ID =
        "SEQVAR_TRANCRIPT_PREDICTOR_INTEREST_LEVELS";
    public static final String MINIMUM_COUNT_ID =
        "SEQVAR_TRANCRIPT_PREDICTOR_MINIMUM_COUNT";

    /**
     * Sets how a predictor takes part in the minimum-count test in exclude: a REQUIRED one must
     * exclude, an OPTIONAL one counts only if it excludes, and an IGNORE one is never evaluated.
     */
    public static enum PredictorFilter {
        REQUIRED("Required",
            "This predictor must be included in minumum predictor count."),
        OPTIONAL("Optional",
            "This predictor will be considered in minimum predictor count."),
        IGNORE("Ignore",
            "This predictor will not be considered in minimum predictor count.");

        private String displayName;

        private String description;

        private PredictorFilter(String name, String desc) {
            this.displayName = name;
            this.description = desc;
        }

        /**
         * @return the description
         */
        public String getDescription() {
            return description;
        }

        /**
         * @return the displayName
         */
        public String getName() {
            return displayName;
        }

    }

    // PredictorName, PredicorFilterTypeId pairs
    private HashMap<String, PredictorFilter> predictorFilterMap =
        new HashMap<>();

    // Predictor Name, Interest Level
    private HashMap<String, String> predictorInterestLevelMap =
        new HashMap<>();

    /**
     * Starts at zero, so no call is excluded until the minimum-count preference is set.
     */
    private Long minimumCount = 0L;

    private OrganismInfo organism;

    public SeqVarPredictorFilter() {
    }

    public void setOrganismInfo(OrganismInfo organism) {
        this.organism = organism;
    }

    @Override
    public List<String> getPreferenceNames() {
        return Arrays.asList(
            PREDICTOR_FILTER_ID,
            PREDICTOR_INTEREST_LEVEL_ID,
            MINIMUM_COUNT_ID);
    }

    @Override
    public <T> void setPreference(
        String name, EventFilterPreference<T> pref) {
        if (name.equals(PREDICTOR_FILTER_ID)) {
            this.predictorFilterMap.clear();
            InSilicoPredictorPrefValue propList =
                (InSilicoPredictorPrefValue) pref;
            for (
                NamedProperty<String> property : propList
                    .getValue()) {
                // valueOf matches constant names, so stored values must be REQUIRED, OPTIONAL or
                // IGNORE, not the display names.
                predictorFilterMap.put(property.getName(),
                    PredictorFilter.valueOf(property.get()));
            }
        }
        if (name.equals(PREDICTOR_INTEREST_LEVEL_ID)) {
            this.predictorInterestLevelMap.clear();
            InSilicoInterestLevelPrefValue propList =
                (InSilicoInterestLevelPrefValue) pref;
            for (
                NamedProperty<String> property : propList
                    .getValue()) {
                this.predictorInterestLevelMap.put(property.getName(),
                    property.get());
            }
        }
        if (name.equals(MINIMUM_COUNT_ID)) {
            // The preference value is cast directly, so it must hold a Long.
            this.minimumCount = (Long) pref.getValue();
        }
    }

    private boolean exclude(CallDetails call) {
        // This short-circuit also matches mightFilterEvents, which reports false for a zero count.
        if (minimumCount == 0) {
            // Trivial case in which all events are included.
            return false;
        }

        if (call.sequenceVariant != null) {
            int countExclude = 0;

            // Count the excluding predictors; a REQUIRED predictor that
            // doesn't exclude keeps the call
            for (String predictorName : SeqVarInterestLevels.IN_SILICO_INTEREST_LEVELS
                .keySet()) {
                boolean exclude = false;
                // Every key of IN_SILICO_INTEREST_LEVELS needs an entry in predictorFilterMap, so
                // the predictor-filter preference must be set before filtering.
                boolean requireExclude =
                    this.predictorFilterMap.get(predictorName).equals(PredictorFilter.REQUIRED);
                boolean ignorePass =
                    this.predictorFilterMap.get(predictorName).equals(PredictorFilter.IGNORE);

                if (!ignorePass) {
                    exclude = excludePredictor(predictorName, call);
                }

                countExclude += exclude ? 1 : 0;

                // One REQUIRED predictor that does not exclude keeps the call at once, even if the
                // other predictors already reached the minimum.
                if (requireExclude && !exclude) {
                    return false;
                }
            }

            // For example, with a minimum of 2 and every predictor OPTIONAL, a call flagged by
            // SIFT and MetaLR is excluded, and one flagged only by SIFT is kept.
            return countExclude >= minimumCount;

        }

        return false;

    }

    private boolean excludePredictor(String predictorName, CallDetails call) {
        // Used for the in silico ones
        BDIInSilico inSilico = null;
        // When the variant has no in-silico data, inSilico stays null, so MetaSVM and MetaLR never
        // exclude.
        if (!call.sequenceVariant
            .getInSilico()
            .isEmpty()) {
            inSilico = call.sequenceVariant.getInSilico();
        }

        // Used for PolyPhen, SIFT, FATHMM and Mutation Assessor
        IAETranscript transcript = call.primaryTranscript;

        // Names must match the keys of IN_SILICO_INTEREST_LEVELS exactly, and an unknown name
        // never excludes.
        switch (predictorName) {
            case "PolyPhen":
                return excludePolyphen(transcript);
            case "SIFT":
                return excludeSift(transcript);
            case "FATHMM":
                return excludeFathmm(transcript);
            case "Mutation Assessor":
                return excludeMutAssessor(inSilico, transcript);
            case "MetaSVM":
                return excludeMetaSVM(inSilico);
            case "MetaLR":
                return excludeMetaLR(inSilico);
            default:
                return false;
        }

    }

    private boolean excludePolyphen(IAETranscript transcript) {
        String polyPhenPrediction = transcript.getPolyPhenPrediction();
        if (polyPhenPrediction != null) {
            // The prediction is normalised and lowercased, so it must match the lowercase entries
            // in the PolyPhen level list.
            return excludeCheck("PolyPhen",
                SeqVarInterestLevels.uniformWordSeparators(polyPhenPrediction).toLowerCase());
        } else return false;

    }

    private boolean excludeSift(IAETranscript transcript) {
        String siftPrediction = transcript.getSiftPrediction();
        if (siftPrediction != null) {
            // This prediction is normalised but keeps its case before lookup.
            return excludeCheck("SIFT",
                SeqVarInterestLevels.uniformWordSeparators(siftPrediction));
        } else return false;
    }

    private boolean excludeFathmm(IAETranscript transcript) {
        String fathmmPrediction = transcript.getFathmmPrediction();
        if (fathmmPrediction != null) {
            // Raw FATHMM predictions are converted to a level-list key by InSilicoKeys before
            // lookup.
            return excludeCheck("FATHMM",
                InSilicoKeys
                    .getFathmmKey(fathmmPrediction));
        } else return false;

    }

    private boolean excludeMutAssessor(
        BDIInSilico inSilico, IAETranscript transcript) {
        // Mutation Assessor results come from both the in-silico data and the transcript, and any
        // one excluding prediction is enough.
        List<String> mutAssessorsPreds = MutationAssessorHelper.getMutationAssessors(inSilico,
            transcript)
            .stream()
            .map(BDIMutAssessor::getPrediction)
            .collect(Collectors.toList());

        for (String pred : mutAssessorsPreds) {
            if (excludeCheck("Mutation Assessor",
                InSilicoKeys.getMutAssessorKey(pred))) {
                return true;
            }
        }

        return false;

    }

    private boolean excludeMetaSVM(BDIInSilico inSilico) {
        if (inSilico != null) {
            List<BDIMetaSVM> metaSVMs = inSilico.getMetaSVMs();
            // Any single MetaSVM prediction at or beyond the configured level excludes.
            for (BDIMetaSVM acc : metaSVMs) {
                if (excludeCheck("MetaSVM",
                    InSilicoKeys
                        .getMetaSVMKey(acc.getPrediction()))) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean excludeMetaLR(BDIInSilico inSilico) {

        if (inSilico != null) {
            List<BDIMetaLR> metaLRs = inSilico.getMetaLRs();
            // As with MetaSVM, any single MetaLR prediction at or beyond the configured level
            // excludes.
            for (BDIMetaLR acc : metaLRs) {
                if (excludeCheck("MetaLR",
                    InSilicoKeys
                        .getMetaLRKey(acc.getPrediction()))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * @return True if callDetail should excluded, false if not.
     */
    private boolean excludeCheck(String predictorName, String prediction) {
        List<String> interestLevels =
            SeqVarInterestLevels.IN_SILICO_INTEREST_LEVELS.get(predictorName);
        int indexInList = interestLevels.indexOf(prediction);
        // A prediction that is not in the predictor's level list never excludes.
        if (indexInList < 0) return false;

        // If no level is configured, or the configured level is not in the list, indexOf gives -1,
        // and any listed prediction then excludes.
        int maxIndex =
            interestLevels.indexOf(predictorInterestLevelMap.get(predictorName));

        // Predictions at or beyond the configured interest level count as excluding

        return indexInList >= maxIndex;
    }

    /**
     * Filters the sequence variations according to their in silico predictor results.
     */
    @Override
    Map<String, List<Integer>> basicFilter(Map<String, List<Integer>> inputs) {
        // inputs contain the call indexes
        List<Integer> callIndexes = inputs.get("indexes");

        // incl = included, excl = excluded
        ArrayList<Integer> incl = new ArrayList<>(callIndexes.size());
        // Both buckets keep the input order of the indexes, and every index ends up in exactly one
        // of them.
        ArrayList<Integer> excl = new ArrayList<>(callIndexes.size());

        // Iterate over the call indexes
        for (int detailIndex : callIndexes) {
            // Get the call detail for that index
            CallDetails callDetails = model.getDetail(detailIndex);
            // If the details say to exclude this point,
            // add this to the excl list.
            if (exclude(callDetails)) {
                excl.add(detailIndex);
            } else {
                incl.add(detailIndex);
            }
        }
        // Map splits data into separate buckets
        HashMap<String, List<Integer>> output = new HashMap<>();
        // The input key is "indexes", and the output keys are "include" and "exclude".
        output.put("include", incl);
        output.put("exclude", excl);
        return output;

    }

    @Override
    public boolean mightFilterEvents() {
        // A zero minimum count makes exclude keep every call, so the node reports that it cannot
        // filter.
        return this.minimumCount > 0;
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitSeqVarPredictorFilter(this);
    }
}
