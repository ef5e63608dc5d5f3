/*
 * Turns a serialized warning-mode key and a usage threshold into an immutable preference value.
 * The key is matched against the keys LicenseWarningUsageApi supplies for each WarningOptionMode,
 * and a key that matches none falls back to PERCENTAGE; the threshold is kept exactly as given.
 * Lombok adds getters, equals, hashCode, toString and an all-arguments constructor over the two
 * fields.
 */
package bd.nexus.admin;

import bd.domainentities.core.LicenseWarningUsageApi;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString
@AllArgsConstructor
@Getter
@EqualsAndHashCode
final class ProcessingUsagePref {
    /**
     * Fallback that valueOfSerialized returns when the stored key matches no mode.
     */
    private static final ProcessingUsagePref.WarningOptionMode DEFAULT_WARNING_OPTION_MODE = WarningOptionMode.PERCENTAGE;
    public static final int DEFAULT_USAGE_THRESHOLD_PERCENTAGE = LicenseWarningUsageApi.DEFAULT_PERCENTAGE_THRESHOLD();
    public static final int DEFAULT_USAGE_THRESHOLD_COUNT = LicenseWarningUsageApi.DEFAULT_COUNT_BASED_THRESHOLD();

    private final ProcessingUsagePref.WarningOptionMode warningOptionMode;
    /**
     * Stored as passed in, with no range check here.
     */
    private final int usageThreshold;

    private ProcessingUsagePref(String warningOptionModeSerialized, int usageThresholdSerialized) {
        warningOptionMode = WarningOptionMode.valueOfSerialized(warningOptionModeSerialized);
        this.usageThreshold = usageThresholdSerialized;
    }

    static ProcessingUsagePref interpretPrefs(String warningOptionModeSerialized, int usageThresholdSerialized) {
        return new ProcessingUsagePref(warningOptionModeSerialized, usageThresholdSerialized);
    }

    enum WarningOptionMode {
        PERCENTAGE(LicenseWarningUsageApi.PERCENTAGE(), "Percent based warning"),
        COUNT_BASED(LicenseWarningUsageApi.COUNT_BASED(), "Count based warning"),
        NO_WARNING(LicenseWarningUsageApi.NO_WARNING(), "No warning");

        final String key;
        final String displayText;

        /**
         * Linear scan over the constants using case-sensitive equals; the first key that matches
         * wins.
         */
        static ProcessingUsagePref.WarningOptionMode valueOfSerialized(String serializedValue) {
            for (ProcessingUsagePref.WarningOptionMode warningOption : values()) {
                if (warningOption.key.equals(serializedValue)) {
                    return warningOption;
                }
            }
            return DEFAULT_WARNING_OPTION_MODE;
        }

        /**
         * The string form is the human-readable text, so name() is the way to get the constant's
         * identifier.
         */
        @Override
        public String toString() {
            return displayText;
        }

        WarningOptionMode(String key, String displayText) {
            this.key = key;
            this.displayText = displayText;
        }

        public String getKey() {
            return key;
        }

        public String getDisplayText() {
            return displayText;
        }
    }
}
