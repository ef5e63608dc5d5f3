package bd.nexus.acmg.autofill;

/** How an event overlaps the regions of one list: it holds a whole region, overlaps some only, or none. */
public enum SimpleOverlap {
    COMPLETE,
    PARTIAL,
    NONE
}
