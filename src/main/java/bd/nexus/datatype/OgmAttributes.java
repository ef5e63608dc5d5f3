/*
 * Supplies the fixed attribute names under which optical genome mapping job and quality values are
 * kept on a sample. Each is a static method returning a constant string, so callers must match
 * these exact spellings, spaces and case included.
 */
package bd.nexus.datatype;

/**
 * The names of the sample attributes that optical genome mapping fills in: the job the data came
 * from and its quality figures (N50 in kbp, total length in Mbp, map rate as a fraction, label
 * density per 100 kbp, effective coverage).
 */
public final class OgmAttributes {

    private OgmAttributes() {
    }

    public static String JOB_ID() {
        return "Job ID";
    }

    public static String N50() {
        return "N50";
    }

    public static String TOTAL_LENGTH() {
        return "Total Length";
    }

    public static String MAP_RATE() {
        return "Map Rate";
    }

    public static String AVG_LABEL_DENSITY() {
        return "Avg Label Density";
    }

    public static String EFFECTIVE_COVERAGE() {
        return "Effective Coverage";
    }
}
