/*
 * Ordered scale of how much an annotation says about pathogenicity. Ordinals serve as ranks here
 * and in SeqVarInterestLevels, which assigns its ordinals level by level, so reordering the
 * constants changes every comparison and rank.
 */
package bd.nexus.transcripts;

/**
 * How much an annotation of a sequence variant (a consequence, prediction or ClinVar significance)
 * says about its pathogenicity. Declared from least to most interesting.
 */
public enum InterestLevel {
    UNKNOWN,
    NOT_INTERESTING,
    MAYBE_INTERESTING,
    INTERESTING,
    VERY_INTERESTING;

    /** Orders by interest; null ranks below every level. */
    public static int compare(InterestLevel first, InterestLevel second) {
        // Null maps to -1, below UNKNOWN's 0, so compare(null, UNKNOWN) is negative and
        // compare(null, null) is 0.
        int firstRank = first == null ? -1 : first.ordinal();
        int secondRank = second == null ? -1 : second.ordinal();
        return Integer.compare(firstRank, secondRank);
    }
}
