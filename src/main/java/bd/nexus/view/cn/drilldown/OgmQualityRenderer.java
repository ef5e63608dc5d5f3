/*
 * Turns raw OGM quality attribute strings into display text with units, once, in the constructor.
 * Only attributes present with non-null values are kept. Later lookups return the stored text, or
 * throw CompletionException for an attribute that was not kept.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.datatype.OgmAttributes;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import legacy.bd.util.CompletionException;

/**
 * This class takes the raw values for the QC metrics and formats it for
 * presentation
 */
public class OgmQualityRenderer {

    /**
     * Maps each attribute key to its formatted text; it is filled once and not changed afterwards.
     */
    private final Map<String, String> ogmQualityValues;

    public OgmQualityRenderer(final Map<String, String> sampleTypeAttributes) {
        ogmQualityValues = createOgmQualityMap(sampleTypeAttributes);
    }

    /**
     * True for any kept attribute, even one whose raw value was empty and so formats to an empty
     * string.
     */
    public boolean isOgmQualityAttributeFound(String attribute) {
        return ogmQualityValues.containsKey(attribute);
    }

    public String getOgmQualityValue(String attribute) {
        if (isOgmQualityAttributeFound(attribute)) {
            return ogmQualityValues.get(attribute);
        }
        throw new CompletionException(attribute + " is not found");
    }

    private Map<String, String> createOgmQualityMap(final Map<String, String> sampleTypeAttributes) {
        Map<String, String> ogmQualVals = new HashMap<>();
        // Keys that are absent or mapped to null are left out. Every
        // format method returns an empty string for empty input and throws NumberFormatException
        // for non-numeric text.
        Optional.ofNullable(sampleTypeAttributes.get(OgmAttributes.N50())).ifPresent(val -> ogmQualVals.put(OgmAttributes.N50(), formatN50(val)));
        Optional.ofNullable(sampleTypeAttributes.get(OgmAttributes.TOTAL_LENGTH())).ifPresent(val -> ogmQualVals.put(OgmAttributes.TOTAL_LENGTH(), formatTotalLength(val)));
        Optional.ofNullable(sampleTypeAttributes.get(OgmAttributes.MAP_RATE())).ifPresent(val -> ogmQualVals.put(OgmAttributes.MAP_RATE(), formatMapRate(val)));
        Optional.ofNullable(sampleTypeAttributes.get(OgmAttributes.AVG_LABEL_DENSITY())).ifPresent(val -> ogmQualVals.put(OgmAttributes.AVG_LABEL_DENSITY(), formatAvgLabelDensity(val)));
        Optional.ofNullable(sampleTypeAttributes.get(OgmAttributes.EFFECTIVE_COVERAGE())).ifPresent(val -> ogmQualVals.put(OgmAttributes.EFFECTIVE_COVERAGE(), formatEffectiveCoverage(val)));
        return ogmQualVals;
    }

    /**
     * Rounds to a whole number with Math.round; for example, 123.6 gives 124 kbp.
     */
    private String formatN50(String n50) {
        if (n50 != null && !n50.isEmpty()) {
            double n50Double = Double.parseDouble(n50);
            return "" + Math.round(n50Double)  + " kbp";
        }
        return "";
    }

    /**
     * Values of 1000 or more are divided by 1000 and rounded to whole Gbp, so 2500.4 gives 3 Gbp
     * and 1499 gives 1 Gbp. Smaller values keep up to three decimals in Mbp, so 950.12345 gives
     * 950.123 Mbp.
     */
    private String formatTotalLength(String totalLength) {
        if (totalLength != null && !totalLength.isEmpty()) {
            double totalLengthMbp = Double.parseDouble(totalLength);
            if (totalLengthMbp >= 1000) {
                totalLengthMbp = totalLengthMbp / 1000;
                return "" + Math.round(totalLengthMbp) + " Gbp";
            }
            DecimalFormat formatter = new DecimalFormat("#.###");
            return formatter.format(totalLengthMbp) + " Mbp";
        }
        return "";
    }

    /**
     * Keeps up to three decimals with no unit, so 0.85432 gives 0.854. DecimalFormat uses the
     * default locale's decimal separator.
     */
    private String formatMapRate(String mapRate) {
        if (mapRate != null && !mapRate.isEmpty()) {
            double mapRateDouble = Double.parseDouble(mapRate);
            DecimalFormat formatter = new DecimalFormat("#.###");
            return formatter.format(mapRateDouble);
        }
        return "";
    }

    /**
     * Keeps one optional decimal, so 14.96 gives 15 labels/100kbp and 14.94 gives 14.9
     * labels/100kbp.
     */
    private String formatAvgLabelDensity(String avgLabelDensity) {
        if (avgLabelDensity != null && !avgLabelDensity.isEmpty()) {
            double avgLabelDensityDouble = Double.parseDouble(avgLabelDensity);
            DecimalFormat formatter = new DecimalFormat("#.#");
            return formatter.format(avgLabelDensityDouble) + " labels/100kbp";
        }
        return "";
    }

    /**
     * Keeps two optional decimals, so 123.456 gives 123.46 x.
     */
    private String formatEffectiveCoverage(String coverage) {
        if (coverage != null && !coverage.isEmpty()) {
            double effectiveCoverage = Double.parseDouble(coverage);
            DecimalFormat formatter = new DecimalFormat("#.##");
            return formatter.format(effectiveCoverage) + " x";
        }
        return "";
    }
}
