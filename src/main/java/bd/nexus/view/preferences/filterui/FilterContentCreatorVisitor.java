/*
 * Chooses the settings content of each filter node by visiting it. The sequence variant predictor
 * filter gets its own content creator, and every other filter node gets a list of rows for the
 * preference names it reports. Both creators receive the bypass controller, so a settings edit can
 * turn a bypassed node on.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.PreferenceControlledNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarPredictorFilter;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.AbstractNodeVisitor;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.Collections;
import java.util.List;

/**
 * Makes the settings content of each filter node: the predictor filter has its own grid, every
 * other node lists the filter preferences it reads.
 */
public class FilterContentCreatorVisitor extends AbstractNodeVisitor<ContentCreator> {

    private final PrefTree prefTree;
    private final NodeBypassController bypassController;

    public FilterContentCreatorVisitor(PrefTree prefTree, NodeBypassController bypassController) {
        super(true);
        this.prefTree = prefTree;
        this.bypassController = bypassController;
    }

    @Override
    public ContentCreator visitAbstractFilterNode(AbstractFilterNode node) {
        // A node that is not a PreferenceControlledNode yields an empty list, and so content with
        // no rows.
        List<String> prefNames = node instanceof PreferenceControlledNode
                ? ((PreferenceControlledNode) node).getPreferenceNames()
                : Collections.emptyList();
        return new PreferenceListContentCreator<>(prefTree, node.getName(), node, bypassController, prefNames);
    }

    @Override
    public ContentCreator visitSeqVarPredictorFilter(SeqVarPredictorFilter node) {
        return new SeqVarPredictorFilterContentCreator(prefTree, node, bypassController);
    }
}
