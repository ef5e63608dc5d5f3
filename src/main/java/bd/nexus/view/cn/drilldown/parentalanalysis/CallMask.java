/*
 * Collects calls into per-chromosome sorted maps of disjoint stretches, merging any that overlap
 * or touch as they are added, so an overlap test needs only one floor lookup. Build it with add,
 * possibly several times, then query it with overlaps.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * The genome covered by calls, where copy-number or allelic changes make genotypes unfit for
 * comparing a child with its parents. Per chromosome the covered stretches are kept merged,
 * start to end, both ends included.
 */
final class CallMask {

    /**
     * Indexed by chromosome number; each map goes from stretch start to stretch end, with no two
     * stretches overlapping or adjacent.
     */
    private final List<TreeMap<Integer, Integer>> byChromosome;

    CallMask(OrganismInfo organism) {
        byChromosome = new ArrayList<>(organism.chromosomes().length);
        for (int chrom = 0; chrom < organism.chromosomes().length; chrom++) {
            byChromosome.add(new TreeMap<>());
        }
    }

    /**
     * Null adds nothing.
     */
    CallMask add(ValuedGenome<Integer> calls) {
        if (calls != null) {
            for (int chrom = 0; chrom < byChromosome.size(); chrom++) {
                for (ValuedRegion<Integer> call : calls.get(chrom)) {
                    // Call positions are narrowed to int, and calls is read for every chromosome
                    // index of the organism.
                    addStretch(byChromosome.get(chrom), (int) call.start(), (int) call.end());
                }
            }
        }
        return this;
    }

    boolean overlaps(int chrom, int start, int end) {
        // Because stretches are disjoint, only the last one starting at or before end can reach
        // back to start: with stretch 100 to 200, a query of 150 to 300 overlaps and 201 to 300
        // does not.
        final Map.Entry<Integer, Integer> stretch = byChromosome.get(chrom).floorEntry(end);
        return stretch != null && stretch.getValue() >= start;
    }

    private static void addStretch(TreeMap<Integer, Integer> stretches, int start, int end) {
        int mergedStart = start;
        int mergedEnd = end;
        final Map.Entry<Integer, Integer> before = stretches.floorEntry(start);
        // Touching counts as joining, so existing 10 to 20 and new 21 to 30 become 10 to 30.
        if (before != null && before.getValue() >= start - 1) {
            mergedStart = before.getKey();
            mergedEnd = Math.max(mergedEnd, before.getValue());
            stretches.remove(before.getKey());
        }
        Map.Entry<Integer, Integer> after = stretches.ceilingEntry(mergedStart);
        // Absorbs every later stretch that starts within or right after the merged end; each
        // lookup restarts at mergedStart because the absorbed entry has been removed.
        while (after != null && after.getKey() <= mergedEnd + 1) {
            mergedEnd = Math.max(mergedEnd, after.getValue());
            stretches.remove(after.getKey());
            after = stretches.ceilingEntry(mergedStart);
        }
        stretches.put(mergedStart, mergedEnd);
    }
}
