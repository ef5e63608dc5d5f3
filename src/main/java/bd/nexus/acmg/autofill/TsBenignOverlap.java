package bd.nexus.acmg.autofill;

/**
 * How a gain compares with the established benign (triplosensitivity) gains it overlaps, from the
 * most benign evidence to none: the same genes, lying within one with no breakpoint in a coding
 * gene, holding one whole with no further coding gene, lying within one with a breakpoint in a
 * coding gene, taking in more than one, or overlapping none.
 */
public enum TsBenignOverlap {
    IDENTICAL_GENE_CONTENT,
    SMALLER_OUTSIDE_CODING_GENES,
    LARGER_NO_ADDITIONAL_CODING_GENES,
    SMALLER_INTERRUPTING_CODING_GENE,
    ADDITIONAL_MATERIAL,
    NONE
}
