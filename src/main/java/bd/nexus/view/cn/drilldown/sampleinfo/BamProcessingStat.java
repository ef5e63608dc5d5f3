/*
 * Turns a raw map from processing-statistic keys to text values into display rows. Only keys in a
 * fixed table appear, always in that table's order and under its display name. Whole-number values
 * get digit grouping and other text passes through trimmed.
 */
package bd.nexus.view.cn.drilldown.sampleinfo;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One statistic of a BAM file's processing under its display name, with its formatted value.
 */
public class BamProcessingStat {

    /**
     * Insertion order is the display order, which the LinkedHashMap keeps; statistics whose keys
     * are not listed here are never shown.
     */
    private static final Map<String, String> NAMES_BY_KEY = new LinkedHashMap<>();

    static {
        NAMES_BY_KEY.put("total_reads", "Total BAM Reads");
        NAMES_BY_KEY.put("unmapped_reads", "Unmapped BAM Reads");
        NAMES_BY_KEY.put("duplicate_reads", "Duplicate BAM Reads");
        NAMES_BY_KEY.put("secondary_alignments", "Secondary BAM Alignments");
        NAMES_BY_KEY.put("improper_alignments", "Improper BAM Alignments");
        NAMES_BY_KEY.put("clipped_alignments", "Clipped BAM Alignments");
        NAMES_BY_KEY.put("invalid_reads", "Invalid BAM Coordinates");
        NAMES_BY_KEY.put("usable_reads", "Usable BAM Reads");
        NAMES_BY_KEY.put("cn_probe_reads", "Reads used for CN Probes");
        NAMES_BY_KEY.put("baf_probe_reads", "Reads used for BAF Probes");
        NAMES_BY_KEY.put("depth_track_reads", "Reads used for Depth Track");
    }

    public final String name;
    public final String value;

    public BamProcessingStat(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** The known statistics present in the map, in display order, counts with digit grouping. */
    public static List<BamProcessingStat> mapToFormattedList(Map<String, String> processingStats) {
        List<BamProcessingStat> result = new ArrayList<>();
        // A null map gives an empty list, which callers treat as having nothing to show.
        if (processingStats == null) {
            return result;
        }
        // Grouping follows the default locale, so 1234567 becomes "1,234,567" in an English locale
        // and uses another separator elsewhere.
        NumberFormat grouping = NumberFormat.getIntegerInstance();
        NAMES_BY_KEY.forEach((key, name) -> {
            String raw = processingStats.get(key);
            if (raw != null) {
                String trimmed = raw.trim();
                // Only an optional minus sign followed by digits is regrouped; "12.5" or "n/a"
                // stays as trimmed text. A digit string too long for a long makes parseLong throw
                // NumberFormatException.
                String formatted = trimmed.matches("-?\\d+") ? grouping.format(Long.parseLong(trimmed)) : trimmed;
                result.add(new BamProcessingStat(name, formatted));
            }
        });
        return result;
    }
}
