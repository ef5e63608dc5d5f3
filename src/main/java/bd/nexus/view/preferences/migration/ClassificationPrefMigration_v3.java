/*
 * Gives the live classification filter its default when the saved filters lack a usable
 * classification list. The saved entry is looked up by name in the FILTERS category. Unless its
 * value is a JSON array, every classification on the tree's preference is set to PASS and the
 * filter is enabled.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.NamedProperty;
import bd.nexus.view.cn.drilldown.filter.graph.node.FilterAction;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.ClassificationPrefValue;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.EnumMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The classification filter is one instance that the tree keeps across loads, so saved filters
 * without a classification list, or with one in the form used before version 3, would leave the
 * actions of whatever was loaded before. Those filters get the default: every classification
 * passes, and the filter is enabled.
 */
public class ClassificationPrefMigration_v3 implements PreferenceMigration {

    private static final String CLASSIFICATION_PREF_NAME = "Classified Events";

    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree) {
        JSONObject parsedFilters = parsed.get(PrefSerializeCategory.FILTERS);
        if (parsedFilters == null) {
            return;
        }

        JSONObject saved = null;
        // The scan does not stop at a match, so when two entries share the name, the last one
        // decides.
        for (Object o : (JSONArray) parsedFilters.get("filters")) {
            JSONObject jsonObj = (JSONObject) o;
            if (CLASSIFICATION_PREF_NAME.equals(jsonObj.get("name"))) {
                saved = jsonObj;
            }
        }

        // A saved array, even an empty one, leaves the loaded actions untouched. An absent entry,
        // or a value of any other JSON type, takes the default.
        if (saved == null || !(saved.get("value") instanceof JSONArray)) {
            ClassificationPrefValue livePref = (ClassificationPrefValue) prefTree.getNamedFilterPreference(CLASSIFICATION_PREF_NAME);
            for (NamedProperty<String> prop : livePref.getValue()) {
                livePref.setFilterAction(prop.getName(), FilterAction.PASS);
            }
            livePref.setEnabled(true);
        }
    }
}
