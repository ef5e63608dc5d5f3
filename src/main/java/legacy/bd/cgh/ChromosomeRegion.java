/*
 * Holds one chromosome stretch as an organism, a chromosome index into it and double start and end
 * positions, and converts it to and from text. create checks the ends against the chromosome's
 * minStart..maxEnd and createWithinChromosome clips them, while the constructor and deserialize
 * take positions unchecked. serialize writes plain numbers that deserialize reads back, whereas
 * the display string rounds and groups digits. Ordering, equality and hashing use only the
 * chromosome index and the two ends, never the organism.
 */
package legacy.bd.cgh;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.DataCheckException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A stretch of one chromosome. Start and end are positions counted from 1, both ends included, so
 * 100..199 covers 100 bases.
 */
public class ChromosomeRegion implements Comparable<ChromosomeRegion> {

    /**
     * DecimalFormat is not thread-safe, so formatPosition locks on this shared instance. US
     * symbols give a comma as the grouping separator whatever the default locale.
     */
    private static final DecimalFormat DISPLAY_FORMAT = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.US));

    private final OrganismInfo organism;
    private final int chromosome;
    private final double start;
    private final double end;

    public ChromosomeRegion(OrganismInfo organism, int chromosome, double start, double end) {
        this.organism = organism;
        this.chromosome = chromosome;
        this.start = start;
        this.end = end;
    }

    /**
     * Fails for an unknown chromosome name, a start after the end, or ends outside the chromosome.
     */
    public static ChromosomeRegion create(OrganismInfo organism, String chromName, double start, double end) throws DataCheckException {
        int chromosome = organism.getChromosomeIndex(chromName);
        if (chromosome < 0) {
            throw new DataCheckException("Unknown chromosome: " + chromName);
        }
        ChromosomeInfo info = getInfo(organism, chromosome);
        // With a chromosome of size 1000, 1..1000 passes, but 0..10, 900..1001 and 20..10 all
        // fail.
        if (start > end || start < info.minStart || end > info.maxEnd) {
            throw new DataCheckException("Region " + chromName + ":" + formatPosition(start) + "-" + formatPosition(end)
                    + " is outside " + chromName + " (" + info.minStart + "-" + info.maxEnd + ")");
        }
        return new ChromosomeRegion(organism, chromosome, start, end);
    }

    /**
     * Both ends are moved into the chromosome, and swapped if start comes after end.
     */
    public static ChromosomeRegion createWithinChromosome(OrganismInfo organism, int chromosome, double start, double end) {
        ChromosomeInfo info = getInfo(organism, chromosome);
        // Order is fixed first, then each end is clamped to minStart..maxEnd. Example with size
        // 1000: start 500, end -20 gives 1..500; 1200..1500 gives 1000..1000, a one-base region at
        // the last position.
        double clippedStart = Math.min(Math.max(Math.min(start, end), info.minStart), info.maxEnd);
        double clippedEnd = Math.max(Math.min(Math.max(start, end), info.maxEnd), info.minStart);
        return new ChromosomeRegion(organism, chromosome, clippedStart, clippedEnd);
    }

    public static ChromosomeInfo getInfo(OrganismInfo organism, int chromosome) {
        return organism.getChromosome(chromosome);
    }

    /**
     * Reads the text written by {@link #serialize()}, such as "chr1:1000-2000". Thousands
     * separators are accepted.
     */
    public static ChromosomeRegion deserialize(OrganismInfo organism, String text) {
        String trimmed = text.trim();
        // The last colon splits the name from the positions, so a name containing colons still
        // parses; the first dash after it splits start from end.
        int colon = trimmed.lastIndexOf(':');
        int dash = trimmed.indexOf('-', colon + 1);
        // A colon at index 0 means an empty chromosome name. A number that fails to parse throws
        // NumberFormatException, itself an IllegalArgumentException.
        if (colon <= 0 || dash < 0) {
            throw new IllegalArgumentException("Not a chromosome region: " + text);
        }
        String chromName = trimmed.substring(0, colon);
        int chromosome = organism.getChromosomeIndex(chromName);
        if (chromosome < 0) {
            throw new IllegalArgumentException("Unknown chromosome in region: " + text);
        }
        double start = Double.parseDouble(trimmed.substring(colon + 1, dash).replace(",", "").trim());
        double end = Double.parseDouble(trimmed.substring(dash + 1).replace(",", "").trim());
        // Unlike create, no range or order check is made.
        return new ChromosomeRegion(organism, chromosome, start, end);
    }

    public String serialize() {
        return chromName() + ":" + plainPosition(start) + "-" + plainPosition(end);
    }

    public OrganismInfo getOrganism() {
        return organism;
    }

    public int chromosome() {
        return chromosome;
    }

    public String chromName() {
        return chromName(organism);
    }

    /**
     * Resolves this region's chromosome index in the given organism, which need not be the
     * region's own.
     */
    public String chromName(OrganismInfo organism) {
        return getInfo(organism, chromosome).name;
    }

    public ChromosomeInfo getChromInfo() {
        return getInfo(organism, chromosome);
    }

    public double start() {
        return start;
    }

    public double end() {
        return end;
    }

    public double midpoint() {
        return (start + end) / 2;
    }

    public double width() {
        return end - start;
    }

    /**
     * For 100..199, width gives 99 while inclusiveLength rounds that and adds one, giving 100;
     * 100..199.6 gives 101.
     */
    public long inclusiveLength() {
        return Math.round(end - start) + 1;
    }

    /**
     * Both ends count, so 100..200 and 200..300 overlap at position 200. Regions on different
     * chromosome indices never overlap.
     */
    public boolean overlaps(ChromosomeRegion other) {
        return chromosome == other.chromosome && start <= other.end && other.start <= end;
    }

    /**
     * Coinciding ends still count as contained, so every region contains itself.
     */
    public boolean contains(ChromosomeRegion other) {
        return chromosome == other.chromosome && start <= other.start && other.end <= end;
    }

    public boolean containsPoint(int chromosome, double position) {
        return this.chromosome == chromosome && start <= position && position <= end;
    }

    /**
     * True on chromosome X or Y when the region touches no pseudo-autosomal region.
     */
    public boolean isWithinNonParChrXY() {
        ChromosomeInfo info = getChromInfo();
        // The PAR lookup runs only for X or Y; on any other chromosome the result is false.
        return (info.isX() || info.isY()) && !organism.getPARRegionData().isPARRegion(chromName(), start, end);
    }

    /**
     * The region as shown to the user and typed back in the location field, e.g. "chr1:1,000-2,000".
     */
    public String getUnMaskedDisplayString() {
        return chromName() + ":" + formatPosition(start) + "-" + formatPosition(end);
    }

    @Override
    public String toString() {
        return getUnMaskedDisplayString();
    }

    @Override
    public int compareTo(ChromosomeRegion other) {
        // Compares chromosome index, then start, then end, so two regions comparing 0 are also
        // equal.
        int c = Integer.compare(chromosome, other.chromosome);
        if (c == 0) {
            c = Double.compare(start, other.start);
        }
        if (c == 0) {
            c = Double.compare(end, other.end);
        }
        return c;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChromosomeRegion)) {
            return false;
        }
        ChromosomeRegion that = (ChromosomeRegion) o;
        // Double.compare rather than == makes NaN equal to itself and keeps equals consistent with
        // Double.hashCode in hashCode.
        return chromosome == that.chromosome && Double.compare(start, that.start) == 0 && Double.compare(end, that.end) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * chromosome + Double.hashCode(start)) + Double.hashCode(end);
    }

    private static String formatPosition(double position) {
        synchronized (DISPLAY_FORMAT) {
            // Rounds to a whole base before grouping: 1000.6 shows as 1,001.
            return DISPLAY_FORMAT.format(Math.round(position));
        }
    }

    private static String plainPosition(double position) {
        // Whole values drop the fraction, so 1000.0 writes as 1000, while 1000.5 stays 1000.5.
        // This keeps the text readable by deserialize.
        return position == Math.rint(position) ? Long.toString((long) position) : Double.toString(position);
    }
}
