/*
 * Fills in the table window state when older preferences keep window settings under columns/window
 * and no window state category exists yet. It also gives an existing window state a default bottom
 * tab when it has none. migrate reads both categories from the parsed map and takes at most one of
 * the two paths. It writes results straight into the PrefTree it is given.
 */
package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.EnumMap;

import org.json.simple.JSONObject;

/**
 * Moves the window settings stored under columns/window into the table window
 * state when no window state category exists yet, and sets a default bottom
 * tab selection on an existing window state that has none.
 */
public class WindowSettingsPrefMigration implements PreferenceMigration {

    /**
     * Key inside the saved window state; when its value is missing or null, the bottom tab
     * selection is reset to the whole-genome default.
     */
    String BOT_TAB_KEY = "bottomTabSelection";
    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed,
                        PrefTree prefTree) {
        JSONObject parsedColumns = parsed.get(PrefSerializeCategory.COLUMNS);
        JSONObject parsedWindowCategory =
            parsed.get(PrefSerializeCategory.WINDOW_STATE);
        // migrate columns/window into the window state if no window state
        // category is present yet
        if (parsedWindowCategory == null && parsedColumns != null) {
            JSONObject parsedWindowState =
                (JSONObject) parsedColumns.get("window");
            if (parsedWindowState != null) {
                // Only reached when the columns category holds a "window" object, so
                // deserializeWindowState always gets a non-null map here.
                deserializeWindowState(parsedWindowState, prefTree);
            }
        }

        if (parsedWindowCategory != null) {
            JSONObject parsedWindowState = (JSONObject) parsedWindowCategory.get("windowState");
            migrateTabSelectionsOnly(parsedWindowState, prefTree);
        }
    }

    /**
     * Copies the geometry, device, divider and flag values from the legacy map. A key that is
     * absent stays null in the call. Both tab selections come from fixed defaults rather than from
     * the map.
     */
    private void deserializeWindowState(JSONObject window, PrefTree prefs) {
        Number x = null;
        Number y = null;
        Number w = null;
        Number h = null;
        Number device = null;
        Number lastDividerLocation = null;
        Boolean detached = null;
        PrefTree.TabSelection topTabSel = PrefTree.TabSelection.CIRCOS;
        PrefTree.BotTabSelection botTabSel = PrefTree.BotTabSelection.WHOLE_GENOME;
        Boolean hrdHideCnSnpCalls = null;

        if (window != null) {
            detached = (Boolean) window.get("detached");
            device = (Number) window.get("device");
            x = (Number) window.get("x");
            y = (Number) window.get("y");
            w = (Number) window.get("w");
            h = (Number) window.get("h");
            lastDividerLocation = (Number) window.get("lastDividerLocation");
            hrdHideCnSnpCalls = (Boolean) window.get("hrdHideCnSnpCalls");
        }

        // Passes the values in the order the PrefTree method declares: detached, divider, device,
        // x, y, w, h, top tab, bottom tab, flag.
        prefs.updateTableWindowState(detached, lastDividerLocation, device, x, y,
                                     w, h, topTabSel, botTabSel, hrdHideCnSnpCalls);
    }

    private boolean needsMigrateTabSelections(JSONObject window) {
        return window.get(BOT_TAB_KEY) == null;
    }

    /**
     * Rebuilds the current table window state with only the bottom tab changed, and stores it
     * back.
     */
    private void migrateTabSelectionsOnly(JSONObject window, PrefTree prefs) {
        if ( needsMigrateTabSelections(window)) {
            PrefTree.WindowState modifiedState = prefs.getTableWindowState()
                .withBotTabSelection(PrefTree.BotTabSelection.WHOLE_GENOME);
            prefs.setTableWindowState(modifiedState);
        }
    }
}
