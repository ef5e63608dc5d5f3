/*
 * Maps a call's mosaic flag to the integer code it is stored with (0, 1 or 2), to a table label
 * returned by toString, and to the wording used in notes. dbIntToEnum turns a stored code back
 * into a value by scanning all constants for a matching code.
 */
package bd.nexus.view.cn.drilldown.callmodel;

/**
 * Whether a CN or SNP call is mosaic. The stored calls keep it as an integer.
 */
public enum MosaicCallValue {
    /**
     * UNDEFINED has empty labels, so an unset flag shows as a blank cell.
     */
    UNDEFINED(0, "", ""),
    YES(1, "Yes", "Mosaic"),
    NO(2, "No", "Non-mosaic");

    private final int dbInt;
    private final String label;
    private final String noteLabel;

    MosaicCallValue(int dbInt, String label, String noteLabel) {
        this.dbInt = dbInt;
        this.label = label;
        this.noteLabel = noteLabel;
    }

    /** How an audit note names the value ("Manually modified from Mosaic Gain to ..."). */
    public String getNoteLabel() {
        return noteLabel;
    }

    public int toDbInt() {
        return dbInt;
    }

    /**
     * An integer that names no value, such as a null or unknown stored value, is UNDEFINED.
     */
    public static MosaicCallValue dbIntToEnum(Integer dbInt) {
        if (dbInt != null) {
            for (MosaicCallValue value : values()) {
                // The null case is handled above, so unboxing here is safe. For example, 2 gives
                // NO and an unknown code such as 5 falls through to UNDEFINED.
                if (value.dbInt == dbInt) {
                    return value;
                }
            }
        }
        return UNDEFINED;
    }

    @Override
    public String toString() {
        return label;
    }
}
