/*
 * Covers the text search of the events table. Its single id goes to BasicFilterPrefMigration, and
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
 * Migrate the text search of the events table.
 */
public class StringSearchFilterMigration extends BasicFilterPrefMigration {

    private static final List<String> PREF_IDS = Arrays.asList(
            EventFilterPref.STRING_SEARCH
    );

    StringSearchFilterMigration() {
        super(PREF_IDS);
    }

    @Override
    protected Iterator<EventFilterPreferenceValue> createDefaultPrefs(PrefTree prefTree) {
        // Arrays.asList over a single argument makes a one-element list for the iterator.
        return Arrays.asList(EventFilterPref.initStringSearchFilterPreference(prefTree)).iterator();
    }
}
