/*
 * Lists the three test types with their display strings and parses text back into one, matching
 * either the enum name or the display string regardless of case.
 */
package bd.dbentities;

/**
 * The kind of test a sample type is made for.
 */
public enum SampleTestType {
    CONSTITUTIONAL("Constitutional"),
    ONCOLOGY("Oncology"),
    OTHER("Other");

    public final String stringValue;

    SampleTestType(String stringValue) {
        this.stringValue = stringValue;
    }

    /**
     * The test type of that text (its name or its string value, in any case); OTHER for anything else.
     */
    public static SampleTestType fromString(String text) {
        for (SampleTestType type : values()) {
            if (type.name().equalsIgnoreCase(text) || type.stringValue.equalsIgnoreCase(text)) {
                return type;
            }
        }
        // Null or unknown text, e.g. "germline", falls back to OTHER instead of failing.
        return OTHER;
    }
}
