/*
 * Holds one sample's integer-valued calls together with its relationship to the proband, and
 * matches them against a query region. findAllMatches walks a list of PerSampleMatches entries.
 * For each entry it asks that sample's genome for the calls that overlap the region. It keeps a
 * call only when the shared stretch is a large enough share of the region's length.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.LinkedRelationship;

import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;

/**
 * One sample's calls, by its relationship to the proband.
 */
class PerSampleCalls {
    final LinkedRelationship relationship;
    final ValuedGenome<Integer> callsVG;

    PerSampleCalls(LinkedRelationship relationship, ValuedGenome<Integer> callsVG) {
        this.relationship = relationship;
        this.callsVG = callsVG;
    }

    /**
     * Adds to each entry the calls of its sample that overlap the region by more than the given
     * fraction of the region's length; 0 takes every overlapping call.
     */
    static void findAllMatches(ChromosomeRegion region, List<PerSampleMatches> perSampleMatchesList, double minOverlapFraction) {
        for (PerSampleMatches perSampleMatches : perSampleMatchesList) {
            for (ValuedRegion<Integer> call : perSampleMatches.perSampleCalls.callsVG.getOverlapping(region)) {
                // Counts the shared bases, with both ends included; for example, region 100–199
                // and call 150–300 share 199 − 150 + 1 = 50 bases.
                final double overlap = Math.min(region.end(), call.end()) - Math.max(region.start(), call.start()) + 1;
                // The comparison is strict, so in the example, if the region's inclusive length is
                // 100, the share is exactly 0.5 and does not pass a minimum of 0.5. A minimum of 0
                // still needs a positive overlap.
                if (overlap > 0 && overlap / region.inclusiveLength() > minOverlapFraction) {
                    perSampleMatches.foundCalls.add(call);
                }
            }
        }
    }
}
