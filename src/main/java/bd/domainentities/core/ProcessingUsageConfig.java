/*
 * Reads and writes one small setting kept as usage-warning.json in the given store. Each getter
 * reads it anew, so the values follow the store. Without a stored setting, percentage mode with
 * its default threshold is reported.
 */
package bd.domainentities.core;

import bd.dbentities.core.DataStore;

/**
 * The site's choice of when to warn about licence usage: the warning mode and its threshold, kept
 * in the system data store.
 */
public class ProcessingUsageConfig {

    private static final String NAME = "usage-warning.json";

    private final DataStore store;

    public ProcessingUsageConfig(DataStore store) {
        this.store = store;
    }

    public String getWarningOptionMode() {
        return setting().warningOption;
    }

    public int getUsageThreshold() {
        return setting().usageThreshold;
    }

    /** Sets the mode with that mode's default threshold. */
    public void setUsageWarningNoThreshold(String warningOption) {
        // Only the count-based mode gets the count default; any other mode string, including
        // unknown ones, gets the percentage default.
        int threshold = LicenseWarningUsageApi.COUNT_BASED().equals(warningOption)
                ? LicenseWarningUsageApi.DEFAULT_COUNT_BASED_THRESHOLD()
                : LicenseWarningUsageApi.DEFAULT_PERCENTAGE_THRESHOLD();
        store.write(NAME, new Setting(warningOption, threshold));
    }

    public void setUsageWarningAndThresholdSetting(String warningOption, int usageThreshold) {
        store.write(NAME, new Setting(warningOption, usageThreshold));
    }

    private Setting setting() {
        // Nothing is written when the setting is missing; the default exists only in memory until
        // a setter stores one.
        Setting setting = store.read(NAME, Setting.class);
        return setting != null
                ? setting
                : new Setting(LicenseWarningUsageApi.PERCENTAGE(), LicenseWarningUsageApi.DEFAULT_PERCENTAGE_THRESHOLD());
    }

    /**
     * Field names are the keys of the stored setting.
     */
    private static final class Setting {
        private final String warningOption;
        private final int usageThreshold;

        Setting(String warningOption, int usageThreshold) {
            this.warningOption = warningOption;
            this.usageThreshold = usageThreshold;
        }
    }
}
