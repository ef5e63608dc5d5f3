/*
 * Holds what every node settings content needs: the pref tree, the node, its name and a bypass
 * controller. Subclasses call applySettingsChange after editing a preference; it first turns a
 * bypassed node on and then fires the tree's filter change.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.filter.graph.node.FilterNode;
import bd.nexus.view.cn.preftree.PrefTree;

/**
 * Base of the settings content of one filter node, editing the node's filter preferences in the
 * pref tree. A changed setting turns a bypassed node on, since the user set it to filter.
 */
public abstract class FilterSettingsContentCreator<T extends FilterNode> implements ContentCreator {

    protected final PrefTree prefTree;
    protected final String name;
    protected final T node;
    protected final boolean editable;
    private final NodeBypassController bypassController;

    FilterSettingsContentCreator(PrefTree prefTree, String name, T node, NodeBypassController bypassController) {
        this.prefTree = prefTree;
        this.name = name;
        this.node = node;
        this.bypassController = bypassController;
        // Read once here, so content made later keeps the editability the tree had when this
        // creator was built.
        this.editable = prefTree.isEditable();
    }

    /**
     * With PrefTreeNodeControllers, setBypassed fires a change event of its own before the one
     * below.
     */
    protected void applySettingsChange() {
        if (bypassController.isBypassed(node)) {
            bypassController.setBypassed(node, false);
        }
        prefTree.fireFilterPreferencesChanged();
    }
}
