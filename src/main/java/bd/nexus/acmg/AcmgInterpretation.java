package bd.nexus.acmg;

import bd.kb.domain.AcmgEvidenceCategory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * The ACMG/ClinGen interpretation of an event: the evidence categories chosen for it by their id
 * ("1A", "2C-1", "4L", ...), each with its points and notes. The points add up to the
 * classification. It is stored as a JSON object from category id to {"score", "notes"}.
 */
public class AcmgInterpretation {

    private static final Gson GSON = new Gson();
    private static final Type CATEGORIES = new TypeToken<Map<String, AcmgEvidenceCategory>>() { }.getType();

    private final Map<String, AcmgEvidenceCategory> evidenceCategories = new TreeMap<>();

    private AcmgInterpretation() {
    }

    public static AcmgInterpretation createEmpty() {
        return new AcmgInterpretation();
    }

    /** The interpretation stored in that string; an empty one for a null or blank string. */
    public static AcmgInterpretation parse(String serialized) {
        AcmgInterpretation interpretation = new AcmgInterpretation();
        if (serialized != null && !serialized.trim().isEmpty()) {
            Map<String, AcmgEvidenceCategory> categories = GSON.fromJson(serialized, CATEGORIES);
            interpretation.evidenceCategories.putAll(categories);
        }
        return interpretation;
    }

    /** The interpretation in the form parse reads. */
    public String serialize() {
        return GSON.toJson(evidenceCategories, CATEGORIES);
    }

    /** The chosen categories by id, in id order; changes to the map change the interpretation. */
    public Map<String, AcmgEvidenceCategory> getEvidenceCategories() {
        return evidenceCategories;
    }

    /**
     * The classification with the total points, then each category with its points; nothing when
     * no category is chosen.
     */
    public static List<String> displayStrings(Map<String, AcmgEvidenceCategory> categories) {
        List<String> strings = new ArrayList<>(categories.size() + 1);
        if (categories.isEmpty()) {
            return strings;
        }
        double total = 0;
        for (AcmgEvidenceCategory category : categories.values()) {
            total += category.getScore();
        }
        strings.add(classification(total) + " (" + points(total) + ")");
        categories.forEach((id, category) -> strings.add(id + " (" + points(category.getScore()) + ")"));
        return strings;
    }

    /** ClinGen's thresholds on the total points, rounded to two decimals. */
    private static String classification(double total) {
        double rounded = Math.round(total * 100) / 100.0;
        if (rounded >= 0.99) {
            return "Pathogenic";
        }
        if (rounded >= 0.90) {
            return "Likely Pathogenic";
        }
        if (rounded > -0.90) {
            return "Uncertain Significance";
        }
        if (rounded > -0.99) {
            return "Likely Benign";
        }
        return "Benign";
    }

    private static String points(double score) {
        return String.format(Locale.ROOT, "%.2f", score);
    }
}
