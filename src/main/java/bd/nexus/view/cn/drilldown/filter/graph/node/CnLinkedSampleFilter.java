/*
 * Adds only the visitor hook to the inherited linked sample logic, so visitors can tell this copy
 * number node apart.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

/**
 * The linked sample filter of the copy number chain; sequence variants are its CORRELATED input.
 */
public class CnLinkedSampleFilter extends AbstractLinkedSampleFilter {

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitCnLinkedSampleFilter(this);
    }
}
