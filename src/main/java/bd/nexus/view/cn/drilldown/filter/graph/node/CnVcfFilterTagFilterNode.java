/*
 * Binds the VCF filter tag node to copy number calls. It reads each call from the model by index
 * and hands the inherited test that call's accepted VCF filter tags.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.VcfFilterTag;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.FilterSampleCallModel;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

import java.util.Set;

public class CnVcfFilterTagFilterNode extends VcfFilterTagFilterNode<CallDetails> {

    @Override
    public CallDetails getDetailsFromModel(FilterSampleCallModel model, int index) {
        return model.getDetail(index);
    }

    @Override
    Set<VcfFilterTag> getVcfFilterTags(CallDetails det) {
        return det.acceptedVcfFilterTags;
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitCnVcfFilterTagFilterNode(this);
    }
}
