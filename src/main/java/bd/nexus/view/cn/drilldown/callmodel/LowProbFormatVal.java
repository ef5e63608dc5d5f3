/*
 * Wraps a probability so that it sorts numerically while toString gives its display text. equals
 * and hashCode follow Double.compare, so they agree with compareTo: NaN equals NaN, and 0.0
 * differs from −0.0.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import java.util.Locale;

/**
 * A probability shown so that very small values stay readable: values below 0.001 in scientific
 * notation (1.23E-05), others with four decimals (0.0123).
 */
public class LowProbFormatVal implements Comparable<LowProbFormatVal> {
    private static final double SCIENTIFIC_BELOW = 0.001;

    private final double value;

    public LowProbFormatVal(double value) {
        this.value = value;
    }

    @Override
    public int compareTo(LowProbFormatVal o) {
        return Double.compare(value, o.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LowProbFormatVal && Double.compare(value, ((LowProbFormatVal) o).value) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public String toString() {
        if (Double.isNaN(value)) {
            // A missing value, held as NaN, shows as an empty cell.
            return "";
        }
        // Zero is excluded so that it shows as 0.0000, and negative values are tested by
        // magnitude. For example, 0.0005 gives 5.00E-04 while 0.001 gives 0.0010. Locale.ROOT
        // keeps the decimal point whatever the user's locale.
        if (value != 0.0 && Math.abs(value) < SCIENTIFIC_BELOW) {
            return String.format(Locale.ROOT, "%.2E", value);
        }
        return String.format(Locale.ROOT, "%.4f", value);
    }
}
