/*
 * A plain value of allele counts that SvEventsCodec fills by splitting a genotype string and that
 * SvEvent.getGenotypeType classifies.
 */
package bd.nexus.io.sv;

/**
 * The alleles of an event's genotype, counted by kind: "0/1" has one reference and one alternate
 * allele, "./1" one missing and one alternate.
 */
public class SvGenotypeInfo {

    private final int refAlleleCount;
    private final int altAlleleCount;
    /**
     * Missing alleles alone, with none called, are read as NO_CALL rather than MIXED.
     */
    private final int missingAlleleCount;

    public SvGenotypeInfo(int refAlleleCount, int altAlleleCount, int missingAlleleCount) {
        this.refAlleleCount = refAlleleCount;
        this.altAlleleCount = altAlleleCount;
        this.missingAlleleCount = missingAlleleCount;
    }

    public int getRefAlleleCount() {
        return refAlleleCount;
    }

    public int getAltAlleleCount() {
        return altAlleleCount;
    }

    public int getMissingAlleleCount() {
        return missingAlleleCount;
    }
}
