/*
 * Walks each listed chromosome's child probes in order and finds the parent probe at the same
 * position through a cursor, skipping probes that touch masked calls. It counts probes where both
 * genotypes are homozygous and, among those, probes where they differ. The ratio of the two counts
 * gives the opposite-homozygote rate.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.SamplePlotData;

import java.util.List;
import java.util.function.DoubleFunction;

/**
 * Compares a child's SNP genotypes with a parent's at the probes both have outside the masked
 * calls. Where both are homozygous the parent must share the child's allele; opposite
 * homozygotes (AA against BB) cannot come from a true parent, save for genotyping errors.
 */
final class HomozygoteComparison {

    final int bothHomozygousCount;
    final int oppositeHomozygousCount;

    private HomozygoteComparison(int bothHomozygousCount, int oppositeHomozygousCount) {
        this.bothHomozygousCount = bothHomozygousCount;
        this.oppositeHomozygousCount = oppositeHomozygousCount;
    }

    static HomozygoteComparison compare(List<Integer> chromosomes, CallMask mask,
                                        SamplePlotData.GenomeValues child, DoubleFunction<ProbeGt> childGenotype,
                                        SamplePlotData.GenomeValues parent, DoubleFunction<ProbeGt> parentGenotype) {
        int both = 0;
        int opposite = 0;
        // A missing child or parent gives zero counts and a rate of 0.
        if (child != null && parent != null) {
            for (int chrom : chromosomes) {
                // A fresh cursor per chromosome, fed the child's probes in ascending index order.
                final ProbeCursor parentProbes = new ProbeCursor(parent, chrom);
                for (int i = 0; i < child.getSize(chrom); i++) {
                    final int start = child.getStart(chrom, i);
                    final int end = child.getEnd(chrom, i);
                    final int j = parentProbes.indexOf(start, end);
                    // Probes the parent lacks (negative index) or that touch a masked call are not
                    // counted at all.
                    if (j < 0 || mask.overlaps(chrom, start, end)) {
                        continue;
                    }
                    final ProbeGt childGt = childGenotype.apply(child.getValue(chrom, i));
                    final ProbeGt parentGt = parentGenotype.apply(parent.getValue(chrom, j));
                    // A genotype function may return null, which leaves the probe out of both
                    // counts.
                    if (childGt != null && parentGt != null && childGt.isHomozygous() && parentGt.isHomozygous()) {
                        both++;
                        if (childGt != parentGt) {
                            opposite++;
                        }
                    }
                }
            }
        }
        return new HomozygoteComparison(both, opposite);
    }

    double oppositeRate() {
        // Zero homozygous pairs give 0 rather than a division by zero; for example 3 opposite of
        // 200 gives 0.015.
        return bothHomozygousCount == 0 ? 0 : (double) oppositeHomozygousCount / bothHomozygousCount;
    }
}
