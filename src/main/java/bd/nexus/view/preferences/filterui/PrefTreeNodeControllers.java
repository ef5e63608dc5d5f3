/*
 * Implements all three node controller roles from one pref tree and the BuiltinFilter that maps
 * nodes to identifiers. Bypass state is stored by identifier, so nodes the BuiltinFilter cannot
 * identify always read as on, and setting their bypass does nothing.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.FilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.PanelFilter;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.BypassPreference;

/**
 * The node controllers of a sample's filter pipeline, backed by its pref tree: the bypass state
 * is the tree's "Node Bypass" preference, nodes of a data type the sample lacks are inactive, and
 * nodes are locked while the tree is read only, the panel filters also while the panel selection
 * is locked.
 */
class PrefTreeNodeControllers implements NodeBypassController, NodeInactivationController, LockableFilterNodeController {

    private static final String BYPASS_PREF = "Node Bypass";
    /**
     * Preference whose enabled state locks the panel filters.
     */
    private static final String PANEL_LOCK_PREF = "PANEL_FILTER_LOCK";

    private final PrefTree prefTree;
    private final BuiltinFilter builtinFilter;

    PrefTreeNodeControllers(PrefTree prefTree, BuiltinFilter builtinFilter) {
        this.prefTree = prefTree;
        this.builtinFilter = builtinFilter;
    }

    @Override
    public boolean isBypassed(FilterNode node) {
        BuiltinFilter.NodeIdentifier id = builtinFilter.getNodeIdentifier(node);
        // A node with no identifier reads as not bypassed.
        return id != null && bypassPreference().isBypassed(id);
    }

    @Override
    public void setBypassed(FilterNode node, boolean bypassed) {
        BuiltinFilter.NodeIdentifier id = builtinFilter.getNodeIdentifier(node);
        if (id != null) {
            bypassPreference().setBypass(id, bypassed);
            // Fires only when something was stored, so rows and panels listening to the tree
            // refresh.
            prefTree.fireFilterPreferencesChanged();
        }
    }

    @Override
    public boolean isInactive(FilterNode node) {
        // The pipelines are checked in order: CN, SNP, sequence variants. A node found in none of
        // these three is never inactive.
        if (builtinFilter.getCNPipelineNodes().contains(node)) {
            return !prefTree.hasLoadedCNOrDefault();
        } else if (builtinFilter.getSNPPipelineNodes().contains(node)) {
            return !prefTree.hasLoadedSNPOrDefault();
        } else if (builtinFilter.getSeqVarPipelineNodes().contains(node)) {
            return !prefTree.hasLoadedSNVOrDefault();
        }
        return false;
    }

    @Override
    public boolean isLocked(FilterNode node) {
        // && binds before ||, so a read-only tree locks every node, while an editable tree locks
        // only PanelFilter nodes, and only while the lock preference is enabled.
        return !prefTree.isEditable()
                || node instanceof PanelFilter && prefTree.getNamedFilterPreference(PANEL_LOCK_PREF).isEnabled();
    }

    private BypassPreference bypassPreference() {
        // Looked up on every call rather than cached, so it follows whichever preference object
        // the tree holds at the time.
        return (BypassPreference) prefTree.getNamedFilterPreference(BYPASS_PREF);
    }
}
