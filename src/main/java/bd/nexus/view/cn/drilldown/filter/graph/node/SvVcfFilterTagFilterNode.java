/*
 * Adapts the VCF FILTER tag filter to SV events. Each row index is turned into the model's SV
 * event, and the tags compared are those that event carries, so exclusion follows the parent's
 * checked-tag test.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.VcfFilterTag;
import bd.nexus.view.cn.drilldown.callmodel.FilterSampleCallModel;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.Set;

public class SvVcfFilterTagFilterNode extends VcfFilterTagFilterNode<SvEventDetails> {

    @Override
    public SvEventDetails getDetailsFromModel(FilterSampleCallModel model, int index) {
        return model.getSvEvent(index);
    }

    @Override
    Set<VcfFilterTag> getVcfFilterTags(SvEventDetails det) {
        return det.getVcfFilterTags();
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitSvVcfFilterTagFilterNode(this);
    }
}
