/*
 * Holds the call model whose events a node reads, set from outside before filtering.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.callmodel.FilterSampleCallModel;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

/**
 * A node that reads the events of one sample's call model.
 */
public abstract class AbstractSampleFilterNode extends AbstractFilterNode {

    /**
     * Package-private so subclasses read it directly; it is null until setModel, and details nodes
     * use it without a null check.
     */
    FilterSampleCallModel model;

    public FilterSampleCallModel getModel() {
        return model;
    }

    public void setModel(FilterSampleCallModel model) {
        this.model = model;
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitAbstractSampleFilterNode(this);
    }
}
