package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Migrations for filter preferences supporting simple cases.
 * This class should be extended with a specific list of preference names to be migrated.
 * Every preference from that list that is missing in the parsed filters is reset to the
 * value and enabled state of its default preference.
 */
public abstract class BasicFilterPrefMigration implements PreferenceMigration {

    private final List<String> prefKeysToMigrate;

    /**
     * Creates migration supporting the preferences identified by the given keys.
     *
     * @param prefKeys Keys of the preferences to be migrated
     */
    BasicFilterPrefMigration(List<String> prefKeys) {
        prefKeysToMigrate = prefKeys;
    }

    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree) {
        JSONObject parsedFilters = parsed.get(PrefSerializeCategory.FILTERS);
        // Without a parsed filter category there is nothing to compare against, so live
        // preferences are left untouched.
        if (parsedFilters == null) {
            return;
        }

        // Start from every key to migrate and strike off each name found in the parsed filters;
        // whatever remains was absent from the saved preferences. Duplicate or unknown parsed
        // names do no harm, since removing an absent element changes nothing.
        Set<String> missingPrefNames = new HashSet<>(prefKeysToMigrate);
        for (Object parsedFilter : (JSONArray) parsedFilters.get("filters")) {
            JSONObject jsonObj = (JSONObject) parsedFilter;
            String parsedFilterName = (String) jsonObj.get("name");
            missingPrefNames.remove(parsedFilterName);
        }

        if (!missingPrefNames.isEmpty()) {
            Map<String, EventFilterPreference> prefsByName = prefTree.getEventFilterPreferencesByName();
            // The iterator may yield many defaults; only those whose names are still missing are
            // applied.
            Iterator<EventFilterPreferenceValue> walker = createDefaultPrefs(prefTree);
            while (walker.hasNext()) {
                EventFilterPreferenceValue defaultPref = walker.next();

                String prefName = defaultPref.getName();
                if (missingPrefNames.contains(prefName)) {
                    EventFilterPreferenceValue livePref = (EventFilterPreferenceValue) prefsByName.get(prefName);
                    // A default with no live counterpart is skipped.
                    if (livePref != null) {
                        livePref.setValue(defaultPref.getValue());
                        livePref.setEnabled(defaultPref.isEnabled());
                    }
                }
            }
        }
    }

    /**
     * Creates the default preferences used for migration.
     *
     * @param prefTree Preferences in live application
     * @return An iterator over the preference values used as default for migration
     */
    protected abstract Iterator<EventFilterPreferenceValue> createDefaultPrefs(PrefTree prefTree);
}
