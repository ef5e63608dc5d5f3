/*
 * A fixed set of two shared instances, CNV and AOH, reached through static methods; the
 * constructor is private, so no others exist and identity comparison works.
 */
package bd.domainentities.core;

/**
 * The kind of data that a stored profile region comes from.
 */
public final class Modality {
    private static final Modality CNV = new Modality("CNV");
    private static final Modality AOH = new Modality("AOH");

    private final String name;

    private Modality(String name) {
        this.name = name;
    }

    public static Modality CNV() {
        return CNV;
    }

    public static Modality AOH() {
        return AOH;
    }

    @Override
    public String toString() {
        return name;
    }
}
