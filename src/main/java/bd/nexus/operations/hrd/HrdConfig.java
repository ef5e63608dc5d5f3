/*
 * Names the HRD settings, holds their defaults, and merges stored values over those defaults. The
 * map from getHrdParameters always holds every name, which is what HrdProcessingParameters needs
 * to parse each setting.
 */
package bd.nexus.operations.hrd;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of the HRD analysis by name, as the server keeps them among its resources, and
 * their values when the server has none.
 */
public final class HrdConfig {

    static final String LOH_MIN_SIZE = "LOH_MIN_SIZE";
    static final String LOH_EXCLUDE_WHOLE_CHROMOSOME = "LOH_EXCLUDE_WHOLE_CHROMOSOME";
    static final String LST_MIN_SEGMENT_SIZE = "LST_MIN_SEGMENT_SIZE";
    static final String LST_MAX_GAP = "LST_MAX_GAP";
    static final String TAI_MIN_SIZE = "TAI_MIN_SIZE";
    static final String HRD_SCORE_THRESHOLD = "HRD_SCORE_THRESHOLD";

    /**
     * Insertion order is kept, so the merged map lists the settings in the order they are put
     * below.
     */
    private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();

    static {
        DEFAULTS.put(LOH_MIN_SIZE, "15000000");
        DEFAULTS.put(LOH_EXCLUDE_WHOLE_CHROMOSOME, "true");
        DEFAULTS.put(LST_MIN_SEGMENT_SIZE, "10000000");
        DEFAULTS.put(LST_MAX_GAP, "3000000");
        DEFAULTS.put(TAI_MIN_SIZE, "11000000");
        DEFAULTS.put(HRD_SCORE_THRESHOLD, "42");
    }

    private HrdConfig() {
    }

    /** Every HRD setting: the stored value where the server has one, else the default. */
    public static Map<String, String> getHrdParameters(Map<String, String> storedParameters) {
        Map<String, String> parameters = new LinkedHashMap<>(DEFAULTS);
        for (Map.Entry<String, String> stored : storedParameters.entrySet()) {
            // Unknown names are dropped and blank values keep the default. For example,
            // {LST_MAX_GAP: " 2500000 ", FOO: "1"} gives LST_MAX_GAP=2500000, no FOO, and the
            // defaults for the rest.
            if (parameters.containsKey(stored.getKey()) && !stored.getValue().trim().isEmpty()) {
                parameters.put(stored.getKey(), stored.getValue().trim());
            }
        }
        return parameters;
    }
}
