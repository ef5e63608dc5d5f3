/*
 * Covers the filter on how often a structural variant appears in control samples. Its single id
 * goes to BasicFilterPrefMigration, and createDefaultPrefs supplies the defaults from
 * EventFilterPref.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.preferences.EventFilterPreferenceValue;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Migrate the filter on how often a structural variant is seen in the control samples.
 */
public class PcntBngFilterMigration extends BasicFilterPrefMigration {

    private static final List<String> PREF_IDS = Arrays.asList(
            EventFilterPref.SV_PCNT_BNG_ID
    );

    PcntBngFilterMigration() {
        super(PREF_IDS);
    }

    @Override
    protected Iterator<EventFilterPreferenceValue> createDefaultPrefs(PrefTree prefTree) {
        // The iterator runs over the whole array from initSvFilterPreferences, the same source
        // SvSizeFilterMigration uses.
        return Arrays.stream(EventFilterPref.initSvFilterPreferences(prefTree)).iterator();
    }
}
