/*
 * Covers the three in-silico predictor filter preferences. Their ids go to
 * BasicFilterPrefMigration, and createDefaultPrefs returns the sequence variant defaults that
 * EventFilterPref builds from the tree.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.preferences.EventFilterPreferenceValue;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Version 4.1 added the in-silico predictor filter: the action per predictor, the minimum interest
 * level per predictor and the minimum count of predictors. Filters saved without them get the
 * defaults.
 */
public class InterestLevelPrefMigration_v4_1 extends BasicFilterPrefMigration {

    /**
     * Each id must equal its saved preference name character for character. Two of these ids also
     * appear in InterestLevelMigration_v_6_0.
     */
    private static final List<String> PREDICTOR_PREF_IDS = Arrays.asList(
            "SEQVAR_TRANSCRIPT_PREDICTOR_FILTERS",
            "SEQVAR_TRANCRIPT_PREDICTOR_INTEREST_LEVELS",
            "SEQVAR_TRANCRIPT_PREDICTOR_MINIMUM_COUNT"
    );

    InterestLevelPrefMigration_v4_1() {
        super(PREDICTOR_PREF_IDS);
    }

    @Override
    protected Iterator<EventFilterPreferenceValue> createDefaultPrefs(PrefTree prefTree) {
        return EventFilterPref.initSeqVarFilterPreferences(prefTree).iterator();
    }
}
