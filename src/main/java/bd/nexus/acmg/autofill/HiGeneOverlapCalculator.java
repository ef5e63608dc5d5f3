package bd.nexus.acmg.autofill;

import bd.nexus.RegionManager.RegionValue;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;

public class HiGeneOverlapCalculator {

    private final ChromosomeRegion event;

    HiGeneOverlapCalculator(ChromosomeRegion event) {
        this.event = event;
    }

    /**
     * The genes (one region each, named by the gene) and their components (regions within a gene)
     * are those of the event's chromosome.
     */
    public Set<HiGeneOverlap> calculate(ValuedRegionList<RegionValue> hiGenes,
                                        ValuedRegionList<RegionValue> hiGeneComponents) {
        ValuedRegionList<RegionValue> overlappedComponents =
                hiGeneComponents.getOverlapping(event.start(), event.end());
        Set<HiGeneOverlap> overlaps = new LinkedHashSet<>();
        for (ValuedRegion<RegionValue> gene : hiGenes.getOverlapping(event.start(), event.end())) {
            ChromosomeRegion geneRegion = gene.getRegion();
            Set<String> components = new TreeSet<>();
            for (ValuedRegion<RegionValue> component : overlappedComponents) {
                if (geneRegion.contains(component.getRegion())) {
                    components.add(component.getValue().getAnnotation());
                }
            }
            overlaps.add(new HiGeneOverlap(gene.getValue().getAnnotation(), type(geneRegion), components));
        }
        return overlaps;
    }

    private HiGeneOverlap.Type type(ChromosomeRegion gene) {
        if (event.contains(gene)) {
            return HiGeneOverlap.Type.COMPLETE;
        }
        return gene.contains(event) ? HiGeneOverlap.Type.BOTH_BREAKPOINTS : HiGeneOverlap.Type.ONE_BREAKPOINT;
    }
}
