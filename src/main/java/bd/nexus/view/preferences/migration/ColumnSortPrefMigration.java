/*
 * Installs the built-in default column sort on the live tree when the parsed columns category
 * exists but no column entry carries a sorting priority or sort order key.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.BuiltinColumnPrefs;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.EnumMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Applies the default column sort when none of the parsed columns has any sort preference.
 */
class ColumnSortPrefMigration implements PreferenceMigration {

    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree) {
        JSONObject parsedFilters = parsed.get(PrefSerializeCategory.COLUMNS);
        if (parsedFilters == null) {
            return;
        }

        JSONArray arr = (JSONArray) parsedFilters.get("columns");
        // allMatch is true for an empty array, so an empty columns list also gets the default
        // sort. A single column holding either key keeps the parsed sort.
        boolean allMissingSort = arr.stream().allMatch(o -> {
            JSONObject jsonObj = (JSONObject) o;
            boolean hasPriority = jsonObj.containsKey("sortingPriority");
            boolean hasOrder = jsonObj.containsKey("sortOrder");
            return !hasPriority && !hasOrder;
        });

        if (allMissingSort) {
            prefTree.setColumnSort(BuiltinColumnPrefs.DEFAULT_COLUMN_SORT);
        }
    }
}
