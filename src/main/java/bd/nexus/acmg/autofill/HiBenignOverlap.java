package bd.nexus.acmg.autofill;

/**
 * How a loss overlaps the established benign (haploinsufficiency) genes and regions: it lies
 * within one of them, it overlaps one but takes in more, or it overlaps none.
 */
public enum HiBenignOverlap {
    CONTAINED,
    ADDITIONAL_MATERIAL,
    NONE
}
