package bd.nexus.acmg.autofill;

import bd.nexus.RegionManager.RegionValue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;

public class TsBenignOverlapCalculator {

    private final ChromosomeRegion event;
    private final BreakpointCalculator breakpointCalculator;

    TsBenignOverlapCalculator(ChromosomeRegion event, BreakpointCalculator breakpointCalculator) {
        this.event = event;
        this.breakpointCalculator = breakpointCalculator;
    }

    /**
     * The most benign comparison with any overlapped benign gene or region. All lists are those of
     * the event's chromosome; genes are compared by name.
     */
    public TsBenignOverlap calculate(ValuedRegionList<RegionValue> benignGenes,
                                     ValuedRegionList<RegionValue> benignRegions,
                                     ValuedRegionList<RegionValue> refSeqGenes,
                                     ValuedRegionList<RegionValue> refSeqCodingGenes) {
        Set<String> eventGenes = namesOverlapping(refSeqGenes, event);
        TsBenignOverlap best = TsBenignOverlap.NONE;
        for (ValuedRegionList<RegionValue> benign : List.of(benignGenes, benignRegions)) {
            for (ValuedRegion<RegionValue> benignRegion : benign.getOverlapping(event.start(), event.end())) {
                TsBenignOverlap overlap = compare(benignRegion.getRegion(), eventGenes, refSeqGenes, refSeqCodingGenes);
                if (overlap.ordinal() < best.ordinal()) {
                    best = overlap;
                }
            }
        }
        return best;
    }

    private TsBenignOverlap compare(ChromosomeRegion benign, Set<String> eventGenes,
                                    ValuedRegionList<RegionValue> refSeqGenes,
                                    ValuedRegionList<RegionValue> refSeqCodingGenes) {
        if (namesOverlapping(refSeqGenes, benign).equals(eventGenes)) {
            return TsBenignOverlap.IDENTICAL_GENE_CONTENT;
        }
        if (benign.contains(event)) {
            return breakpointCalculator.isBreakpointInColumn(refSeqCodingGenes)
                    ? TsBenignOverlap.SMALLER_INTERRUPTING_CODING_GENE
                    : TsBenignOverlap.SMALLER_OUTSIDE_CODING_GENES;
        }
        if (event.contains(benign)
                && namesOverlapping(refSeqCodingGenes, benign).containsAll(namesOverlapping(refSeqCodingGenes, event))) {
            return TsBenignOverlap.LARGER_NO_ADDITIONAL_CODING_GENES;
        }
        return TsBenignOverlap.ADDITIONAL_MATERIAL;
    }

    private static Set<String> namesOverlapping(ValuedRegionList<RegionValue> regions, ChromosomeRegion region) {
        Set<String> names = new HashSet<>();
        for (ValuedRegion<RegionValue> overlapping : regions.getOverlapping(region.start(), region.end())) {
            names.add(overlapping.getValue().getAnnotation());
        }
        return names;
    }
}
