/*
 * Builds the transcript interest level list for filters saved before it existed. The saved filters
 * are indexed by name, and nothing changes if the list was saved or if the tree has no live list.
 * Otherwise a saved line string is converted through a temporary
 * SeqVarInterestListFilterPrefValue. Without such a line, the list takes the value and enabled
 * state of the default from EventFilterPref.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.PrefSerializeCategory;
import bd.nexus.view.preferences.SeqVarInterestListFilterPrefValue;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Version 4 replaced the transcript interest level line ("remove events below this level") by a
 * list of the levels to remove. Filters saved without the list get it from the saved line, with
 * every level ranked below the line checked and the line's enabled state; without a saved line
 * the list takes its default.
 */
public class InterestLevelPrefMigration_v4 implements PreferenceMigration {

    /**
     * Package-private, so visible to the other classes of this package.
     */
    static final String INTEREST_LINE_ID = "SEQVAR_TRANSCRIPT_INTEREST_LINE";
    static final String INTEREST_LIST_ID = "SEQVAR_TRANSCRIPT_INTEREST_LIST_FILTER";

    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree) {
        JSONObject parsedFilters = parsed.get(PrefSerializeCategory.FILTERS);
        if (parsedFilters == null) {
            return;
        }

        Map<String, JSONObject> savedByName = new HashMap<>();
        for (Object o : (JSONArray) parsedFilters.get("filters")) {
            JSONObject jsonObj = (JSONObject) o;
            // When two saved entries share a name, the later one replaces the earlier in the map.
            savedByName.put((String) jsonObj.get("name"), jsonObj);
        }
        if (savedByName.containsKey(INTEREST_LIST_ID)) {
            return;
        }

        SeqVarInterestListFilterPrefValue livePref =
                (SeqVarInterestListFilterPrefValue) prefTree.getEventFilterPreferencesByName().get(INTEREST_LIST_ID);
        if (livePref == null) {
            return;
        }

        JSONObject savedLine = savedByName.get(INTEREST_LINE_ID);
        // A line saved as any JSON type other than a string counts as no line and falls to the
        // default.
        if (savedLine != null && savedLine.get("value") instanceof String) {
            SeqVarInterestListFilterPrefValue fromLine = new SeqVarInterestListFilterPrefValue(prefTree,
                    livePref.getName(), livePref.getDisplayName(), (String) savedLine.get("value"));
            livePref.setValue(fromLine.getValue());
            // An absent or non-boolean "enabled" reads as false.
            livePref.setEnabled(Boolean.TRUE.equals(savedLine.get("enabled")));
        } else {
            // Every sequence variant default is built, but only the one named INTEREST_LIST_ID is
            // used.
            for (EventFilterPreferenceValue defaultPref : EventFilterPref.initSeqVarFilterPreferences(prefTree)) {
                if (INTEREST_LIST_ID.equals(defaultPref.getName())) {
                    livePref.setValue(((SeqVarInterestListFilterPrefValue) defaultPref).getValue());
                    livePref.setEnabled(defaultPref.isEnabled());
                }
            }
        }
    }
}
