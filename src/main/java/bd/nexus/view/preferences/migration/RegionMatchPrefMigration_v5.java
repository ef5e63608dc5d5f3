/*
 * Checks the parsed filter list for eight region match filter names covering CN, SNP, SEQVAR and
 * SV. When any of them is absent, it copies the value and enabled state from freshly built
 * defaults onto the live filter preferences whose names were not parsed. The parsed filters are
 * first indexed by name, then compared against the fixed id list, and finally the defaults from
 * EventFilterPref.regionMatchFilters are walked.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Resets region match filter preferences missing in the parsed filters to their defaults.
 */
public class RegionMatchPrefMigration_v5 implements PreferenceMigration {
    private static final List<String> regionMatchPrefIds = Arrays.asList(
            // CN
            "CN_REGION_MATCH_MAX_FREQUENCY",
            "CN_REGION_MATCH_MAX_COUNT",
            // SNP
            "SNP_REGION_MATCH_MAX_FREQUENCY",
            "SNP_REGION_MATCH_MAX_COUNT",
            // SEQVAR
            "SEQVAR_REGION_MATCH_MAX_FREQUENCY",
            "SEQVAR_REGION_MATCH_MAX_COUNT",
            // SV
            "SV_REGION_MATCH_MAX_FREQUENCY",
            "SV_REGION_MATCH_MAX_COUNT");

    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree) {
        JSONObject parsedFilters = parsed.get(PrefSerializeCategory.FILTERS);
        if (parsedFilters == null) {
            return;
        }

        JSONArray arr = (JSONArray) parsedFilters.get("filters");
        // A duplicate name overwrites the earlier entry. Only the key set is used afterwards, so
        // duplicates change nothing.
        Map<String, JSONObject> objsByName = new HashMap<>();
        for (Object o : arr) {
            JSONObject jsonObj = (JSONObject) o;
            String name = (String) jsonObj.get("name");
            objsByName.put(name, jsonObj);
        }

        Set<String> filterKeys = objsByName.keySet();
        Map<String, EventFilterPreference> prefsByName = prefTree.getEventFilterPreferencesByName();

        // containsAll acts as a gate: when all eight ids were parsed, the defaults are never
        // built.
        boolean anyMissing = !filterKeys.containsAll(regionMatchPrefIds);
        if (anyMissing) {
            List<EventFilterPreferenceValue> defaultPrefs = EventFilterPref.regionMatchFilters(prefTree);
            for (EventFilterPreferenceValue defaultPref : defaultPrefs) {
                String prefName = defaultPref.getName();
                // The test uses the parsed key set rather than regionMatchPrefIds, so any default
                // whose name was not parsed is reset. For example, if only
                // CN_REGION_MATCH_MAX_COUNT is missing, that one live preference gets the default
                // value and enabled flag.
                if (!filterKeys.contains(prefName)) {
                    // The lookup result is used directly, so the live tree must hold a preference
                    // for every default name returned.
                    EventFilterPreferenceValue livePref = (EventFilterPreferenceValue) prefsByName.get(prefName);
                    livePref.setValue(defaultPref.getValue());
                    livePref.setEnabled(defaultPref.isEnabled());
                }
            }
        }
    }
}
