/*
 * Builds, once per sample, a noise estimate and sorted per-chromosome bin midpoints, then scores
 * each call from them. createInstance reads every probe, collecting midpoints and the steps
 * between neighbouring values, and derives sigma from the steps. calculateConfidenceScore counts
 * the call's bins by binary search and turns the call's median into a z score with the standard
 * error of a median. It then returns the normal upper tail in the gain or loss direction.
 * Instances never change after creation.
 */
package bd.nexus.operations.bam;

import bd.dbentities.io.ivg.IvgDataStream;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.data.CallConstants;

import scala.Option;

/**
 * Scores the copy-number calls of a sample whose probes are BAM read-depth bins: the probability
 * that bins of normal copy number give a median log2 ratio at least as far in the call's direction
 * as the call's bins do. The bin noise comes from the sample's own probes.
 */
public final class BamConfidenceScoreCalculator {

    /** The standard error of a median of n normal values is this times sigma / sqrt(n). */
    private static final double MEDIAN_STANDARD_ERROR = Math.sqrt(Math.PI / 2);
    /** Turns the median absolute deviation of normal values into their standard deviation. */
    private static final double MAD_TO_SIGMA = 1.4826;

    /**
     * Bin midpoints per chromosome index, sorted ascending so countBins can binary-search them.
     */
    private final int[][] midpointsByChrom;
    private final double sigma;

    private BamConfidenceScoreCalculator(int[][] midpointsByChrom, double sigma) {
        this.midpointsByChrom = midpointsByChrom;
        this.sigma = sigma;
    }

    /** Empty when the sample has no probes, or too few to tell their noise. */
    public static Optional<BamConfidenceScoreCalculator> createInstance(OrganismInfo organism, Sample sample) {
        Option<IvgDataStream> stream = sample.dnaData().allProbesStream(DNASampleData.PROBES());
        if (stream.isEmpty()) {
            return Optional.empty();
        }
        int nChroms = organism.chromosomes().length;
        List<List<Integer>> midpoints = new ArrayList<>();
        for (int c = 0; c < nChroms; c++) {
            midpoints.add(new ArrayList<>());
        }
        List<Double> steps = new ArrayList<>();
        try (IvgDataStream probes = stream.get()) {
            int lastChrom = -1;
            double lastValue = Double.NaN;
            for (IvgDataStream.Probe probe = probes.read(); probe != null; probe = probes.read()) {
                int chrom = organism.getChromosomeIndex(probe.chromosome);
                double value = probe.value.getValue();
                // Probes on chromosomes the organism does not know, or with NaN values, add
                // neither a midpoint nor a step. They also leave lastChrom and lastValue alone, so
                // the next kept probe is compared with the last kept one.
                if (chrom < 0 || Double.isNaN(value)) {
                    continue;
                }
                midpoints.get(chrom).add((probe.start + probe.end) / 2);
                // Steps are taken between consecutive probes of the stream on the same chromosome,
                // so they follow the stream's own order; the midpoints are sorted separately
                // later.
                if (chrom == lastChrom && !Double.isNaN(lastValue)) {
                    steps.add(value - lastValue);
                }
                lastChrom = chrom;
                lastValue = value;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Neighbouring bins differ by noise only, apart from the few steps at breakpoints, so the
        // spread of the steps (of variance 2 sigma^2) measures the noise robustly.
        double sigma = MAD_TO_SIGMA * medianAbsoluteDeviation(steps) / Math.sqrt(2);
        // Also rejects NaN, which medianAbsoluteDeviation gives when there is no step, since NaN >
        // 0 is false. Example: a step MAD of 0.1 gives sigma = 1.4826 * 0.1 / 1.4142, about 0.105.
        if (!(sigma > 0)) {
            return Optional.empty();
        }
        int[][] midpointsByChrom = new int[nChroms][];
        for (int c = 0; c < nChroms; c++) {
            midpointsByChrom[c] = midpoints.get(c).stream().mapToInt(Integer::intValue).sorted().toArray();
        }
        return Optional.of(new BamConfidenceScoreCalculator(midpointsByChrom, sigma));
    }

    /**
     * @param median the median log2 ratio of the bins in start..end
     * @return the one-sided probability of such a median without a copy-number change; NaN when
     * no bin lies in the call
     */
    public double calculateConfidenceScore(int callValue, int chromosome, double start, double end, double median) {
        int n = countBins(midpointsByChrom[chromosome], start, end);
        if (n == 0 || Double.isNaN(median)) {
            return Double.NaN;
        }
        // Example: median 0.1, sigma 0.2 and 25 bins give a standard error of 1.2533 * 0.2 / 5,
        // about 0.0501, so z is about 2.0 and a gain scores about 0.023. For a loss, z is negated,
        // so only a negative median gives a small score.
        double z = median / (MEDIAN_STANDARD_ERROR * sigma / Math.sqrt(n));
        return upperTail(CallConstants.treatAsGain(callValue) ? z : -z);
    }

    private static int countBins(int[] midpoints, double start, double end) {
        int from = firstAtLeast(midpoints, start);
        // Searching for the first midpoint above end makes end inclusive: midpoints 100, 200, 300
        // with start 150 and end 300 give from 1, to 3 and two bins.
        int to = firstAtLeast(midpoints, Math.nextUp(end));
        return to - from;
    }

    private static int firstAtLeast(int[] sorted, double value) {
        int low = 0;
        int high = sorted.length;
        while (low < high) {
            // The unsigned shift keeps the midpoint correct even when low + high overflows int.
            int mid = (low + high) >>> 1;
            if (sorted[mid] < value) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    private static double medianAbsoluteDeviation(List<Double> values) {
        if (values.isEmpty()) {
            return Double.NaN;
        }
        double[] sorted = values.stream().mapToDouble(Double::doubleValue).sorted().toArray();
        double median = median(sorted);
        double[] deviations = Arrays.stream(sorted).map(v -> Math.abs(v - median)).sorted().toArray();
        return median(deviations);
    }

    private static double median(double[] sorted) {
        int n = sorted.length;
        // Needs a sorted, non-empty array; callers sort first, and medianAbsoluteDeviation returns
        // early on an empty list.
        return n % 2 == 1 ? sorted[n / 2] : (sorted[n / 2 - 1] + sorted[n / 2]) / 2;
    }

    /** P(Z >= z) for a standard normal Z, with small relative error far into the tail. */
    private static double upperTail(double z) {
        return 0.5 * erfc(z / Math.sqrt(2));
    }

    /** Chebyshev fit of the complementary error function, fractional error below 1.2e-7. */
    private static double erfc(double x) {
        double t = 1 / (1 + 0.5 * Math.abs(x));
        double r = t * Math.exp(-x * x - 1.26551223 + t * (1.00002368 + t * (0.37409196 + t * (0.09678418
                + t * (-0.18628806 + t * (0.27886807 + t * (-1.13520398 + t * (1.48851587
                + t * (-0.82215223 + t * 0.17087277)))))))));
        // The fit is computed for non-negative x; negative x uses erfc(-x) = 2 - erfc(x).
        return x >= 0 ? r : 2 - r;
    }
}
