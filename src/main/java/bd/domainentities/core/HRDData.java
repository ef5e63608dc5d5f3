/*
 * Holds HRD results as nullable fields filled from outside this class. The accessors turn a
 * missing number into NaN and a missing scar set into an empty ScarData, so callers never receive
 * null for a score or a set.
 */
package bd.domainentities.core;

import java.util.List;

/**
 * The homologous recombination deficiency results of a sample (data/hrd.json): the genomic LOH
 * percentage and the LOH, TAI and LST scores, with the LOH and TAI regions and the LST breakpoints
 * that make them. A score the sample has none of is NaN.
 */
public class HRDData {

    /**
     * A boxed Double lets a value absent from the data stay null, which percentGLOH() then reports
     * as NaN.
     */
    private Double percentGLOH;
    private ScarData loh;
    private ScarData tai;
    private ScarData lst;

    public double percentGLOH() {
        return percentGLOH == null ? Double.NaN : percentGLOH;
    }

    public ScarData lohData() {
        // When loh is missing, every call builds a new empty ScarData, whose score reads NaN and
        // whose calls and breakpoints are null.
        return loh == null ? new ScarData() : loh;
    }

    public ScarData taiData() {
        return tai == null ? new ScarData() : tai;
    }

    public ScarData lstData() {
        return lst == null ? new ScarData() : lst;
    }

    public static class ScarData {

        private Double score;
        private List<List<String>> calls;
        private List<List<String>> breakpoints;

        public double score() {
            return score == null ? Double.NaN : score;
        }

        /** The regions counted, each chromosome, start and end; null when the data has none. */
        public List<List<String>> calls() {
            return calls;
        }

        /** The breakpoints counted, each chromosome and position; null when the data has none. */
        public List<List<String>> breakpoints() {
            return breakpoints;
        }
    }
}
