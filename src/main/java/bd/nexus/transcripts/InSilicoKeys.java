/*
 * Builds the prediction keys that SeqVarInterestLevels registers, by lowercasing the raw
 * prediction, joining its words with underscores and mapping known single letters to words.
 * SeqVarInterestLevels calls these methods itself when it fills its tables, so the keys produced
 * here match the keys looked up there.
 */
package bd.nexus.transcripts;

/**
 * Turns the raw predictions of the in silico predictors that share words ("D", "damaging",
 * "T", ...) into keys of their own ("fathmm_damaging", "metasvm_tolerated", ...), as listed in
 * {@link SeqVarInterestLevels#IN_SILICO_INTEREST_LEVELS}.
 */
public final class InSilicoKeys {

    static final String FATHMM_PREFIX = "fathmm_";
    static final String MUT_ASSESSOR_PREFIX = "mutation_assessor_";
    static final String META_SVM_PREFIX = "metasvm_";
    static final String META_LR_PREFIX = "metalr_";

    private InSilicoKeys() {
    }

    public static String getFathmmKey(String prediction) {
        // "D" gives "fathmm_damaging", and "T" gives "fathmm_tolerated".
        return FATHMM_PREFIX + damagingOrTolerated(prediction);
    }

    public static String getMutAssessorKey(String prediction) {
        String uniform = uniform(prediction);
        // Known letters become words; any other text is kept in its uniform form, so "x y" gives
        // "mutation_assessor_x_y" and null gives "mutation_assessor_".
        switch (uniform) {
            case "h":
                return MUT_ASSESSOR_PREFIX + "high";
            case "m":
                return MUT_ASSESSOR_PREFIX + "medium";
            case "l":
                return MUT_ASSESSOR_PREFIX + "low";
            case "n":
                return MUT_ASSESSOR_PREFIX + "neutral";
            default:
                return MUT_ASSESSOR_PREFIX + uniform;
        }
    }

    public static String getMetaSVMKey(String prediction) {
        return META_SVM_PREFIX + damagingOrTolerated(prediction);
    }

    public static String getMetaLRKey(String prediction) {
        return META_LR_PREFIX + damagingOrTolerated(prediction);
    }

    private static String damagingOrTolerated(String prediction) {
        String uniform = uniform(prediction);
        // Shared by FATHMM, MetaSVM and MetaLR, which use the same D/T letters.
        switch (uniform) {
            case "d":
                return "damaging";
            case "t":
                return "tolerated";
            default:
                return uniform;
        }
    }

    private static String uniform(String prediction) {
        // Null becomes "" before the call, since uniformWordSeparators would fail on null. That
        // method uses no static state, so calling it while SeqVarInterestLevels is still
        // initialising is fine.
        return prediction == null ? "" : SeqVarInterestLevels.uniformWordSeparators(prediction).toLowerCase();
    }
}
