/*
 * Details filter node whose entries test the SvEventDetails the sample model gives for each event
 * index, and which visitors see as an SV-details node.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.callmodel.FilterSampleCallModel;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.sv.callmodel.SvEventDetails;

public abstract class AbstractSvDetailsFilterNode extends AbstractDetailsFilterNode<SvEventDetails> {

    @Override
    public SvEventDetails getDetailsFromModel(FilterSampleCallModel model, int index) {
        return model.getSvEvent(index);
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitAbstractSvDetailsFilterNode(this);
    }
}
