/*
 * Turns per-sample call genomes into five frequency genomes, one for each call kind, by running
 * the same sweep on every chromosome with a different predicate. The constructor splits the
 * samples into a copy-number list and a zygosity list, builds each profile in turn, and reports
 * progress after each one. For each chromosome, addChromosomeFrequencies turns every matching call
 * into a start boundary and an end boundary, sorts them, and walks them while tracking per-sample
 * coverage. It emits a region whenever the covered fraction changes, and the builder sorts the
 * result before it is wrapped as a ValuedGenome.
 */
package legacy.bd.nexus.model;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.ProgressDone;
import legacy.bd.nexus.data.CallConstants;
import legacy.bd.nexus.data.SampleData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

/**
 * The calls of a group of samples summed into frequency profiles: for each stretch of the genome,
 * the fraction of the samples (0 to 1) that have a call of a kind there. Stretches no sample has a
 * call on are left out.
 */
public class ProfileAggregate {

    /** The allelic (SNP) call value of AOH, see SNPSegConstants. */
    private static final int AOH_CALL = 1;

    /** Number of samples aggregated. */
    public final int count;
    /** Amplifications. */
    public final ValuedGenome<Double> up;
    /** Gains. */
    public final ValuedGenome<Double> lowUp;
    /** Losses. */
    public final ValuedGenome<Double> lowDown;
    /** Homozygous losses. */
    public final ValuedGenome<Double> down;
    /** Homozygous (AOH) zygosity calls. */
    public final ValuedGenome<Double> homozygous;

    public ProfileAggregate(OrganismInfo organism, List<SampleData> samples, ProgressDone progress) {
        this.count = samples.size();
        // Index k of both lists is the same sample, which the sweep relies on when it counts by
        // sample number.
        List<ValuedGenome<Integer>> cn = new ArrayList<>(count);
        List<ValuedGenome<Integer>> zygosity = new ArrayList<>(count);
        for (SampleData sample : samples) {
            cn.add(sample.cn);
            zygosity.add(sample.zygosity);
        }
        progress.setText("Aggregating " + count + " samples");
        // The tests use >= and <= so that values beyond 2 or below -2 still count as amplification
        // or homozygous loss.
        up = frequencies(organism, cn, v -> v >= CallConstants.AMPLIFICATION);
        // Progress advances by a fifth for each profile built.
        progress.setProgress(0.2);
        lowUp = frequencies(organism, cn, v -> v == CallConstants.GAIN);
        progress.setProgress(0.4);
        lowDown = frequencies(organism, cn, v -> v == CallConstants.LOSS);
        progress.setProgress(0.6);
        down = frequencies(organism, cn, v -> v <= CallConstants.HOMOZYGOUS_LOSS);
        progress.setProgress(0.8);
        homozygous = frequencies(organism, zygosity, v -> v == AOH_CALL);
        progress.setProgress(1.0);
    }

    private ValuedGenome<Double> frequencies(OrganismInfo organism, List<ValuedGenome<Integer>> genomes, IntPredicate kind) {
        ValuedRegionListBuilder<Double> builder = ValuedRegionLists.create(organism);
        for (int chrom = 0; chrom < organism.chromosomes().length; chrom++) {
            addChromosomeFrequencies(builder, organism, chrom, genomes, kind);
        }
        return new ValuedGenome<>(organism, builder.extract());
    }

    /**
     * Sweeps the call boundaries of the chromosome, keeping per sample how many of its matching
     * calls cover the current position.
     */
    private void addChromosomeFrequencies(ValuedRegionListBuilder<Double> builder, OrganismInfo organism, int chrom,
                                          List<ValuedGenome<Integer>> genomes, IntPredicate kind) {
        List<double[]> boundaries = new ArrayList<>();
        for (int sample = 0; sample < genomes.size(); sample++) {
            for (ValuedRegion<Integer> call : genomes.get(sample).get(chrom)) {
                if (kind.test(call.getValue())) {
                    // Each boundary is {position, sample, +1 or -1}; the end boundary sits one
                    // past the call's end, so the call covers start..end inclusive.
                    boundaries.add(new double[]{call.start(), sample, 1});
                    boundaries.add(new double[]{call.end() + 1, sample, -1});
                }
            }
        }
        // Boundaries are ordered only by position; the inner loop applies every boundary at one
        // position together, so the order among them does not change the result.
        boundaries.sort((a, b) -> Double.compare(a[0], b[0]));

        // depth counts how many of a sample's matching calls cover the position, so overlapping
        // calls of one sample count it once; covered is the number of samples whose depth is above
        // zero.
        int[] depth = new int[genomes.size()];
        int covered = 0;
        double segmentStart = 0;
        double segmentValue = 0;
        int i = 0;
        while (i < boundaries.size()) {
            double position = boundaries.get(i)[0];
            double before = covered / (double) count;
            for (; i < boundaries.size() && boundaries.get(i)[0] == position; i++) {
                int sample = (int) boundaries.get(i)[1];
                int wasCovered = depth[sample] > 0 ? 1 : 0;
                depth[sample] += (int) boundaries.get(i)[2];
                // covered changes only when a sample's depth goes from zero to above zero, or
                // back.
                covered += (depth[sample] > 0 ? 1 : 0) - wasCovered;
            }
            double after = covered / (double) count;
            // Example with 4 samples, where sample 0 has a call on 100..199 and sample 1 on
            // 150..249. At 100 the fraction goes from 0 to 0.25 and a segment opens. At 150 it
            // becomes 0.5, so 100..149 at 0.25 is added. At 200 it falls to 0.25, adding 150..199
            // at 0.5. At 250 it falls to 0, adding 200..249 at 0.25.
            if (after != before) {
                // A stretch at fraction 0 is never added. Because every call contributes a -1
                // boundary, the fraction is back to 0 after the last position, so no segment is
                // left open. When one call ends where another starts, the fraction stays the same
                // and the segment runs on.
                if (before > 0) {
                    builder.add(ValuedRegions.create(new ChromosomeRegion(organism, chrom, segmentStart, position - 1), segmentValue));
                }
                segmentStart = position;
                segmentValue = after;
            }
        }
    }
}
