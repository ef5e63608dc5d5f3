/*
 * Covers the copy number confidence score filter. The constructor passes its single id to
 * BasicFilterPrefMigration, and createDefaultPrefs supplies defaults that EventFilterPref builds
 * from the tree.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.preferences.EventFilterPreferenceValue;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Migrate the filter on the significance (confidence score) of copy number events.
 */
public class CnConfScoreFilterMigration extends BasicFilterPrefMigration {

    private static final List<String> PREF_IDS = Arrays.asList(
            EventFilterPref.CN_CONFIDENCE_SCORE_ID
    );

    CnConfScoreFilterMigration() {
        super(PREF_IDS);
    }

    @Override
    protected Iterator<EventFilterPreferenceValue> createDefaultPrefs(PrefTree prefTree) {
        // The iterator runs over the whole array from initCNFilterPreferences; nothing here
        // narrows it to PREF_IDS.
        return Arrays.stream(EventFilterPref.initCNFilterPreferences(prefTree)).iterator();
    }
}
