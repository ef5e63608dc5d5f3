/*
 * Resets the SV_VAF_LESS and SV_VAF_GREATER filters when they are absent from the parsed filters.
 * The defaults come from the SV filter set and are matched by name in the base class.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.preferences.EventFilterPreferenceValue;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Migrate filters for structural variant allele fraction (VAF) range.
 */
public class SvVafFilterMigration extends BasicFilterPrefMigration {

    /**
     * Each id is checked on its own. If only SV_VAF_GREATER was saved, just SV_VAF_LESS is reset.
     */
    private static final List<String> SV_VAF_FILTER_PREF_IDS = Arrays.asList(
            "SV_VAF_LESS",
            "SV_VAF_GREATER"
    );

    SvVafFilterMigration() {
        super(SV_VAF_FILTER_PREF_IDS);
    }

    @Override
    protected Iterator<EventFilterPreferenceValue> createDefaultPrefs(PrefTree prefTree) {
        return Arrays.stream(EventFilterPref.initSvFilterPreferences(prefTree)).iterator();
    }
}
