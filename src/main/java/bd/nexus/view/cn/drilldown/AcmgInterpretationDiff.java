/*
 * Compares two ACMG interpretations category by category and records a before/after pair for every
 * category id whose value differs or exists on one side only. The pairs are stored in id order and
 * read back through size, getChangedIds and getChange.
 */
package bd.nexus.view.cn.drilldown;

import bd.kb.domain.AcmgEvidenceCategory;
import bd.nexus.acmg.AcmgInterpretation;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * The evidence categories that differ between two ACMG interpretations, by category id. A
 * category only in the new interpretation was selected, one only in the old was deselected.
 */
public class AcmgInterpretationDiff {

    /**
     * A TreeMap keeps the changed ids sorted, so getChangedIds iterates them in id order.
     */
    private final Map<String, AcmgCategoryChange> changes = new TreeMap<>();

    public AcmgInterpretationDiff(AcmgInterpretation before, AcmgInterpretation after) {
        Map<String, AcmgEvidenceCategory> beforeCategories = categories(before);
        Map<String, AcmgEvidenceCategory> afterCategories = categories(after);
        // This pass covers ids present before. A changed value yields (old, new), and a missing
        // one yields (old, null). For example, before {A, B} and after {B', C}, with B' not equal
        // to B, yields A→(A, null), B→(B, B') and C→(null, C), so the size is 3.
        for (Map.Entry<String, AcmgEvidenceCategory> entry : beforeCategories.entrySet()) {
            AcmgEvidenceCategory afterCategory = afterCategories.get(entry.getKey());
            if (!Objects.equals(entry.getValue(), afterCategory)) {
                changes.put(entry.getKey(), new AcmgCategoryChange(entry.getValue(), afterCategory));
            }
        }
        // Only ids absent before are added here. Ids present on both sides were already handled by
        // the first pass.
        for (Map.Entry<String, AcmgEvidenceCategory> entry : afterCategories.entrySet()) {
            if (!beforeCategories.containsKey(entry.getKey())) {
                changes.put(entry.getKey(), new AcmgCategoryChange(null, entry.getValue()));
            }
        }
    }

    private static Map<String, AcmgEvidenceCategory> categories(AcmgInterpretation interpretation) {
        // A null interpretation counts as having no categories, so diffing against null lists
        // every category of the other side as a change.
        return interpretation == null ? Collections.emptyMap() : interpretation.getEvidenceCategories();
    }

    public int size() {
        return changes.size();
    }

    public Set<String> getChangedIds() {
        return Collections.unmodifiableSet(changes.keySet());
    }

    public AcmgCategoryChange getChange(String categoryId) {
        return changes.get(categoryId);
    }

    public static class AcmgCategoryChange {
        public final AcmgEvidenceCategory before;
        public final AcmgEvidenceCategory after;

        AcmgCategoryChange(AcmgEvidenceCategory before, AcmgEvidenceCategory after) {
            this.before = before;
            this.after = after;
        }
    }
}
