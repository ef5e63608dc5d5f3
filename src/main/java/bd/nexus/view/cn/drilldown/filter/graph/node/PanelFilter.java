/*
 * The panel evaluator is set from outside, and the panel selection preference sets the enabled
 * flag and the panel name. basicFilter removes INPUT indexes that the evaluator places outside the
 * panel, but only while mightFilterEvents holds. Otherwise it keeps them all.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.preferences.EventFilterPreference;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

/**
 * While the panel selection preference is enabled with a panel chosen, shows only the events that
 * overlap the panel, as told by the panel evaluator for each event index.
 */
public class PanelFilter extends BasicPipelineNode implements PreferenceControlledNode {

    private static final String PANEL_SELECTION_ID = "Panel Selection";

    private IntPredicate inPanel;
    private boolean enabled;
    private String panelName;

    /**
     * @param inPanel tells whether the event at a model index overlaps the selected panel
     */
    public void setPanelEvaluator(IntPredicate inPanel) {
        this.inPanel = inPanel;
    }

    @Override
    public List<String> getPreferenceNames() {
        return Collections.singletonList(PANEL_SELECTION_ID);
    }

    @Override
    public <T> void setPreference(String name, EventFilterPreference<T> pref) {
        if (name.equals(PANEL_SELECTION_ID)) {
            enabled = pref.isEnabled();
            // The preference value must be a String or null, or the cast throws.
            panelName = (String) pref.getValue();
        }
    }

    @Override
    Map<String, List<Integer>> basicFilter(Map<String, List<Integer>> inputs) {
        // This is checked once per run. When it is false the predicate short-circuits, every index
        // is kept, and inPanel is never called.
        boolean filtering = mightFilterEvents();
        return split(inputs.get(INPUT), index -> filtering && !inPanel.test(index));
    }

    @Override
    public boolean mightFilterEvents() {
        // All four conditions must hold. A null or empty name counts as no panel chosen.
        return enabled && inPanel != null && panelName != null && !panelName.isEmpty();
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitPanelFilter(this);
    }
}
