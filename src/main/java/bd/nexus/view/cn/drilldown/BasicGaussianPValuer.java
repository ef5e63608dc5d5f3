/*
 * Scores each non-zero copy-number call by how unlikely its mean probe value is under zero-centred
 * Gaussian noise. One spread is estimated from all probe values of the genome. Each call then
 * averages the finite probes whose midpoints fall in its region, turns the mean into a z-score and
 * maps that to a two-sided tail probability with erfc.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.SamplePlotData.GenomeValues;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.util.Array;

/**
 * The two-sided p-value of each copy-number call: how likely a mean of that many probe values
 * this far from zero is when the probes are Gaussian noise around zero, with the genome's robust
 * spread (median absolute deviation).
 */
public class BasicGaussianPValuer {

    /** One value per call with a non-zero value, in the genome's chromosome order. */
    public double[] callPValues(ValuedGenome<Integer> calls, GenomeValues probeValues) {
        // The spread is computed once for the whole genome and shared by every call.
        double sigma = robustSigma(probeValues);
        List<Double> result = new ArrayList<>();
        for (String chr : calls.orderedChromosomes()) {
            ValuedRegionList<Integer> chrCalls = calls.get(chr);
            for (int i = 0; i < chrCalls.size(); i++) {
                ValuedRegion<Integer> call = chrCalls.get(i);
                if (call.getValue() != 0) {
                    result.add(pValue(call.getRegion(), probeValues, sigma));
                }
            }
        }
        return result.stream().mapToDouble(Double::doubleValue).toArray();
    }

    private static double pValue(ChromosomeRegion region, GenomeValues values, double sigma) {
        int chr = region.chromosome();
        double sum = 0;
        int n = 0;
        for (int i = 0; i < values.getSize(chr); i++) {
            int mid = values.getMid(chr, i);
            float value = values.getValue(chr, i);
            // The region bounds are inclusive, and non-finite probe values are left out of both
            // the sum and the count.
            if (mid >= region.start() && mid <= region.end() && Float.isFinite(value)) {
                sum += value;
                n++;
            }
        }
        // The result is NaN when no probe falls in the call, or when sigma is zero or NaN; the
        // negated comparison also catches NaN.
        if (n == 0 || !(sigma > 0)) {
            return Double.NaN;
        }
        // For example, a mean of 0.3 over n = 16 with sigma 0.6 gives z = 0.3·4/0.6 = 2, and
        // erfc(2/√2) ≈ 0.0455.
        double z = Math.abs(sum / n) * Math.sqrt(n) / sigma;
        return erfc(z / Math.sqrt(2));
    }

    private static double robustSigma(GenomeValues values) {
        List<Double> all = new ArrayList<>();
        for (int chr = 0; chr < values.values().length; chr++) {
            for (int i = 0; i < values.getSize(chr); i++) {
                all.add((double) values.getValue(chr, i));
            }
        }
        double[] probes = all.stream().mapToDouble(Double::doubleValue).toArray();
        double median = Array.finiteMedian(probes);
        double[] deviations = new double[probes.length];
        for (int i = 0; i < probes.length; i++) {
            deviations[i] = Math.abs(probes[i] - median);
        }
        // Multiplying the median absolute deviation by 1.4826 gives a standard-deviation estimate
        // for Gaussian data.
        return 1.4826 * Array.finiteMedian(deviations);
    }

    /** Complementary error function (Numerical Recipes' Chebyshev fit, relative error below 1.2e-7). */
    private static double erfc(double x) {
        double t = 1 / (1 + 0.5 * Math.abs(x));
        double y = t * Math.exp(-x * x - 1.26551223 + t * (1.00002368 + t * (0.37409196 + t * (0.09678418
                + t * (-0.18628806 + t * (0.27886807 + t * (-1.13520398 + t * (1.48851587
                + t * (-0.82215223 + t * 0.17087277)))))))));
        // For negative x, erfc(−x) = 2 − erfc(x) is applied. pValue always passes a non-negative
        // value.
        return x >= 0 ? y : 2 - y;
    }
}
