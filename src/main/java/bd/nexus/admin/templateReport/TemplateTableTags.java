/*
 * Checks a template's table tags against the two known names and, for a tag placed inside a table,
 * against the cell count its row needs.
 */
package bd.nexus.admin.templateReport;

import java.util.Map;
import java.util.Set;

/**
 * The table tag names a template may use. A tag alone in a body paragraph is replaced by a new
 * table; a tag in a table row fills that table, one row per entry, and needs a row with the given
 * number of cells.
 */
public class TemplateTableTags {

    public static final String GUIDELINE_VARIANTS_TAG = "Guideline Variants";
    public static final String EVENT_GENES_TAG = "Event Genes";

    private static final Set<String> DOC_BODY_TAGS = Set.of(GUIDELINE_VARIANTS_TAG, EVENT_GENES_TAG);
    /**
     * Only the guideline variants tag may sit in a table row, and that row needs three cells.
     */
    private static final Map<String, Integer> TABLE_TAG_COLUMNS = Map.of(GUIDELINE_VARIANTS_TAG, 3);

    boolean isValidTableTagInDocBody(String tag) {
        return DOC_BODY_TAGS.contains(tag);
    }

    boolean isValidTableTagInTable(String tag) {
        return TABLE_TAG_COLUMNS.containsKey(tag);
    }

    boolean isTableInCorrectFormat(String tag, int numOfCols) {
        // Call this only after isValidTableTagInTable; for any other tag, get returns null and
        // unboxing it throws.
        return TABLE_TAG_COLUMNS.get(tag) == numOfCols;
    }
}
