/*
 * Clears the panel selection when the saved filters carry no entry under its name. The FILTERS
 * category is scanned for the live preference's name. Only if nothing matches is the value set to
 * an empty string and the filter disabled.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.GenePanelPrefValue;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.EnumMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Not a change of the stored form: the panel selection is one instance that the tree keeps across
 * loads, so filters saved without a panel selection would keep the panel of whatever was loaded
 * before. Such filters select no panel, and the panel filter is switched off.
 */
public class PanelSelectionPrefPseudoMigration implements PreferenceMigration {

    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree) {
        JSONObject parsedFilters = parsed.get(PrefSerializeCategory.FILTERS);
        if (parsedFilters == null) {
            return;
        }

        GenePanelPrefValue panelPref = prefTree.getPanelSelectionListPref();
        for (Object o : (JSONArray) parsedFilters.get("filters")) {
            // Any saved entry with that name ends the migration, whatever value it holds.
            if (panelPref.getName().equals(((JSONObject) o).get("name"))) {
                return;
            }
        }
        panelPref.setValue("");
        panelPref.setEnabled(false);
    }
}
