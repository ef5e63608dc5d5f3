/*
 * Turns a variant's raw depth and frequency figures into percentages for display, giving null
 * rather than a number whenever an input is missing or the depth would make the share undefined.
 */
package bd.dbentities.io.iae.gson;

/**
 * The fractions of a variant as percentages: the share of the position's reads that carry the
 * allele and the global minor allele frequency. Null when the variant lacks the data.
 */
public class IAEVariantPercentages {

    private final IAEVariant variant;

    public IAEVariantPercentages(IAEVariant variant) {
        this.variant = variant;
    }

    public Double getReadFraction() {
        Integer alleleDepth = variant.getAlleleDepth();
        // The total depth comes from the sample of the variant's parent, so a variant without a
        // parent or sample gets null.
        IAESample sample = variant.getParent() == null ? null : variant.getParent().getSample();
        Integer totalDepth = sample == null ? null : sample.getTotalDepth();
        if (alleleDepth == null || totalDepth == null || totalDepth == 0) {
            return null;
        }
        // Multiplying by 100.0 first makes the division floating point: 12 of 48 reads gives 25.0,
        // not 0.
        return 100.0 * alleleDepth / totalDepth;
    }

    public Double getGmaf() {
        Double gmaf = variant.getGmaf();
        return gmaf == null ? null : 100.0 * gmaf;
    }
}
