/*
 * Holds fixed KB vocabulary: a lookup from call names to KB event names and the list of oncology
 * classifications. Both are unmodifiable and built once when the class loads.
 */
package bd.nexus.view.cn.drilldown;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class KbEventTypeConstants {

    /**
     * The KB event name of each copy-number and AOH call name. Looking a KB name up in reverse
     * finds the first key with that value, so each name's own entry comes before the hemizygous
     * one. UPD and sequence-variant calls have no entry and keep their own names.
     */
    public static final Map<String, String> CALL_TYPE_TO_KB_TYPE;

    static {
        // LinkedHashMap keeps the insertion order below, and the wrapper iterates in that same
        // order.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Amplification", "Amplification");
        map.put("Gain", "Gain");
        map.put("Loss", "Loss");
        map.put("Homozygous Loss", "Homozygous Loss");
        map.put("AOH", "AOH");
        // Where the normal copy number is one, losing it is the KB's homozygous loss.
        map.put("Hemizygous Loss", "Homozygous Loss");
        // Writes through the wrapper throw UnsupportedOperationException.
        CALL_TYPE_TO_KB_TYPE = Collections.unmodifiableMap(map);
    }

    /**
     * Classifications of oncology entries; the first is given to new entries.
     */
    public static final List<String> CLINICAL_IMPACT_OPTIONS = List.of(
            "Not Classified",
            "Tier I - Strong Clinical Significance",
            "Tier II - Potential Clinical Significance",
            "Tier III - Unknown Clinical Significance",
            "Tier IV - Benign or Likely Benign");

    /**
     * Private so the class is never instantiated; it only holds constants.
     */
    private KbEventTypeConstants() {
    }
}
