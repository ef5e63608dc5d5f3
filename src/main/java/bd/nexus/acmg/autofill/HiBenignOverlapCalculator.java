package bd.nexus.acmg.autofill;

import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;

public class HiBenignOverlapCalculator {

    private final ChromosomeRegion event;

    HiBenignOverlapCalculator(ChromosomeRegion event) {
        this.event = event;
    }

    /** The genes and regions are those of the event's chromosome. */
    public HiBenignOverlap calculate(ValuedRegionList<?> benignGenes, ValuedRegionList<?> benignRegions) {
        boolean overlapping = false;
        for (ValuedRegionList<?> benign : List.of(benignGenes, benignRegions)) {
            for (ValuedRegion<?> region : benign.getOverlapping(event.start(), event.end())) {
                if (region.getRegion().contains(event)) {
                    return HiBenignOverlap.CONTAINED;
                }
                overlapping = true;
            }
        }
        return overlapping ? HiBenignOverlap.ADDITIONAL_MATERIAL : HiBenignOverlap.NONE;
    }
}
