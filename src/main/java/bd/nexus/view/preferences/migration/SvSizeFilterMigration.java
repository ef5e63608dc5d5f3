/*
 * Covers the structural variant size filters, a minimum and a maximum for each of five variant
 * types. The ten ids go to BasicFilterPrefMigration, and createDefaultPrefs supplies the defaults
 * from EventFilterPref.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.preferences.EventFilterPreferenceValue;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Migrate the filters on the size of structural variants, per variant type.
 */
public class SvSizeFilterMigration extends BasicFilterPrefMigration {

    /**
     * The five LESS ids come first, then the five GREATER ids, with the variant types in the same
     * order.
     */
    private static final List<String> PREF_IDS = Arrays.asList(
            EventFilterPref.SV_REMOVE_INSERTION_LESS_ID,
            EventFilterPref.SV_REMOVE_DELETION_LESS_ID,
            EventFilterPref.SV_REMOVE_TANDEM_DUP_LESS_ID,
            EventFilterPref.SV_REMOVE_INVERTED_DUP_LESS_ID,
            EventFilterPref.SV_REMOVE_INVERSION_LESS_ID,
            EventFilterPref.SV_REMOVE_INSERTION_GREATER_ID,
            EventFilterPref.SV_REMOVE_DELETION_GREATER_ID,
            EventFilterPref.SV_REMOVE_TANDEM_DUP_GREATER_ID,
            EventFilterPref.SV_REMOVE_INVERTED_DUP_GREATER_ID,
            EventFilterPref.SV_REMOVE_INVERSION_GREATER_ID
    );

    SvSizeFilterMigration() {
        super(PREF_IDS);
    }

    @Override
    protected Iterator<EventFilterPreferenceValue> createDefaultPrefs(PrefTree prefTree) {
        // Uses the same array source as PcntBngFilterMigration, and the whole array is iterated.
        return Arrays.stream(EventFilterPref.initSvFilterPreferences(prefTree)).iterator();
    }
}
