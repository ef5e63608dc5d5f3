/*
 * Applies only when the parsed similar cases query category exists but lacks a seqvarQueryMode
 * key. In that case it sets the live seqvar query mode to allele specific and enables it, and an
 * absent category leaves the tree unchanged.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.drilldown.SimilarCasesOptions;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.EnumMap;

import org.json.simple.JSONObject;

public class SeqvarSimilarCaseModePrefMigration implements PreferenceMigration {

    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree) {
        JSONObject parsedPrefCat = parsed.get(PrefSerializeCategory.SIMILAR_PREVIOUS_CASES_QUERY);
        if (parsedPrefCat == null) {
            return;
        }

        // containsKey means a key stored with a null value counts as present and is not migrated.
        if (!parsedPrefCat.containsKey("seqvarQueryMode")) {
            prefTree.getSeqvarQueryModePrefValue().setValue(SimilarCasesOptions.SeqvarQueryMode.ALLELE_SPECIFIC);
            prefTree.getSeqvarQueryModePrefValue().setEnabled(true);
        }
    }
}
