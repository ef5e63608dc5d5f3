/*
 * Numeric helpers: a binary search that reads an int buffer by absolute index, and a median that
 * ignores non-finite doubles.
 */
package legacy.bd.util;

import java.nio.IntBuffer;
import java.util.Arrays;

public class Array {

    /**
     * Searches the ascending values from index 0 to the limit. Returns the index of key, or
     * (-(insertion point) - 1) when it is absent, as {@link Arrays#binarySearch(int[], int)}.
     */
    public static int binarySearch(IntBuffer values, int key) {
        int low = 0;
        int high = values.limit() - 1;
        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even when low + high overflows int.
            int mid = (low + high) >>> 1;
            // The absolute get neither uses nor moves the buffer's position, so the search always
            // covers 0 to limit - 1.
            int v = values.get(mid);
            if (v < key) {
                low = mid + 1;
            } else if (v > key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        // Example: searching [2, 5, 9] for 6 ends with low = 2 and returns -3.
        return -(low + 1);
    }

    /**
     * Median of the finite values (NaN and infinities are left out); NaN when there are none.
     */
    public static double finiteMedian(double[] values) {
        double[] finite = Arrays.stream(values).filter(Double::isFinite).sorted().toArray();
        int n = finite.length;
        if (n == 0) {
            return Double.NaN;
        }
        // An odd count takes the middle element and an even count averages the two middle ones,
        // e.g. [1, NaN, 4, 2] keeps [1, 2, 4] and gives 2, while [1, 2, 3, 4] gives 2.5.
        return n % 2 == 1 ? finite[n / 2] : (finite[n / 2 - 1] + finite[n / 2]) / 2;
    }
}
