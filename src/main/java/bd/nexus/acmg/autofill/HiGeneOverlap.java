package bd.nexus.acmg.autofill;

import java.util.Set;

import lombok.Value;

/**
 * An established haploinsufficient gene that an event overlaps: how it overlaps the gene, and the
 * names of the gene's components (exons, UTRs, ...) that the event overlaps.
 */
@Value
public class HiGeneOverlap {

    public enum Type {
        /** The event holds the whole gene. */
        COMPLETE,
        /** Both breakpoints are within the gene. */
        BOTH_BREAKPOINTS,
        /** One breakpoint is within the gene, the event covers one end of it. */
        ONE_BREAKPOINT
    }

    String gene;
    Type type;
    Set<String> overlappedComponents;
}
