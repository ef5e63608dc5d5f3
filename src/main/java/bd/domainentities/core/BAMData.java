/*
 * Read-only record of a sample's BAM file. The static methods give the keys under which
 * processingStats holds its figures, and the accessors expose the location as an Option and the
 * stats as a Scala map.
 */
package bd.domainentities.core;

import java.util.HashMap;
import java.util.Map;

import scala.Option;
import scala.collection.JavaConversions;

/**
 * The sequencing (BAM) file of a sample as the server keeps it (data/bam.json): where the file
 * is, whether its read depth was computed, and the statistics of its processing by name.
 */
public class BAMData {

    private String fileDbURI;
    private boolean readDepth;
    /**
     * Starts empty, so a record made with new BAMData() has no stats rather than a null map.
     */
    private Map<String, String> processingStats = new HashMap<>();

    public static String TOTAL_READS() {
        return "total_reads";
    }

    public static String USABLE_READS() {
        return "usable_reads";
    }

    public static String INVALID_READS() {
        return "invalid_reads";
    }

    public static String QC_MAPQ_LT_30() {
        return "qc_mapq_lt_30";
    }

    public static String QC_MAPQ_TOTAL() {
        return "qc_mapq_total";
    }

    public static String QC_BASEQ_LT_30() {
        return "qc_baseq_lt_30";
    }

    public static String QC_BASEQ_TOTAL() {
        return "qc_baseq_total";
    }

    public Option<String> fileDbURI() {
        // None when no location is recorded.
        return Option.apply(fileDbURI);
    }

    public boolean hasBAMReadDepth() {
        return readDepth;
    }

    public scala.collection.Map<String, String> processingStats() {
        return JavaConversions.mapAsScalaMap(processingStats);
    }
}
