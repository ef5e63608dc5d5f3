/*
 * Sets the live minimum similarity score from a query saved before version 3. With no
 * "similarityScore" object, the score takes the default and is enabled. An object without "name"
 * is read in its version 3 form, and its value and enabled state are copied over. An object with a
 * name is left as the tree applied it.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.DoubleFilterValue;
import bd.nexus.view.preferences.PrefSerializeCategory;
import bd.nexus.view.preferences.SimilarCasesQueryPref;

import java.util.EnumMap;

import org.json.simple.JSONObject;

/**
 * Before version 3 the minimum similarity score was stored without the preference name, which the
 * tree needs to apply it. Such a score is carried over with its enabled state; a query saved
 * without any score gets the default score, enabled. A score saved under another name is left
 * alone.
 */
public class SimilarityScorePrefMigration_v3 implements PreferenceMigration {

    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree) {
        JSONObject parsedQueryPref = parsed.get(PrefSerializeCategory.SIMILAR_PREVIOUS_CASES_QUERY);
        if (parsedQueryPref == null) {
            return;
        }

        DoubleFilterValue scorePref = prefTree.getSimilarityScorePrefFilterValue();
        JSONObject simObj = (JSONObject) parsedQueryPref.get("similarityScore");
        if (simObj == null) {
            scorePref.setValue(SimilarCasesQueryPref.DEFAULT_MINIMUM_SIMILARITY_SCORE);
            scorePref.setEnabled(true);
        } else if (!simObj.containsKey("name")) {
            // Example: {"value": 0.8} with no "enabled" key gives a score of 0.8 with the filter
            // disabled.
            NumericalFilterValue_v3<Double> oldPref = NumericalFilterValue_v3.deserializeDouble(simObj);
            scorePref.setValue(oldPref.value);
            scorePref.setEnabled(oldPref.enabled);
        }
    }
}
