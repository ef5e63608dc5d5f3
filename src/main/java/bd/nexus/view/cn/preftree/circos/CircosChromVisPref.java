/*
 * Holds an immutable pair of a chromosome display mode and custom range text for the circos plot.
 * It also defines the serialization keys, value equality, and the enum of modes offered in the UI.
 * Deserialization goes through parseWithDefaults, which fills a missing mode or range with the
 * defaults and maps an unknown mode name to ALL_CHROMOSOMES. The custom range may hold a symbolic
 * token for all chromosomes. getCustomRangeWithSymInterp turns that token into concrete text for
 * the sample's sex only when it is displayed, so the stored value stays the same for every sample.
 */
package bd.nexus.view.cn.preftree.circos;

import bd.uiutil.I18nSampleReviewCircosPreferencesLabels;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Store a preference value for how the circos image displays the chromosomes.
 *
 * <p>
 * This can not handle null values, so use parseWithDefaults() for deserialization.
 * </p>
 */
public final class CircosChromVisPref {

    public static final String SERIALIZATION_KEY = "chromVisPref";
    public static final String VISMODE = "visMode";
    public static final String CUSTOM_RANGE_TEXT = "customRangeText";

    // the custom range text may specify a range symbolically,
    // e.g. a user wants all current chrom(s) to be visible, whether female or male
    private static final String SYM_RANGE_ALL_CHROMS_FOR_GENDER = "ALL_CHROMS_FOR_GENDER";

    private static final VisMode DEFAULT_VIS_MODE = VisMode.ALL_CHROMOSOMES;
    /**
     * The default range is the symbolic token, so a fresh preference covers every chromosome for
     * the sample's sex when custom range is first chosen.
     */
    private static final String DEFAULT_CUSTOM_RANGE_TEXT = SYM_RANGE_ALL_CHROMS_FOR_GENDER;


    public final VisMode visMode;
    public final String customRangeText;


    /** Creates the default preference value. */
    CircosChromVisPref() {
        this(DEFAULT_VIS_MODE, DEFAULT_CUSTOM_RANGE_TEXT);
    }

    static CircosChromVisPref parseWithDefaults(String modeSerializedValue, String rawCustomRangeText) {
        // A null mode uses the default directly, because VisMode.valueOf throws
        // NullPointerException on null and valueOfSerialized catches only
        // IllegalArgumentException.
        VisMode visMode = (modeSerializedValue == null) ? DEFAULT_VIS_MODE
                : VisMode.valueOfSerialized(modeSerializedValue);
        String customRangeText = (rawCustomRangeText == null) ? DEFAULT_CUSTOM_RANGE_TEXT : rawCustomRangeText;
        return new CircosChromVisPref(visMode, customRangeText);
    }

    /** Interpret the symbolic range as actual range text, e.g. 1-x or 1-y depending on the sample gender. */
    String getCustomRangeWithSymInterp(boolean isSampleFemale) {
        String interpRange;
        if (SYM_RANGE_ALL_CHROMS_FOR_GENDER.equals(customRangeText)) {
            // For example, the token becomes "1-x" for a female sample and "1-y" otherwise; any
            // other text, including an empty string, is returned unchanged.
            interpRange = isSampleFemale ? "1-x" : "1-y";
        } else {
            interpRange = customRangeText; // concrete range as specified by user - no interpretation needed
        }
        return interpRange;
    }

    public VisMode getVisMode() {
        return this.visMode;
    }

    public String getCustomRangeText() {
        return this.customRangeText;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof CircosChromVisPref)) return false;
        final CircosChromVisPref other = (CircosChromVisPref) o;
        final Object this$visMode = this.getVisMode();
        final Object other$visMode = other.getVisMode();
        if (this$visMode == null ? other$visMode != null : !this$visMode.equals(other$visMode)) return false;
        final Object this$customRangeText = this.getCustomRangeText();
        final Object other$customRangeText = other.getCustomRangeText();
        if (this$customRangeText == null ? other$customRangeText != null
                : !this$customRangeText.equals(other$customRangeText)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $visMode = this.getVisMode();
        // Uses the same scheme as ColumnSortKey: 59 as the multiplier and 43 for a null field.
        result = result * PRIME + ($visMode == null ? 43 : $visMode.hashCode());
        final Object $customRangeText = this.getCustomRangeText();
        result = result * PRIME + ($customRangeText == null ? 43 : $customRangeText.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "CircosChromVisPref(visMode=" + this.getVisMode() + ", customRangeText=" + this.getCustomRangeText() + ")";
    }

    public CircosChromVisPref(VisMode visMode, String customRangeText) {
        this.visMode = visMode;
        this.customRangeText = customRangeText;
    }


    public enum VisMode {
        ALL_CHROMOSOMES("All Chromosomes"),
        CHROMS_WITH_SV("Only chromosomes with structural variants"),
        CUSTOM_RANGE("Custom Range");

        final String displayText;

        /**
         * The serialized form is the constant name, so renaming a constant makes stored values
         * fall back to the default on load.
         */
        String getSerializedValue() { return name(); }

        static VisMode valueOfSerialized(String serializedValue) {
            try {
                return VisMode.valueOf(serializedValue);
            } catch (IllegalArgumentException e) {
                // Any name that is not a constant, such as a renamed or misspelled one, falls back
                // to ALL_CHROMOSOMES instead of failing the load.
                return DEFAULT_VIS_MODE;
            }
        }

        static List<VisMode> visModesForSampleType(boolean isSvSampleType) {
            // A non-SV sample gets only ALL_CHROMOSOMES and CUSTOM_RANGE; an SV sample gets all
            // three modes in declaration order.
            return isSvSampleType ? Arrays.asList(VisMode.values()) : visModesWithoutSv();
        }

        private static List<VisMode> visModesWithoutSv() {
            return Arrays.stream(VisMode.values())
                    .filter(visMode -> visMode != CHROMS_WITH_SV)
                    .collect(Collectors.toList());
        }

        @Override
        public String toString() {
            // The combo box displays its items through toString, so the user sees the translated
            // label, while getDisplayText returns the untranslated text.
            return I18nSampleReviewCircosPreferencesLabels.translate(displayText);
        }

        VisMode(String displayText) {
            this.displayText = displayText;
        }

        public String getDisplayText() {
            return displayText;
        }
    }

}
