/*
 * Builds content made of one editable row per named preference, with every edit routed through
 * applySettingsChange.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.filter.graph.node.FilterNode;
import bd.nexus.view.cn.preftree.PrefTree;

import java.awt.Container;
import java.util.List;

/**
 * Settings content listing the filter preferences that the node reads.
 */
class PreferenceListContentCreator<T extends FilterNode> extends FilterSettingsContentCreator<T> {

    private final List<String> prefNames;

    PreferenceListContentCreator(PrefTree prefTree, String name, T node, NodeBypassController bypassController,
                                 List<String> prefNames) {
        super(prefTree, name, node, bypassController);
        this.prefNames = prefNames;
    }

    @Override
    public Container makeContent() {
        // Builds fresh rows on each call, and each set of rows registers its own refresher
        // listener on the tree.
        return FilterPreferenceRows.create(prefTree, prefNames, editable, this::applySettingsChange);
    }
}
