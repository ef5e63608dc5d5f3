/*
 * Holds the sample's depth and zygosity as read, with null for missing values.
 */
package bd.dbentities.io.iae.gson;

/**
 * The sample's call at a position: its read depth and genotype.
 */
public class IAESample {

    private Integer totalDepth;
    private Zygosity zygosity;

    public Integer getTotalDepth() {
        return totalDepth;
    }

    public Zygosity getZygosity() {
        return zygosity;
    }

    /**
     * Each constant prints as its display name, e.g. HOMOZYGOUS as "Homozygous"; by default Gson
     * reads and writes the constant name.
     */
    public enum Zygosity {
        HETEROZYGOUS("Heterozygous"),
        HOMOZYGOUS("Homozygous"),
        HEMIZYGOUS("Hemizygous"),
        UNKNOWN("Unknown");

        private final String displayName;

        Zygosity(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }
}
