/*
 * Fills in SV similar cases query settings that the parsed similar cases category lacks, checking
 * six keys independently so only absent settings change. The padding and length ratio settings
 * each split one old setting into del/dup and ins/ivd variants. When the old object was parsed,
 * its value and enabled flag are copied to both variants; otherwise fixed defaults are written.
 * The remaining keys are reset to constants, and nothing happens when the category itself is
 * absent.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.DoubleFilterValue;
import bd.nexus.view.preferences.LongFilterValue;
import bd.nexus.view.preferences.PrefSerializeCategory;
import bd.nexus.view.preferences.SimilarCasesQueryPref;

import java.util.EnumMap;

import org.json.simple.JSONObject;

/**
 * Migrate SV-specific similar cases query preferences.
 *
 * Each relevant individual property is checked for presence, and missing ones are
 * migrated from their obsolete counterpart where available or set to defaults.
 */
public class SvSimilarCasesPrefMigration implements PreferenceMigration {

    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree) {
        JSONObject parsedPrefCat = parsed.get(PrefSerializeCategory.SIMILAR_PREVIOUS_CASES_QUERY);
        if (parsedPrefCat == null) {
            return;
        }

        if (!parsedPrefCat.containsKey("svDelDupPadding")) {
            // check for a deserialized object to also migrate its state, not just its value
            JSONObject oldPaddingObj = (JSONObject) parsedPrefCat.get("svDePadding");
            LongFilterValue delDupPref = prefTree.getSvDelDupPaddingPrefValue();
            LongFilterValue insIvdPref = prefTree.getSvInsIvdPaddingPrefValue();
            if (oldPaddingObj != null) {
                // Both targets receive the same old value and flag. For example, an old padding of
                // 5000 that was enabled yields 5000, enabled, for both del/dup and ins/ivd.
                PreferenceMigration.NumericalFilterValue_v3<Long> oldPref = PreferenceMigration.NumericalFilterValue_v3.deserializeLong(oldPaddingObj);
                delDupPref.setValue(oldPref.value);
                delDupPref.setEnabled(oldPref.enabled);
                insIvdPref.setValue(oldPref.value);
                insIvdPref.setEnabled(oldPref.enabled);
            } else {
                // Without an old padding, both paddings become 10000, but only the ins/ivd padding
                // starts enabled.
                delDupPref.setValue(10000L);
                delDupPref.setEnabled(false);
                insIvdPref.setValue(10000L);
                insIvdPref.setEnabled(true);
            }
        }

        if (!parsedPrefCat.containsKey("delDupSvlenMinRatio")) {
            // check for a deserialized object to also migrate its state, not just its value
            JSONObject oldMinRatioObj = (JSONObject) parsedPrefCat.get("svlenMinRatio");
            DoubleFilterValue delDupPref = prefTree.getDelDupSvlenMinRatioPrefValue();
            DoubleFilterValue insIvdPref = prefTree.getInsIvdSvlenMinRatioPrefValue();
            if (oldMinRatioObj != null) {
                PreferenceMigration.NumericalFilterValue_v3<Double> oldPref = PreferenceMigration.NumericalFilterValue_v3.deserializeDouble(oldMinRatioObj);
                delDupPref.setValue(oldPref.value);
                delDupPref.setEnabled(oldPref.enabled);
                insIvdPref.setValue(oldPref.value);
                insIvdPref.setEnabled(oldPref.enabled);
            } else {
                // The ratio defaults are 0.5 and enabled for both kinds, unlike the padding
                // defaults, where del/dup starts disabled.
                delDupPref.setValue(0.5);
                delDupPref.setEnabled(true);
                insIvdPref.setValue(0.5);
                insIvdPref.setEnabled(true);
            }
        }

        if (!parsedPrefCat.containsKey("svDelDupOverlapPercent")) {
            prefTree.getSvDelDupOverlapPercentPrefValue().setValue(50.0);
            prefTree.getSvDelDupOverlapPercentPrefValue().setEnabled(false);
        }

        if (!parsedPrefCat.containsKey("svDelDupRegionQueryMode")) {
            // The presence check uses the svDelDupRegionQueryMode key, while the value is written
            // to the general SV region query mode preference.
            prefTree.getSvRegionQueryModePrefValue().setValue(SimilarCasesQueryPref.DEFAULT_SV_REGION_QUERY_MODE);
            prefTree.getSvRegionQueryModePrefValue().setEnabled(false);
        }

        if (!parsedPrefCat.containsKey("svGdPadding")) {
            prefTree.getSvGdPaddingPrefValue().setValue(50000L);
            prefTree.getSvGdPaddingPrefValue().setEnabled(true);
        }

        // Only the enabled flag is cleared for match direction; its current value is kept.
        if (!parsedPrefCat.containsKey("svMatchDir")) {
            prefTree.getSvMatchDirectionPrefValue().setEnabled(false);
        }
    }
}
