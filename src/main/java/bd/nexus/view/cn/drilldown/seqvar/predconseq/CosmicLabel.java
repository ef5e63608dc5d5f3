/*
 * Immutable holder of counts over a variant's COSMIC records; its constructor is package-private,
 * so only code in this package can build one.
 */
package bd.nexus.view.cn.drilldown.seqvar.predconseq;

/**
 * Summary of the COSMIC records of a sequence variant. The maxima are -1 when no record gave them.
 */
public class CosmicLabel {

    public final int nRecords;
    public final long maxSampleCount;
    public final long maxStudies;
    public final boolean isAlleleSpecific;

    CosmicLabel(int nRecords, long maxSampleCount, long maxStudies, boolean isAlleleSpecific) {
        this.nRecords = nRecords;
        this.maxSampleCount = maxSampleCount;
        this.maxStudies = maxStudies;
        this.isAlleleSpecific = isAlleleSpecific;
    }
}
