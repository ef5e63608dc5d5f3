/*
 * Covers the filter on VCF FILTER tags. Its single id goes to BasicFilterPrefMigration, and
 * createDefaultPrefs wraps the one default from EventFilterPref in a list.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.preferences.EventFilterPreferenceValue;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Migrate the filter on the VCF FILTER tags of the events.
 */
public class VcfFilterTagFilterMigration extends BasicFilterPrefMigration {

    private static final List<String> PREF_IDS = Arrays.asList(
            EventFilterPref.VCF_FILTER_TAG
    );

    VcfFilterTagFilterMigration() {
        super(PREF_IDS);
    }

    @Override
    protected Iterator<EventFilterPreferenceValue> createDefaultPrefs(PrefTree prefTree) {
        // The one default from initFilterTagFilterPreference is wrapped in a one-element list, as
        // in StringSearchFilterMigration.
        return Arrays.asList(EventFilterPref.initFilterTagFilterPreference(prefTree)).iterator();
    }
}
