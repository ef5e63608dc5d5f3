/*
 * Immutable record of one SV call that keeps optional values in raw form and offers derived views.
 * getQuality maps a missing quality to NaN, and getGenotypeType classifies the allele counts of
 * SvGenotypeInfo. Vendor-specific facts sit in a BnSvInfo that visitors read.
 */
package bd.nexus.io.sv;

import bd.nexus.io.bionano.sv.BnSvInfo;

import htsjdk.variant.variantcontext.GenotypeType;
import htsjdk.variant.variantcontext.StructuralVariantType;

import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * One structural-variant call of a sample: its junctions (fusions), the call's quality, filters,
 * genotype and allele fraction, and the facts its vendor reports about it.
 */
public class SvEvent {

    private final UUID uid;
    private final StructuralVariantType svType;
    private final int svLen;
    /**
     * Null when the call has no quality; check hasQuality before relying on getQuality.
     */
    private final @Nullable Double quality;
    private final String filters;
    private final @Nullable SvGenotypeInfo svGenotypeInfo;
    /**
     * Primitive, so a missing fraction is held as the NaN the codec passes in.
     */
    private final double vaf;
    private final List<SvFusion> svFusions;
    private final BnSvInfo vendorSvInfo;

    public SvEvent(UUID uid, StructuralVariantType svType, int svLen, @Nullable Double quality, String filters,
                   @Nullable SvGenotypeInfo svGenotypeInfo, double vaf, List<SvFusion> svFusions,
                   BnSvInfo vendorSvInfo) {
        this.uid = uid;
        this.svType = svType;
        this.svLen = svLen;
        this.quality = quality;
        this.filters = filters;
        this.svGenotypeInfo = svGenotypeInfo;
        this.vaf = vaf;
        // The fusion list is kept as passed in, and getSvFusions returns that same list.
        this.svFusions = svFusions;
        this.vendorSvInfo = vendorSvInfo;
    }

    public UUID getUid() {
        return uid;
    }

    /** The VCF kind of the event (DEL, DUP, INS, INV, BND); the vendor's own type is finer. */
    public StructuralVariantType getSvType() {
        return svType;
    }

    /** The length as the caller reports it; negative for deletions. */
    public int getSvLen() {
        return svLen;
    }

    public boolean hasQuality() {
        return quality != null;
    }

    /** NaN when the event has no quality. */
    public double getQuality() {
        return quality == null ? Double.NaN : quality;
    }

    /** The VCF FILTER column of the event, tags separated by ";". */
    public String getFilters() {
        return filters;
    }

    public @Nullable SvGenotypeInfo getSvGenotypeInfo() {
        return svGenotypeInfo;
    }

    /**
     * The genotype kind the allele counts give, null when the event has no genotype. Called and
     * missing alleles together give MIXED.
     */
    public @Nullable GenotypeType getGenotypeType() {
        if (svGenotypeInfo == null) {
            return null;
        }
        int ref = svGenotypeInfo.getRefAlleleCount();
        int alt = svGenotypeInfo.getAltAlleleCount();
        int missing = svGenotypeInfo.getMissingAlleleCount();
        // The checks run in order and the first match wins. All-zero counts give UNAVAILABLE, and
        // an all-missing genotype such as "./." is NO_CALL, not MIXED.
        if (ref + alt + missing == 0) {
            return GenotypeType.UNAVAILABLE;
        }
        if (ref + alt == 0) {
            return GenotypeType.NO_CALL;
        }
        // From here on at least one allele is called; any missing allele besides, as in "./1",
        // makes the genotype MIXED.
        if (missing > 0) {
            return GenotypeType.MIXED;
        }
        // Examples: "0/1" is HET, "1/1" is HOM_VAR and "0/0" is HOM_REF.
        if (ref > 0 && alt > 0) {
            return GenotypeType.HET;
        }
        return alt > 0 ? GenotypeType.HOM_VAR : GenotypeType.HOM_REF;
    }

    /** The variant allele fraction, 0 to 1; NaN when the caller gave none. */
    public double getVaf() {
        return vaf;
    }

    public List<SvFusion> getSvFusions() {
        return svFusions;
    }

    public BnSvInfo getVendorSvInfo() {
        return vendorSvInfo;
    }
}
