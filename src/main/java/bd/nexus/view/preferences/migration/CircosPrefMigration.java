/*
 * Restores the live Circos preferences to their defaults only when the parsed preferences hold no
 * Circos category. When the category is present, the live tree is left untouched.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.EnumMap;

import org.json.simple.JSONObject;

/**
 * Resets the Circos preferences to default when no Circos category was parsed.
 */
public class CircosPrefMigration implements PreferenceMigration {

    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree) {
        JSONObject parsedCircosPref = parsed.get(PrefSerializeCategory.CIRCOS);
        if (parsedCircosPref == null) {
            prefTree.getCircosPreferences().resetToDefault();
        }
    }
}
