/*
 * Lists the vendor's event types and sorts them into two query families through static predicates;
 * INSERTION, INVERTED_DUPLICATION and UNDEFINED belong to neither.
 */
package bd.nexus.io.bionano;

/**
 * The kinds of structural variant that optical genome mapping reports.
 */
public enum BngType {
    INSERTION,
    DELETION,
    TANDEM_DUPLICATION,
    INVERTED_DUPLICATION,
    PAIRED_INVERSION,
    UNPAIRED_INVERSION,
    INTRACHR_FUSION,
    INTERCHR_TRANSLOCATION,
    /**
     * SvEventsCodec converts stored type names with valueOf, so renaming a constant changes which
     * names parse.
     */
    UNDEFINED;

    /** Deletions and tandem duplications: similar cases are found by region and length. */
    public static boolean isDelDupEventTypeForQuery(BngType type) {
        return type == DELETION || type == TANDEM_DUPLICATION;
    }

    /**
     * Inversions, translocations and fusions: similar cases are found by their breakend pairs.
     */
    public static boolean isGeneDisruptionEventTypeForQuery(BngType type) {
        return type == PAIRED_INVERSION || type == UNPAIRED_INVERSION
                || type == INTRACHR_FUSION || type == INTERCHR_TRANSLOCATION;
    }
}
