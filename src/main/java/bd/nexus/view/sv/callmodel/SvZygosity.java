/*
 * toString gives the display name, so lists and tables show text such as Hemizygous, while name()
 * still gives the constant.
 */
package bd.nexus.view.sv.callmodel;

/**
 * Zygosity of a structural variant, inferred from its genotype's allele counts.
 */
public enum SvZygosity
{
    HETEROZYGOUS("Heterozygous"),
    HOMOZYGOUS("Homozygous"),
    HEMIZYGOUS("Hemizygous"),
    UNAVAILABLE("Unavailable");

    private final String displayName;

    SvZygosity(String displayName)
    {
        this.displayName = displayName;
    }

    @Override
    public String toString() { return displayName; }
}
