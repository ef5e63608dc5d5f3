/*
 * Migrates the quick-filter preferences of four event types by passing their ids to
 * BasicFilterPrefMigration and supplying default values for them. createDefaultPrefs builds those
 * defaults from the pref tree through EventFilterPref, joining the copy number, SNP, sequence
 * variant and SV sets in that order into one iterator.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.preferences.EventFilterPreferenceValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Migrate the quick filters that show or hide each event type (copy number, allelic, sequence
 * variant and structural variant events).
 */
public class QuickFilterMigration extends BasicFilterPrefMigration {

    private static final List<String> QUICK_FILTER_PREF_IDS = Arrays.asList(
            EventFilterPref.CN_EVENTS,
            EventFilterPref.SNP_EVENTS,
            EventFilterPref.SEQVAR_EVENTS,
            EventFilterPref.SV_EVENTS
    );

    QuickFilterMigration() {
        super(QUICK_FILTER_PREF_IDS);
    }

    @Override
    protected Iterator<EventFilterPreferenceValue> createDefaultPrefs(PrefTree prefTree) {
        List<EventFilterPreferenceValue> defaults = new ArrayList<>();
        defaults.addAll(Arrays.asList(EventFilterPref.initCNFilterPreferences(prefTree)));
        defaults.addAll(Arrays.asList(EventFilterPref.initSNPFilterPreferences(prefTree)));
        // initSeqVarFilterPreferences returns a collection rather than an array, so it is added
        // directly instead of through Arrays.asList.
        defaults.addAll(EventFilterPref.initSeqVarFilterPreferences(prefTree));
        defaults.addAll(Arrays.asList(EventFilterPref.initSvFilterPreferences(prefTree)));
        return defaults.iterator();
    }
}
