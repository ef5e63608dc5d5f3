package bd.nexus.acmg.autofill;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;

/** Whether a breakpoint of the event falls within a region: the region overlaps the event without lying in it. */
public class BreakpointCalculator {

    private final ChromosomeRegion event;

    BreakpointCalculator(ChromosomeRegion event) {
        this.event = event;
    }

    /** The regions are those of the event's chromosome. */
    public boolean isBreakpointInColumn(ValuedRegionList<?> regions) {
        for (ValuedRegion<?> region : regions.getOverlapping(event.start(), event.end())) {
            if (!event.contains(region.getRegion())) {
                return true;
            }
        }
        return false;
    }
}
