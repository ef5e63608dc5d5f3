package bd.nexus.acmg.autofill;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;

public class SimpleOverlapCalculator {

    private final ChromosomeRegion event;

    SimpleOverlapCalculator(ChromosomeRegion event) {
        this.event = event;
    }

    /** The regions are those of the event's chromosome. */
    public SimpleOverlap calculate(ValuedRegionList<?> regions) {
        ValuedRegionList<?> overlapping = regions.getOverlapping(event.start(), event.end());
        for (ValuedRegion<?> region : overlapping) {
            if (event.contains(region.getRegion())) {
                return SimpleOverlap.COMPLETE;
            }
        }
        return overlapping.isEmpty() ? SimpleOverlap.NONE : SimpleOverlap.PARTIAL;
    }
}
