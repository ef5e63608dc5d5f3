/*
 * Holds static copy-number helpers; the one method here filters probe values by midpoint and
 * returns their median.
 */
package bd.nexus.operations;

import java.util.Arrays;

/**
 * Copy-number arithmetic on the probes of a call.
 */
public final class CnFractionUtil {

    private CnFractionUtil() {
    }

    /**
     * The median of the values whose probe midpoint lies in start..end (both included); NaN
     * values are skipped, and NaN is returned when no probe is left.
     */
    public static double medianOfValues(int[] mids, double[] vals, double start, double end) {
        // Sized for the case where every probe lies in the range, so no resizing is needed; only
        // the first n slots are filled and sorted.
        double[] inside = new double[mids.length];
        int n = 0;
        for (int i = 0; i < mids.length; i++) {
            if (start <= mids[i] && mids[i] <= end && !Double.isNaN(vals[i])) {
                inside[n++] = vals[i];
            }
        }
        if (n == 0) {
            return Double.NaN;
        }
        Arrays.sort(inside, 0, n);
        // Example: in-range values 3, NaN, 1 and 2 leave 1, 2, 3, with median 2; a further 4 makes
        // the median the mean of 2 and 3, which is 2.5.
        return n % 2 == 1 ? inside[n / 2] : (inside[n / 2 - 1] + inside[n / 2]) / 2;
    }
}
