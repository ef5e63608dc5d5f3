/*
 * Fills in interest list entries that a saved filter leaves out. It acts on each of the three
 * listed filters that was saved as a JSON array and is held live by the tree. Every live entry
 * whose name the saved array lacks takes that entry's value from the default preference
 * EventFilterPref builds.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.NamedProperty;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.PrefSerializeCategory;
import bd.nexus.view.preferences.PropertyListPreferenceValue;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Version 6.0 added consequences and predictors to the interest level lists. A saved list names
 * only the entries of its time; the entries it lacks would keep whatever values were loaded
 * before, so they get their default values instead.
 */
public class InterestLevelMigration_v_6_0 implements PreferenceMigration {

    /**
     * Matched with equals against the saved names and the default preference names, so each id
     * must be exactly the name its preference is saved under.
     */
    private static final List<String> INTEREST_LIST_PREF_IDS = Arrays.asList(
            "SEQVAR_TRANSCRIPT_INTEREST_LIST_FILTER",
            "SEQVAR_TRANCRIPT_PREDICTOR_INTEREST_LEVELS",
            "SEQVAR_TRANSCRIPT_PREDICTOR_FILTERS"
    );

    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree) {
        JSONObject parsedFilters = parsed.get(PrefSerializeCategory.FILTERS);
        if (parsedFilters == null) {
            return;
        }

        Map<String, EventFilterPreference> livePrefs = prefTree.getEventFilterPreferencesByName();
        // Left null until a missing entry is met, so loads whose lists are complete never build
        // defaults.
        Map<String, PropertyListPreferenceValue> defaultPrefs = null;

        for (Object o : (JSONArray) parsedFilters.get("filters")) {
            JSONObject jsonObj = (JSONObject) o;
            String name = (String) jsonObj.get("name");
            Object savedValue = jsonObj.get("value");
            // Skips filters outside the three ids, values that are not JSON arrays, and names the
            // tree holds no live preference for.
            if (!INTEREST_LIST_PREF_IDS.contains(name) || !(savedValue instanceof JSONArray) || livePrefs.get(name) == null) {
                continue;
            }

            Set<String> savedProps = new HashSet<>();
            for (Object item : (JSONArray) savedValue) {
                savedProps.add((String) ((JSONObject) item).get("name"));
            }

            PropertyListPreferenceValue<Object> livePref = (PropertyListPreferenceValue<Object>) livePrefs.get(name);
            for (NamedProperty<Object> prop : livePref.getValue()) {
                if (!savedProps.contains(prop.getName())) {
                    if (defaultPrefs == null) {
                        defaultPrefs = createDefaultPrefs(prefTree);
                    }
                    // Example: if a saved predictor list names A and B and the live list holds A,
                    // B and C, only C takes its default value; A and B keep what the load gave
                    // them.
                    livePref.setPropertyValue(prop.getName(), defaultPrefs.get(name).getPropertyValue(prop.getName()));
                }
            }
        }
    }

    /**
     * Keeps only the three interest list preferences out of the sequence variant defaults, keyed
     * by name for the lookup in migrate.
     */
    private Map<String, PropertyListPreferenceValue> createDefaultPrefs(PrefTree prefTree) {
        Map<String, PropertyListPreferenceValue> defaults = new HashMap<>();
        for (EventFilterPreferenceValue pref : EventFilterPref.initSeqVarFilterPreferences(prefTree)) {
            if (INTEREST_LIST_PREF_IDS.contains(pref.getName())) {
                defaults.put(pref.getName(), (PropertyListPreferenceValue) pref);
            }
        }
        return defaults;
    }
}
