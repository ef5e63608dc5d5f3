/*
 * Shared markers for template merge fields: each field is wrapped in « and », and its first two
 * characters name its kind, such as sample, event, table or image.
 */
package bd.nexus.admin.templateReport;

public class TemplateReportConstants {
    public static final String REPORT_FILE_EXTENSION = "docx";
    /**
     * Must equal the length of every prefix below, since the parser splits exactly this many
     * characters off a field to get its prefix.
     */
    public static final int TAG_LENGTH = 2;
    public static final String SAMPLE_TAG_PREFIX = "S:";
    public static final String EVENT_TAG_PREFIX = "E:";
    public static final String TABLE_TAG_PREFIX = "T:";
    public static final String IMAGE_TAG_PREFIX = "I:";
    static final String MERGE_FIELD_START = "«";
    static final String MERGE_FIELD_END = "»";
    static final String VARIANT_INTERPRETATION_WITH_PREFIX = EVENT_TAG_PREFIX + "Variant Interpretation";
    static final String REPEAT_TAG = MERGE_FIELD_START + "Repeat" + MERGE_FIELD_END;
    static final String VARIANT_INTERPRETATION_TAG = MERGE_FIELD_START + VARIANT_INTERPRETATION_WITH_PREFIX
            + MERGE_FIELD_END;

}
