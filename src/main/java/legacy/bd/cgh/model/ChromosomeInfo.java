/*
 * Holds a chromosome's name, size, centromere midpoint and ordered bands. getBandName scans the
 * bands for the first whose end reaches a position, and getCytoband joins two such lookups to the
 * short name.
 */
package legacy.bd.cgh.model;

import java.util.Arrays;

/**
 * One chromosome of a build: its size, centromere and cytobands. Positions are 1-based and
 * inclusive.
 */
public class ChromosomeInfo {

    public final String name;
    public final int size;
    public final int minStart;
    public final int maxEnd;
    /**
     * In position order; empty when the build has no bands for the chromosome.
     */
    public final Band[] bands;
    private final double centromere;

    ChromosomeInfo(String name, int size, double centromere, Band[] bands) {
        this.name = name;
        this.size = size;
        // Positions run from 1 to size, so minStart is always 1 and maxEnd equals size.
        this.minStart = 1;
        this.maxEnd = size;
        this.centromere = centromere;
        this.bands = bands;
    }

    /**
     * The name without its "chr" prefix, as ISCN writes it: "chr7" gives "7".
     */
    public String shortName() {
        // The prefix test is case-sensitive, so Chr7 keeps its whole name.
        return name.startsWith("chr") ? name.substring(3) : name;
    }

    public boolean isX() {
        return shortName().equalsIgnoreCase("X");
    }

    public boolean isY() {
        return shortName().equalsIgnoreCase("Y");
    }

    public boolean isXorY() {
        return isX() || isY();
    }

    /**
     * True when the short arm is a stalk, as on human chromosomes 13, 14, 15, 21 and 22.
     */
    public boolean isAcrocentric() {
        // A linear scan: one stalk band anywhere is enough.
        for (Band band : bands) {
            if (band.type == Band.STALK) {
                return true;
            }
        }
        return false;
    }

    /**
     * The middle of the centromere, or NaN when the chromosome has none.
     */
    public double centromereLocation() {
        // NaN compares false with everything, so callers test Double.isNaN first.
        return centromere;
    }

    /**
     * The name of the band holding pos, such as "p36.33"; a position outside the chromosome gets
     * the nearest band, and a chromosome without bands gives "".
     */
    public String getBandName(double pos) {
        if (bands.length == 0) {
            return "";
        }
        // Relies on band order. With bands ending at 100 and 200, pos 150 gives the second, pos 0
        // the first, and pos 250 falls through to the last.
        for (Band band : bands) {
            if (pos <= band.end) {
                return band.name;
            }
        }
        return bands[bands.length - 1].name;
    }

    /**
     * The chromosome and the bands of start..end, as "7q11.2", or "7q11.2q21.1" when the ends lie
     * in different bands.
     */
    public String getCytoband(double start, double end) {
        String startBand = getBandName(start);
        String endBand = getBandName(end);
        // Without bands both lookups give "", and only the short name is returned, such as "7".
        return shortName() + startBand + (endBand.equals(startBand) ? "" : endBand);
    }

    public static class Band {
        public static final int GNEG = 0;
        public static final int GPOS25 = 1;
        public static final int GPOS50 = 2;
        public static final int GPOS75 = 3;
        public static final int GPOS100 = 4;
        public static final int ACEN = 5;
        public static final int GVAR = 6;
        public static final int STALK = 7;

        /**
         * The indices match the type constants above, GNEG 0 through STALK 7.
         */
        private static final String[] STAINS = {"gneg", "gpos25", "gpos50", "gpos75", "gpos100", "acen", "gvar", "stalk"};

        public final int start;
        public final int end;
        public final String name;
        public final int type;

        Band(int start, int end, String name, String stain) {
            this.start = start;
            this.end = end;
            this.name = name;
            // An unknown stain gives indexOf -1, which Math.max turns into GNEG.
            this.type = Math.max(0, Arrays.asList(STAINS).indexOf(stain));
        }
    }
}
