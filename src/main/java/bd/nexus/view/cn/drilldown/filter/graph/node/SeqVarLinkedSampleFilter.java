/*
 * Adds only the visitor hook to the inherited linked sample logic, so visitors can tell this
 * sequence variant node apart.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

/**
 * The linked sample filter of the sequence variant chain; copy number calls are its CORRELATED
 * input.
 */
public class SeqVarLinkedSampleFilter extends AbstractLinkedSampleFilter {

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitSeqVarLinkedSampleFilter(this);
    }
}
