/*
 * Sets each similar previous cases query setting that the parsed query lacks to its default. These
 * are the result limit with its enabled state, the sort key, the copy number and knowledge base
 * query modes, and the structural variant sort key. Each key is checked on its own, so a query
 * missing only one setting has only that one reset.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.LongFilterValue;
import bd.nexus.view.preferences.PrefSerializeCategory;
import bd.nexus.view.preferences.SimilarCasesQueryPref;

import java.util.EnumMap;

import org.json.simple.JSONObject;

/**
 * Sets the similar previous cases query settings that a saved query lacks to their defaults: the
 * result limit, the sort keys, and the copy number and knowledge base query modes. The other
 * settings of the query have migrations of their own.
 */
public class SimilarCasesQueryPrefMigration implements PreferenceMigration {

    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree) {
        JSONObject parsedQueryPref = parsed.get(PrefSerializeCategory.SIMILAR_PREVIOUS_CASES_QUERY);
        if (parsedQueryPref == null) {
            return;
        }

        // The test looks at the key alone, so a key present with any value, even null, leaves the
        // live setting as loaded.
        if (!parsedQueryPref.containsKey(SimilarCasesQueryPref.RESULT_LIMIT_SERIALIZE_KEY)) {
            LongFilterValue resultLimit = prefTree.getResultLimitCountPrefValue();
            // The result limit carries both a value and an enabled flag; the other settings here
            // take only a value.
            resultLimit.setValue(SimilarCasesQueryPref.DEFAULT_RESULT_LIMIT_COUNT);
            resultLimit.setEnabled(SimilarCasesQueryPref.DEFAULT_RESULT_LIMIT_ENABLED);
        }

        if (!parsedQueryPref.containsKey(SimilarCasesQueryPref.SORT_KEY)) {
            prefTree.getSortKeyPrefValue().setValue(SimilarCasesQueryPref.DEFAULT_SORT_KEY);
        }

        if (!parsedQueryPref.containsKey(SimilarCasesQueryPref.CN_QUERY_MODE)) {
            prefTree.getCnQueryModePrefValue().setValue(SimilarCasesQueryPref.DEFAULT_CN_QUERY_MODE);
        }

        if (!parsedQueryPref.containsKey(SimilarCasesQueryPref.KB_QUERY_MODE)) {
            prefTree.getKbQueryModePrefValue().setValue(SimilarCasesQueryPref.DEFAULT_KB_QUERY_MODE);
        }

        if (!parsedQueryPref.containsKey(SimilarCasesQueryPref.SV_SORT_KEY)) {
            prefTree.getSvSortKeyPrefValue().setValue(SimilarCasesQueryPref.DEFAULT_SV_SORT_KEY);
        }
    }
}
