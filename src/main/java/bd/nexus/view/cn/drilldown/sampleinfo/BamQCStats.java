/*
 * Reads read and base counts from the processing statistics under BAMData keys and works out four
 * quality percentages once, in the constructor. They are stored under the same labels and in the
 * same order as qcStatColumnNames. getDefinedFormattedNameValueStrings then formats only the
 * percentages that could be computed.
 */
package bd.nexus.view.cn.drilldown.sampleinfo;

import bd.domainentities.core.BAMData;
import bd.uiutil.I18nHomepageLabels;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The quality percentages of a sample's BAM file worked out from its processing statistics. A
 * percentage whose counts are missing or whose total is zero is undefined.
 */
public class BamQCStats {

    /**
     * A null value marks an undefined percentage; each entry keeps its slot so the order matches
     * the column names.
     */
    private final Map<String, Double> percentages = new LinkedHashMap<>();

    public BamQCStats(Map<String, String> processingStats) {
        Long total = count(processingStats, BAMData.TOTAL_READS());
        Long usable = count(processingStats, BAMData.USABLE_READS());
        Long invalid = count(processingStats, BAMData.INVALID_READS());
        // The non-usable share is (total - usable) / total, so 1,000,000 total and 950,000 usable
        // reads give 5.0. It is undefined when either count is missing.
        percentages.put(I18nHomepageLabels.PCT_NONUSABLE_READS,
                usable == null ? null : percent(total == null ? null : total - usable, total));
        percentages.put(I18nHomepageLabels.PCT_INVALID_READS, percent(invalid, total));
        percentages.put(I18nHomepageLabels.PCT_LOW_QUALITY_READS, percent(count(processingStats, BAMData.QC_MAPQ_LT_30()),
                count(processingStats, BAMData.QC_MAPQ_TOTAL())));
        percentages.put(I18nHomepageLabels.PCT_LOW_QUALITY_BASES, percent(count(processingStats, BAMData.QC_BASEQ_LT_30()),
                count(processingStats, BAMData.QC_BASEQ_TOTAL())));
    }

    public static String[] qcStatColumnNames() {
        return new String[] {I18nHomepageLabels.PCT_NONUSABLE_READS, I18nHomepageLabels.PCT_INVALID_READS,
                I18nHomepageLabels.PCT_LOW_QUALITY_READS, I18nHomepageLabels.PCT_LOW_QUALITY_BASES};
    }

    /** The defined percentages by column name, each formatted with that format (e.g. "%.2f"). */
    public Map<String, String> getDefinedFormattedNameValueStrings(String format) {
        Map<String, String> result = new LinkedHashMap<>();
        percentages.forEach((name, value) -> {
            if (value != null) {
                // String.format uses the default locale, so "%.2f" may print a comma as the
                // decimal separator.
                result.put(name, String.format(format, value));
            }
        });
        return result;
    }

    /**
     * Returns null for a null map, a missing key or blank text; non-numeric text makes
     * Long.valueOf throw NumberFormatException.
     */
    private static Long count(Map<String, String> stats, String key) {
        String value = stats == null ? null : stats.get(key);
        return value == null || value.trim().isEmpty() ? null : Long.valueOf(value.trim());
    }

    private static Double percent(Long part, Long total) {
        // A zero total yields null instead of a division by zero. Multiplying by 100.0 first makes
        // the division floating point, so 3 of 8 gives 37.5 rather than 0.
        return part == null || total == null || total == 0 ? null : 100.0 * part / total;
    }
}
