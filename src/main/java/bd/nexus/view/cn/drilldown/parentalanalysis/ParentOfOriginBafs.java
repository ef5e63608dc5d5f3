/*
 * Pairs one sample's per-chromosome B-allele frequency values with its relationship and genotype
 * thresholds. findProbes finds the first probe starting at or after the region start by binary
 * search and walks forward until a start passes the region end. It keeps each probe that also ends
 * within the region and gets a genotype, and records the probe's chromosome index in a parallel
 * list.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.SamplePlotData;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * One sample's B-allele frequencies with the thresholds that turn them into genotypes.
 */
class ParentOfOriginBafs {
    final ParentOfOriginRelationship relationship;
    private final SamplePlotData.GenomeValues bafValues;
    private final ParentOfOriginBafThresholds bafThresholds;

    ParentOfOriginBafs(ParentOfOriginRelationship relationship, SamplePlotData.GenomeValues bafValues, ParentOfOriginBafThresholds bafThresholds) {
        this.relationship = relationship;
        this.bafValues = bafValues;
        this.bafThresholds = bafThresholds;
    }

    /**
     * The probes lying wholly inside the region, in position order. Probes without a value are
     * left out.
     */
    ParentOfOriginProbes findProbes(ChromosomeRegion region) {
        final int chrom = region.chromosome();
        final int count = bafValues.getSize(chrom);
        final ArrayList<ParentOfOriginProbe> probes = new ArrayList<>();
        final List<Integer> probeIndices = new ArrayList<>();
        // A probe starting before the region start is never visited, even when it overlaps the
        // region.
        for (int probeIndex = firstStartingAtOrAfter(chrom, count, region.start()); probeIndex < count; probeIndex++) {
            final int start = bafValues.getStart(chrom, probeIndex);
            // Starts ascend, so no later probe can start inside the region.
            if (start > region.end()) {
                break;
            }
            final int end = bafValues.getEnd(chrom, probeIndex);
            final ProbeGt genotype = bafThresholds.genotype(bafValues.getValue(chrom, probeIndex));
            // A probe running past the end is skipped without stopping the scan. Example: for
            // region 100 to 200, a probe 150 to 250 is dropped, but a later one 180 to 190 is
            // kept.
            if (end <= region.end() && genotype != null) {
                probes.add(new ParentOfOriginProbe(start, end, genotype));
                probeIndices.add(probeIndex);
            }
        }
        return new ParentOfOriginProbes(relationship, probes, probeIndices);
    }

    /**
     * Binary search over the probe starts, which are in ascending order.
     */
    private int firstStartingAtOrAfter(int chrom, int count, double position) {
        int low = 0;
        int high = count;
        while (low < high) {
            // The unsigned shift keeps the midpoint right even if low plus high overflows.
            final int mid = (low + high) >>> 1;
            if (bafValues.getStart(chrom, mid) < position) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        // Returns count when every start lies below position.
        return low;
    }
}
