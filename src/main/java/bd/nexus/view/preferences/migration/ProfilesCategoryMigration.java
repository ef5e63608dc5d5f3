/*
 * Carries the global similarity profile selection from the similar previous cases query into the
 * tree when the parsed data has no PROFILES category. The array under the query's key is copied as
 * strings and handed to setSelectedGlobalSimilarityProfiles.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The selected global similarity profiles used to be saved with the similar previous cases query,
 * before they got a category of their own. When no profiles category was parsed, a selection
 * found in the query is taken over.
 */
public class ProfilesCategoryMigration implements PreferenceMigration {

    private static final String PROFILES_KEY = "globalSimilarityProfiles";

    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree) {
        JSONObject parsedQueryPref = parsed.get(PrefSerializeCategory.SIMILAR_PREVIOUS_CASES_QUERY);
        // A parsed PROFILES category takes precedence, and without a parsed query there is nothing
        // to carry over.
        if (parsed.get(PrefSerializeCategory.PROFILES) != null || parsedQueryPref == null) {
            return;
        }

        JSONArray oldProfiles = (JSONArray) parsedQueryPref.get(PROFILES_KEY);
        // A query without the key leaves the selection as loaded; an empty array selects no
        // profiles.
        if (oldProfiles != null) {
            List<String> profiles = new ArrayList<>();
            for (Object profile : oldProfiles) {
                profiles.add((String) profile);
            }
            prefTree.setSelectedGlobalSimilarityProfiles(profiles);
        }
    }
}
