/*
 * Immutable Lombok value holding the translocation coloring mode, with RAINBOW as the default for
 * the package-private no-argument constructor. The nested enum serializes by constant name and
 * parses names case-insensitively, falling back to the default when a name is not recognized. Its
 * toString returns the translated display text.
 */
package bd.nexus.view.cn.preftree.circos;

import bd.uiutil.I18nSampleReviewCircosPreferencesLabels;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
public class CircosTranslocColoringPref {
    public static final String SERIALIZATION_KEY = "translocColoringPref";
    public static final String TRANSLOC_COLORING_MODE = "translocColoringMode";
    /**
     * RAINBOW is used by the no-argument constructor and as the fallback when parsing fails.
     */
    private static final CircosTranslocColoringPref.TranslocColoringMode DEFAULT_COLORING_MODE = TranslocColoringMode.RAINBOW;

    TranslocColoringMode translocColoringMode;

    CircosTranslocColoringPref() {
        this(DEFAULT_COLORING_MODE);
    }

    @AllArgsConstructor
    public enum TranslocColoringMode {
        RAINBOW("Rainbow"),
        MAGENTA("Magenta");

        final String displayText;

        String getSerializedValue() {
            return name();
        }

        static CircosTranslocColoringPref.TranslocColoringMode valueOfSerialized(String serializedValue) {
            try {
                // Upper-casing lets "magenta" map to MAGENTA, while an unknown name such as "Blue"
                // raises IllegalArgumentException and yields RAINBOW.
                return CircosTranslocColoringPref.TranslocColoringMode.valueOf(serializedValue.toUpperCase());
            } catch (IllegalArgumentException e) {
                return DEFAULT_COLORING_MODE;
            }
        }

        @Override
        public String toString() {
            // toString is translated while getDisplayText returns the untranslated label.
            return I18nSampleReviewCircosPreferencesLabels.translate(displayText);
        }

        public String getDisplayText() {
            return displayText;
        }
    }
}
