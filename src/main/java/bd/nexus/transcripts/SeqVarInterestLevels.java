/*
 * Fixed tables of VEP transcript consequences and in silico predictions, built once when the class
 * is loaded, and lookups over them. The static block fills the per-prediction maps through
 * addPredictor and then gives every label a LabelRank: its level plus a global ordinal that rises
 * with interest. Name, source and level lookups all read these maps. Every label must be unique
 * across consequences and predictions, because a later put replaces an earlier rank.
 */
package bd.nexus.transcripts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Interest levels and ranks of the transcript consequences (Sequence Ontology terms as the
 * annotation gives them) and of the in silico predictions of sequence variants.
 */
public final class SeqVarInterestLevels {

    /**
     * The predictions of each in silico predictor, by predictor name, from the most to the least
     * interesting.
     */
    public static final Map<String, ArrayList<String>> IN_SILICO_INTEREST_LEVELS = new LinkedHashMap<>();

    /**
     * Source shown for any label found among the consequences.
     */
    private static final String CONSEQUENCE_SOURCE = "VEP";

    /** Transcript consequences from the least to the most interesting, with their level. */
    private static final Object[][] CONSEQUENCES = {
        {"sequence_variant", InterestLevel.NOT_INTERESTING},
        {"intergenic_variant", InterestLevel.NOT_INTERESTING},
        {"downstream_gene_variant", InterestLevel.NOT_INTERESTING},
        {"upstream_gene_variant", InterestLevel.NOT_INTERESTING},
        {"feature_truncation", InterestLevel.NOT_INTERESTING},
        {"feature_elongation", InterestLevel.NOT_INTERESTING},
        {"coding_transcript_variant", InterestLevel.NOT_INTERESTING},
        {"non_coding_transcript_variant", InterestLevel.NOT_INTERESTING},
        {"NMD_transcript_variant", InterestLevel.NOT_INTERESTING},
        {"intron_variant", InterestLevel.NOT_INTERESTING},
        {"non_coding_transcript_exon_variant", InterestLevel.NOT_INTERESTING},
        {"3_prime_UTR_variant", InterestLevel.NOT_INTERESTING},
        {"5_prime_UTR_variant", InterestLevel.NOT_INTERESTING},
        {"mature_miRNA_variant", InterestLevel.NOT_INTERESTING},
        {"coding_sequence_variant", InterestLevel.NOT_INTERESTING},
        {"synonymous_variant", InterestLevel.MAYBE_INTERESTING},
        {"stop_retained_variant", InterestLevel.MAYBE_INTERESTING},
        {"start_retained_variant", InterestLevel.MAYBE_INTERESTING},
        {"incomplete_terminal_codon_variant", InterestLevel.MAYBE_INTERESTING},
        {"splice_polypyrimidine_tract_variant", InterestLevel.MAYBE_INTERESTING},
        {"splice_donor_region_variant", InterestLevel.MAYBE_INTERESTING},
        {"splice_region_variant", InterestLevel.MAYBE_INTERESTING},
        {"splice_donor_5th_base_variant", InterestLevel.MAYBE_INTERESTING},
        {"protein_altering_variant", InterestLevel.INTERESTING},
        {"missense_variant", InterestLevel.INTERESTING},
        {"inframe_deletion", InterestLevel.INTERESTING},
        {"inframe_insertion", InterestLevel.INTERESTING},
        {"transcript_amplification", InterestLevel.VERY_INTERESTING},
        {"start_lost", InterestLevel.VERY_INTERESTING},
        {"stop_lost", InterestLevel.VERY_INTERESTING},
        {"frameshift_variant", InterestLevel.VERY_INTERESTING},
        {"stop_gained", InterestLevel.VERY_INTERESTING},
        {"splice_donor_variant", InterestLevel.VERY_INTERESTING},
        {"splice_acceptor_variant", InterestLevel.VERY_INTERESTING},
        {"transcript_ablation", InterestLevel.VERY_INTERESTING},
    };

    /**
     * Keeps CONSEQUENCES order, which the ranking loop depends on within a level.
     */
    private static final Map<String, InterestLevel> CONSEQUENCE_LEVELS = new LinkedHashMap<>();
    private static final Map<String, String> PREDICTOR_DISPLAY_NAMES = new HashMap<>();
    /**
     * Linked so lookups and the ranking loop see predictions in registration order.
     */
    private static final Map<String, InterestLevel> PREDICTION_LEVELS = new LinkedHashMap<>();
    private static final Map<String, String> PREDICTION_NAMES = new HashMap<>();
    private static final Map<String, String> PREDICTION_PREDICTORS = new HashMap<>();
    /**
     * Filled only by the static block, and handed out as is by getLabelRankMap.
     */
    private static final Map<String, LabelRank> LABEL_RANK_MAP = new LinkedHashMap<>();

    static {
        // Field initialisers run in textual order before this block, so every map already exists
        // here; moving the block above them would leave them null.
        for (Object[] consequence : CONSEQUENCES) {
            CONSEQUENCE_LEVELS.put((String) consequence[0], (InterestLevel) consequence[1]);
        }
        // Each row holds a key, the words to show for it and its level. Each predictor's rows are
        // listed from most to least interesting, which is the order IN_SILICO_INTEREST_LEVELS
        // keeps.
        addPredictor("PolyPhen", "PolyPhen-2", new Object[][] {
            {"probably_damaging", "probably damaging", InterestLevel.VERY_INTERESTING},
            {"possibly_damaging", "possibly damaging", InterestLevel.INTERESTING},
            {"benign", "benign", InterestLevel.NOT_INTERESTING}});
        addPredictor("SIFT", "SIFT", new Object[][] {
            {"deleterious", "deleterious", InterestLevel.VERY_INTERESTING},
            {"deleterious_low_confidence", "deleterious (low confidence)", InterestLevel.INTERESTING},
            {"tolerated_low_confidence", "tolerated (low confidence)", InterestLevel.MAYBE_INTERESTING},
            {"tolerated", "tolerated", InterestLevel.NOT_INTERESTING}});
        // Keys come from InSilicoKeys so they equal what it produces for raw predictions: "D"
        // gives "fathmm_damaging".
        addPredictor("FATHMM", "FATHMM", new Object[][] {
            {InSilicoKeys.getFathmmKey("D"), "damaging", InterestLevel.VERY_INTERESTING},
            {InSilicoKeys.getFathmmKey("T"), "tolerated", InterestLevel.NOT_INTERESTING}});
        addPredictor("Mutation Assessor", "Mutation Assessor", new Object[][] {
            {InSilicoKeys.getMutAssessorKey("H"), "high", InterestLevel.VERY_INTERESTING},
            {InSilicoKeys.getMutAssessorKey("M"), "medium", InterestLevel.INTERESTING},
            {InSilicoKeys.getMutAssessorKey("L"), "low", InterestLevel.MAYBE_INTERESTING},
            {InSilicoKeys.getMutAssessorKey("N"), "neutral", InterestLevel.NOT_INTERESTING}});
        addPredictor("MetaSVM", "MetaSVM", new Object[][] {
            {InSilicoKeys.getMetaSVMKey("D"), "damaging", InterestLevel.VERY_INTERESTING},
            {InSilicoKeys.getMetaSVMKey("T"), "tolerated", InterestLevel.NOT_INTERESTING}});
        addPredictor("MetaLR", "MetaLR", new Object[][] {
            {InSilicoKeys.getMetaLRKey("D"), "damaging", InterestLevel.VERY_INTERESTING},
            {InSilicoKeys.getMetaLRKey("T"), "tolerated", InterestLevel.NOT_INTERESTING}});

        // Ordinals rise with the interest level; within a level consequences keep their order and
        // come before the predictions.
        int ordinal = 0;
        // UNKNOWN has no labels, so ranking starts at NOT_INTERESTING. The 15 consequences there
        // take 0 to 14, followed by benign 15 through metalr_tolerated 20.
        for (InterestLevel level : InterestLevel.values()) {
            for (Map.Entry<String, InterestLevel> consequence : CONSEQUENCE_LEVELS.entrySet()) {
                if (consequence.getValue() == level) {
                    LABEL_RANK_MAP.put(consequence.getKey(), new LabelRank(level, ordinal++));
                }
            }
            for (ArrayList<String> predictions : IN_SILICO_INTEREST_LEVELS.values()) {
                // Each prediction list is walked backwards, so within a level a predictor's
                // predictions go from least to most interesting. At INTERESTING, after
                // missense_variant at 32 and the other consequences, possibly_damaging gets 35.
                for (int i = predictions.size() - 1; i >= 0; i--) {
                    String prediction = predictions.get(i);
                    if (PREDICTION_LEVELS.get(prediction) == level) {
                        LABEL_RANK_MAP.put(prediction, new LabelRank(level, ordinal++));
                    }
                }
            }
        }
    }

    private SeqVarInterestLevels() {
    }

    private static void addPredictor(String predictor, String displayName, Object[][] predictions) {
        // A predictor registered twice would overwrite its display name and list, but its old keys
        // would stay in the prediction maps.
        PREDICTOR_DISPLAY_NAMES.put(predictor, displayName);
        ArrayList<String> keys = new ArrayList<>();
        for (Object[] prediction : predictions) {
            String key = (String) prediction[0];
            keys.add(key);
            PREDICTION_NAMES.put(key, (String) prediction[1]);
            PREDICTION_LEVELS.put(key, (InterestLevel) prediction[2]);
            PREDICTION_PREDICTORS.put(key, predictor);
        }
        // The predictor's list is stored last, so it is the same ArrayList that callers of
        // IN_SILICO_INTEREST_LEVELS receive.
        IN_SILICO_INTEREST_LEVELS.put(predictor, keys);
    }

    /**
     * The rank of every consequence and prediction: its interest level and an ordinal, counted
     * from 0 for the least interesting.
     */
    public static Map<String, LabelRank> getLabelRankMap() {
        return LABEL_RANK_MAP;
    }

    /** Replaces each run of blanks and hyphens by one underscore: "Likely pathogenic" gives "Likely_pathogenic". */
    public static String uniformWordSeparators(String label) {
        // Trims before replacing, so "  probably - damaging " gives "probably_damaging"; null
        // input fails.
        return label.trim().replaceAll("[\\s\\-]+", "_");
    }

    /** UNKNOWN for a consequence that is not ranked. */
    public static InterestLevel calcInterestLevelOfConsequence(String consequence) {
        LabelRank rank = LABEL_RANK_MAP.get(consequence);
        // Looks in the rank map, which also holds predictions, so a prediction key such as
        // "benign" gets its level here too.
        return rank == null ? InterestLevel.UNKNOWN : rank.interestLevel;
    }

    /** The level of a key of IN_SILICO_INTEREST_LEVELS; UNKNOWN for any other text. */
    public static InterestLevel calcInterestLevelOfInSilico(String prediction) {
        // Only exact keys match; a raw "D" is UNKNOWN until InSilicoKeys turns it into
        // "fathmm_damaging".
        return PREDICTION_LEVELS.getOrDefault(prediction, InterestLevel.UNKNOWN);
    }

    /** The display name of a predictor named as in IN_SILICO_INTEREST_LEVELS. */
    public static String getDisplayName(String predictor) {
        // An unknown predictor name is returned unchanged.
        return PREDICTOR_DISPLAY_NAMES.getOrDefault(predictor, predictor);
    }

    /**
     * The words of a consequence ("missense variant") or prediction ("probably damaging"). A label
     * known as both is read as a consequence when consequenceFirst is set.
     */
    public static String predictionOrConsequenceName(String label, boolean consequenceFirst) {
        if (isPrediction(label, consequenceFirst)) {
            // "tolerated_low_confidence" gives "tolerated (low confidence)".
            return PREDICTION_NAMES.get(label);
        }
        // Anything else only has its underscores replaced, so "missense_variant" gives "missense
        // variant", even for unknown labels.
        return label.replace('_', ' ');
    }

    /** The predictor's display name for a prediction, "VEP" for a consequence, "" for others. */
    public static String predictionOrConsequenceSource(String label, boolean consequenceFirst) {
        if (isPrediction(label, consequenceFirst)) {
            // "fathmm_damaging" gives "FATHMM", and "benign" gives "PolyPhen-2".
            return getDisplayName(PREDICTION_PREDICTORS.get(label));
        }
        return CONSEQUENCE_LEVELS.containsKey(label) ? CONSEQUENCE_SOURCE : "";
    }

    private static boolean isPrediction(String label, boolean consequenceFirst) {
        // A label counts as a prediction only if it is a known prediction, and not also a
        // consequence when consequenceFirst is set.
        return PREDICTION_NAMES.containsKey(label) && !(consequenceFirst && CONSEQUENCE_LEVELS.containsKey(label));
    }

    /** The interest level and rank ordinal of a label. */
    public static class LabelRank {

        /**
         * Fields are final and public, so a rank never changes once the static block has made it.
         */
        public final InterestLevel interestLevel;
        /**
         * Global position across all labels, from 0 to 50 with the current tables; higher means
         * more interesting.
         */
        public final int ordinal;

        public LabelRank(InterestLevel interestLevel, int ordinal) {
            this.interestLevel = interestLevel;
            this.ordinal = ordinal;
        }
    }
}
