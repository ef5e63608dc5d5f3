/*
 * Holds one immutable snapshot of the structural-variant similarity settings, copied from a
 * SimilarCasesOptions when it is built. Three factory getters group the copied values into the
 * QueryClient parameter objects for deletion/duplication, insertion/inversion and the GD-padding
 * query, so callers can pass each group straight to the query layer. The sort key goes into none
 * of those groups and is reachable only through its own getter. Value-based equals and hashCode
 * make two snapshots with the same settings interchangeable, for example as map keys or when
 * checking whether the settings changed.
 */
package bd.nexus.view.cn.drilldown;

import bd.dbentities.query.QueryClient;

/**
 * Parameters used in finding similar SVs.
 */
public final class SvSimilarityParams {

    private final int delDupPadding;

    private final int insIvdPadding;

    private final double minDelDupSvlenRatio;

    private final double minInsIvdSvlenRatio;

    private final double delDupOverlapPercent;

    private final SimilarCasesOptions.SvRegionQueryMode regionQueryMode;

    private final int gdPadding;

    private final boolean matchDirections;

    private final SimilarCasesOptions.SortKey sortKey;


    /**
     * Reads every value once, so later changes to the options object do not reach this snapshot;
     * the options object must be non-null.
     */
    SvSimilarityParams(SimilarCasesOptions queryOptions) {
        this.delDupPadding = queryOptions.getSvDelDupPadding();
        this.insIvdPadding = queryOptions.getSvInsIvdPadding();
        this.minDelDupSvlenRatio = queryOptions.getDelDupSvlenMinRatio();
        this.minInsIvdSvlenRatio = queryOptions.getInsIvdSvlenMinRatio();
        this.delDupOverlapPercent = queryOptions.getSvDelDupOverlapPercent();
        this.regionQueryMode = queryOptions.getSvRegionQueryMode();
        this.gdPadding = queryOptions.getSvGdPadding();
        this.matchDirections = queryOptions.getSvMatchDirections();
        this.sortKey = queryOptions.getSvSortKey();
    }

    /**
     * Argument order is ratio, padding, overlap, mode, not field order, so keep it matched to the
     * SvDelDupParams constructor. The mode is passed as its enum constant name, so regionQueryMode
     * must be non-null here or name() throws.
     */
    public QueryClient.SvDelDupParams getDelDupParams() {
        return new QueryClient.SvDelDupParams(minDelDupSvlenRatio, delDupPadding, delDupOverlapPercent, regionQueryMode.name());
    }

    public QueryClient.SvInsIvdParams getInsIvdParams() {
        return new QueryClient.SvInsIvdParams(minInsIvdSvlenRatio, insIvdPadding);
    }

    /**
     * Direction matching and GD padding travel together; the delDup and insIvd values are not part
     * of this group.
     */
    public QueryClient.SvGdParams getGdParams() {
        return new QueryClient.SvGdParams(matchDirections, gdPadding);
    }
    public int getDelDupPadding() {
        return this.delDupPadding;
    }

    public int getInsIvdPadding() {
        return this.insIvdPadding;
    }

    public double getMinDelDupSvlenRatio() {
        return this.minDelDupSvlenRatio;
    }

    public double getMinInsIvdSvlenRatio() {
        return this.minInsIvdSvlenRatio;
    }

    public double getDelDupOverlapPercent() {
        return this.delDupOverlapPercent;
    }

    public SimilarCasesOptions.SvRegionQueryMode getRegionQueryMode() {
        return this.regionQueryMode;
    }

    public int getGdPadding() {
        return this.gdPadding;
    }

    public boolean isMatchDirections() {
        return this.matchDirections;
    }

    public SimilarCasesOptions.SortKey getSortKey() {
        return this.sortKey;
    }

    /**
     * Compares all nine fields, the same set hashCode mixes, so equal objects always hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof SvSimilarityParams)) return false;
        final SvSimilarityParams other = (SvSimilarityParams) o;
        if (this.getDelDupPadding() != other.getDelDupPadding()) return false;
        if (this.getInsIvdPadding() != other.getInsIvdPadding()) return false;
        // Double.compare is used instead of == so that NaN equals NaN and 0.0 differs from -0.0,
        // which matches the doubleToLongBits values hashed below.
        if (Double.compare(this.getMinDelDupSvlenRatio(), other.getMinDelDupSvlenRatio()) != 0)
            return false;
        if (Double.compare(this.getMinInsIvdSvlenRatio(), other.getMinInsIvdSvlenRatio()) != 0)
            return false;
        if (Double.compare(this.getDelDupOverlapPercent(), other.getDelDupOverlapPercent()) != 0)
            return false;
        if (this.getGdPadding() != other.getGdPadding()) return false;
        if (this.isMatchDirections() != other.isMatchDirections()) return false;
        final Object this$regionQueryMode = this.getRegionQueryMode();
        final Object other$regionQueryMode = other.getRegionQueryMode();
        if (this$regionQueryMode == null ? other$regionQueryMode != null : !this$regionQueryMode.equals(other$regionQueryMode))
            return false;
        final Object this$sortKey = this.getSortKey();
        final Object other$sortKey = other.getSortKey();
        if (this$sortKey == null ? other$sortKey != null : !this$sortKey.equals(other$sortKey))
            return false;
        return true;
    }

    /**
     * Each field folds into the running value as result * 59 + fieldHash, starting from 1; with
     * delDupPadding 10 and insIvdPadding 5 the first two steps give 1*59+10 = 69, then 69*59+5 =
     * 4076.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getDelDupPadding();
        result = result * PRIME + this.getInsIvdPadding();
        final long $minDelDupSvlenRatio = Double.doubleToLongBits(this.getMinDelDupSvlenRatio());
        // A double's 64 bits are reduced to an int by XORing the high 32 bits into the low 32 and
        // keeping the low half.
        result = result * PRIME + (int) ($minDelDupSvlenRatio >>> 32 ^ $minDelDupSvlenRatio);
        final long $minInsIvdSvlenRatio = Double.doubleToLongBits(this.getMinInsIvdSvlenRatio());
        result = result * PRIME + (int) ($minInsIvdSvlenRatio >>> 32 ^ $minInsIvdSvlenRatio);
        final long $delDupOverlapPercent = Double.doubleToLongBits(this.getDelDupOverlapPercent());
        result = result * PRIME + (int) ($delDupOverlapPercent >>> 32 ^ $delDupOverlapPercent);
        result = result * PRIME + this.getGdPadding();
        // True and false add different constants, so flipping matchDirections changes the hash.
        result = result * PRIME + (this.isMatchDirections() ? 79 : 97);
        final Object $regionQueryMode = this.getRegionQueryMode();
        // A null enum adds the fixed constant 43 instead of throwing.
        result = result * PRIME + ($regionQueryMode == null ? 43 : $regionQueryMode.hashCode());
        final Object $sortKey = this.getSortKey();
        result = result * PRIME + ($sortKey == null ? 43 : $sortKey.hashCode());
        return result;
    }

    /**
     * Lists every field in declaration order, for logging and debugging only.
     */
    @Override
    public String toString() {
        return "SvSimilarityParams(delDupPadding=" + this.getDelDupPadding() + ", insIvdPadding=" + this.getInsIvdPadding() + ", minDelDupSvlenRatio=" + this.getMinDelDupSvlenRatio() + ", minInsIvdSvlenRatio=" + this.getMinInsIvdSvlenRatio() + ", delDupOverlapPercent=" + this.getDelDupOverlapPercent() + ", regionQueryMode=" + this.getRegionQueryMode() + ", gdPadding=" + this.getGdPadding() + ", matchDirections=" + this.isMatchDirections() + ", sortKey=" + this.getSortKey() + ")";
    }
}
