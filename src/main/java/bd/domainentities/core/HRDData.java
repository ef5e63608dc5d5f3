package bd.domainentities.core;

/**
 * The homologous recombination deficiency results of a sample (data/hrd.json): the genomic LOH
 * percentage and the LOH, TAI and LST scores. A score the sample has none of is NaN.
 */
public class HRDData {

    private Double percentGLOH;
    private ScarData loh;
    private ScarData tai;
    private ScarData lst;

    public double percentGLOH() {
        return percentGLOH == null ? Double.NaN : percentGLOH;
    }

    public ScarData lohData() {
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

        public double score() {
            return score == null ? Double.NaN : score;
        }
    }
}
