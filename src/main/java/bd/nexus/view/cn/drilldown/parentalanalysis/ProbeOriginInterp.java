/*
 * Sorts a maternal-to-paternal probability ratio into five bands, from full maternal to full
 * paternal evidence, with NONE for a ratio of exactly 1. The order of the checks decides which
 * band a boundary value falls into.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

/**
 * What one informative probe says about the origin of the event's alleles, from the ratio of its
 * maternal to its paternal probability.
 */
enum ProbeOriginInterp {
    MOM_FULL,
    MOM_PART,
    DAD_PART,
    DAD_FULL,
    NONE;

    /** A ratio at least this far from 1 counts as full evidence. */
    static final double FULL_RATIO = 10.0;

    /**
     * Example: 25 gives MOM_FULL, 3 MOM_PART, 0.5 DAD_PART, 0.01 DAD_FULL; 1 and NaN give NONE.
     */
    static ProbeOriginInterp interpret(double matVsPatProb) {
        // A ratio of exactly 10 counts as full maternal evidence.
        if (matVsPatProb >= FULL_RATIO) {
            return MOM_FULL;
        } else if (matVsPatProb > 1) {
            return MOM_PART;
        } else if (matVsPatProb <= 1 / FULL_RATIO) {
            return DAD_FULL;
        } else if (matVsPatProb < 1) {
            return DAD_PART;
        } else {
            return NONE;
        }
    }
}
