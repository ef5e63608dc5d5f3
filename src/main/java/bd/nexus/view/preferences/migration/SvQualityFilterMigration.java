/*
 * Resets the SV_QUALITY_LESS filter to its default value and enabled state when the parsed filters
 * omit it. The base class does the name check and the copying.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.preferences.EventFilterPreferenceValue;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Migrate the filter for structural variation call quality.
 */
public class SvQualityFilterMigration extends BasicFilterPrefMigration {

    private static final List<String> SV_QUALITY_FILTER_PREF_IDS = Arrays.asList(
            "SV_QUALITY_LESS"
    );

    SvQualityFilterMigration() {
        super(SV_QUALITY_FILTER_PREF_IDS);
    }

    @Override
    protected Iterator<EventFilterPreferenceValue> createDefaultPrefs(PrefTree prefTree) {
        // The defaults are the whole SV filter set; the base class applies only the entries whose
        // names are in its missing set.
        return Arrays.stream(EventFilterPref.initSvFilterPreferences(prefTree)).iterator();
    }
}
