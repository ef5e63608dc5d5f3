/*
 * Maps an SvEvent to the chromosome regions it affects by dispatching on the vendor type in its
 * BnSvInfo: joining events give one region per breakend, all others one spanning region. Both
 * paths read breakends through breakEnds, which SvLengthVisitor reuses. Both turn chromosome names
 * into ChromosomeRegion objects with the organism given at construction.
 */
package bd.nexus.io.sv;

import bd.nexus.io.bionano.sv.BnSvInfo;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * The regions an SV event affects. An event within one stretch of a chromosome (insertion,
 * deletion, duplication, inversion) has one region, from the start of its first breakend's
 * confidence region to the end of its last one. Translocations, fusions and undefined events
 * join distant places, so each of their breakends gives its own confidence region.
 */
public class SvEffectiveRegionVisitor implements SvInfoVisitor<List<ChromosomeRegion>> {

    private final SvEvent event;
    private final OrganismInfo organism;

    public SvEffectiveRegionVisitor(SvEvent event, OrganismInfo organism) {
        this.event = event;
        this.organism = organism;
    }

    @Override
    public List<ChromosomeRegion> visit(BnSvInfo bnSvInfo) {
        switch (bnSvInfo.getBngType()) {
            case INTERCHR_TRANSLOCATION:
            case INTRACHR_FUSION:
            case UNDEFINED:
                return breakEndRegions();
            // The default covers insertions, deletions, both duplication types and both inversion
            // types.
            default:
                return spanRegion();
        }
    }

    private List<ChromosomeRegion> breakEndRegions() {
        List<ChromosomeRegion> regions = new ArrayList<>();
        for (SvBreakEnd breakEnd : breakEnds(event)) {
            regions.add(region(breakEnd.getChr(), breakEnd.getConfidenceStart(), breakEnd.getConfidenceEnd()));
        }
        return regions;
    }

    private List<ChromosomeRegion> spanRegion() {
        List<SvBreakEnd> breakEnds = breakEnds(event);
        // Starting at the extreme values lets the first breakend set both bounds. Example:
        // confidence ranges 1000 to 1500 and 52000 to 52600 give one region from 1000 to 52600, on
        // the first breakend's chromosome.
        double start = Double.MAX_VALUE;
        double end = -Double.MAX_VALUE;
        for (SvBreakEnd breakEnd : breakEnds) {
            start = Math.min(start, breakEnd.getConfidenceStart());
            end = Math.max(end, breakEnd.getConfidenceEnd());
        }
        List<ChromosomeRegion> regions = new ArrayList<>(1);
        regions.add(region(breakEnds.get(0).getChr(), start, end));
        return regions;
    }

    private ChromosomeRegion region(String chr, double start, double end) {
        return ChromosomeRegion.createWithinChromosome(organism, organism.getChromosomeIndex(chr), start, end);
    }

    /** The breakends of all the event's fusions, in fusion order. */
    static List<SvBreakEnd> breakEnds(SvEvent event) {
        List<SvBreakEnd> breakEnds = new ArrayList<>();
        for (SvFusion fusion : event.getSvFusions()) {
            // Null breakends, such as an insertion's missing second one, are skipped, so the list
            // can be shorter than twice the fusion count.
            if (fusion.getBreakEnd1() != null) {
                breakEnds.add(fusion.getBreakEnd1());
            }
            if (fusion.getBreakEnd2() != null) {
                breakEnds.add(fusion.getBreakEnd2());
            }
        }
        return breakEnds;
    }
}
