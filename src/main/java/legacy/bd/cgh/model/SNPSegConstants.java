/*
 * Names and classifies the allelic call values 0 to 7, so that views and summaries can label and
 * group them.
 */
package legacy.bd.cgh.model;

/**
 * Values of allelic (SNP) calls: 0 total allelic loss, 1 AOH, 2 normal, 3 allelic imbalance,
 * 4 and 5 hUPD of father and mother, 6 and 7 isoUPD of father and mother.
 */
public final class SNPSegConstants {

    /**
     * Indexed by call value; the father and mother variants share one name, so the name alone does
     * not tell the parent.
     */
    private static final String[] NAMES = {
        "Total Allelic Loss", "AOH", "Normal", "Allelic Imbalance", "hUPD", "hUPD", "isoUPD", "isoUPD"
    };

    private SNPSegConstants() {
    }

    public static String getAlleleCallValueName(int value) {
        // Values out of range, such as 9 or -1, come back as their digits rather than failing.
        return value >= 0 && value < NAMES.length ? NAMES[value] : String.valueOf(value);
    }

    public static boolean treatLikeGain(int value) {
        return value == 3;
    }

    public static boolean isUpd(int value) {
        return isHUpd(value) || isIsoUpd(value);
    }

    public static boolean isHUpd(int value) {
        return value == 4 || value == 5;
    }

    public static boolean isIsoUpd(int value) {
        return value == 6 || value == 7;
    }
}
