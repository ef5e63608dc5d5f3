/*
 * Three-way side marker for a gene-disruption breakend, with NONE for undirected ones.
 */
package bd.dbentities.query.sv;

/**
 * Which side of a gene-disruption breakend the rearranged sequence lies on; NONE when the
 * breakend has no direction.
 */
public enum GdSvDirection {
    LEFT, RIGHT, NONE
}
