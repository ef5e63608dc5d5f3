/*
 * Adapts a TablePreferencesTarget to LayoutEditorPanel for table columns: the editor's groups,
 * layout and labels come from the target. Applying a layout sets each column's showing flag,
 * stores the order and fires one change. The editor reloads on table preference and structure
 * changes. The page gains a scope bar below the editor when the target is a PrefTree with a
 * current storage identifier.
 */
package bd.nexus.view.cn.preftree;

import bd.uiutil.I18nSampleReviewTablePreferencesLabels;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The Table page of the display preferences: which columns the events table shows, and in which
 * order.
 */
public class TablePrefTree {

    private final TablePreferencesTarget prefs;
    private final LayoutEditorPanel<ColumnPreference> editor;
    private final JComponent component;

    public TablePrefTree(TablePreferencesTarget prefs) {
        this.prefs = prefs;
        this.editor = new LayoutEditorPanel<ColumnPreference>("Shown columns, in order") {
            @Override
            LinkedHashMap<String, List<ColumnPreference>> getGroups() {
                return columnGroups();
            }

            @Override
            List<ColumnPreference> getShownItems() {
                return prefs.getColumnLayout();
            }

            @Override
            void applyLayout(List<ColumnPreference> layout, List<ColumnPreference> hidden) {
                // Hidden and shown are disjoint, so each column ends up with a single flag. The
                // flags are set before the layout is stored and the single change event fires.
                for (ColumnPreference p : hidden) {
                    p.setIsShowing(false);
                }
                for (ColumnPreference p : layout) {
                    p.setIsShowing(true);
                }
                prefs.setColumnLayout(layout);
                prefs.fireTablePreferencesChanged();
            }

            @Override
            String itemLabel(ColumnPreference item) {
                return I18nSampleReviewTablePreferencesLabels.translate(item.getColumnName());
            }

            @Override
            String itemDescription(ColumnPreference item) {
                return item.getDescription();
            }

            @Override
            boolean isEditable() {
                return prefs.isEditable();
            }
        };

        // Reloads on layout changes and on structural changes that alter the available columns.
        prefs.addTablePreferencesListener(editor::reload);
        prefs.addStructureListener(editor::reload);
        editor.reload();

        PrefScopeBar scopeBar = PrefScopeBar.forTree(prefs);
        if (scopeBar == null) {
            component = editor;
        } else {
            component = new JPanel(new BorderLayout());
            component.add(editor, BorderLayout.CENTER);
            component.add(scopeBar, BorderLayout.SOUTH);
        }
    }

    private LinkedHashMap<String, List<ColumnPreference>> columnGroups() {
        List<ColumnPreference> regions = new ArrayList<>(prefs.getRegionColumnPreferences());
        List<ColumnPreference> rules = new ArrayList<>(prefs.getRuleColumnPreferences());
        List<ColumnPreference> customVcf = new ArrayList<>(prefs.getCustomVcfColumnPreferences());
        List<ColumnPreference> general = new ArrayList<>(prefs.getColumnPreferences());
        // Columns of the other three groups are taken out, so the general group lists only columns
        // that belong to none of them.
        general.removeAll(regions);
        general.removeAll(rules);
        general.removeAll(customVcf);

        // Insertion order is the order of the groups in the tree.
        LinkedHashMap<String, List<ColumnPreference>> groups = new LinkedHashMap<>();
        groups.put("Event Columns", general);
        groups.put("Region Columns", regions);
        groups.put("Decision Tree Columns", rules);
        groups.put("Custom VCF Columns", customVcf);
        return groups;
    }

    public JComponent getComponent() {
        return component;
    }
}
