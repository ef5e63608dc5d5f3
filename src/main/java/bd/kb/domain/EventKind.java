/*
 * Selects which kind of KB entry a query returns and keys profile sample counts.
 */
package bd.kb.domain;

public enum EventKind {
    CNV,
    ZYGOSITY,
    SEQVAR,
    SV
}
