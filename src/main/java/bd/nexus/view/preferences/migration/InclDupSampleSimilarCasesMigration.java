package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.drilldown.SimilarCasesOptions;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.EnumMap;

import org.json.simple.JSONObject;

/**
 * Enables the duplicate sample query mode and sets it to include duplicate samples
 * when the parsed similar cases query preferences lack it.
 */
public class InclDupSampleSimilarCasesMigration implements PreferenceMigration {

    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree) {
        JSONObject parsedQueryPref = parsed.get(PrefSerializeCategory.SIMILAR_PREVIOUS_CASES_QUERY);
        // Without the parsed query category nothing is migrated.
        if (parsedQueryPref == null) {
            return;
        }

        prefTree.getDuplicateSampleQueryModePrefValue();

        Object obj = parsedQueryPref.get("dupSampleQueryMode");
        // Only an absent or null mode entry triggers this; any stored mode is kept as it is.
        if (obj == null) {
            // pref isn't there to be migrated
            prefTree.getDuplicateSampleQueryModePrefValue().setEnabled(true);
            prefTree.getDuplicateSampleQueryModePrefValue().setValue(SimilarCasesOptions.DupSampleQueryMode.INCLUDE_DUP_SAMPLES);
        }
    }
}
