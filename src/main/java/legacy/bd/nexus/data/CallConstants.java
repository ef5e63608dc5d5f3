/*
 * Names the copy-number call values for display and tells which of them count as gains.
 */
package legacy.bd.nexus.data;

/**
 * Copy-number call values: the change from the normal copy number, -2 to 2.
 */
public final class CallConstants {

    public static final int HOMOZYGOUS_LOSS = -2;
    public static final int LOSS = -1;
    public static final int NO_CHANGE = 0;
    public static final int GAIN = 1;
    public static final int AMPLIFICATION = 2;

    private CallConstants() {
    }

    public static String getCallValueName(int value) {
        switch (value) {
            case HOMOZYGOUS_LOSS: return "Homozygous Loss";
            case LOSS: return "Loss";
            case NO_CHANGE: return "No Change";
            case GAIN: return "Gain";
            case AMPLIFICATION: return "Amplification";
            // Values outside -2 to 2, such as 3, fall back to their digits.
            default: return Integer.toString(value);
        }
    }

    /**
     * Where the normal copy number is one (male X and Y outside the PAR), losing every copy is a
     * hemizygous loss; other values keep their usual names.
     */
    public static String getHemizygousCallValueName(int value) {
        // Only -2 is renamed; for example, -1 is still Loss.
        return value == HOMOZYGOUS_LOSS ? "Hemizygous Loss" : getCallValueName(value);
    }

    public static boolean treatAsGain(int value) {
        // Any value above 0 counts: 1, 2, and any higher value.
        return value > NO_CHANGE;
    }
}
