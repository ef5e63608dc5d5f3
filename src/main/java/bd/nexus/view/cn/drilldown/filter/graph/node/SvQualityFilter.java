/*
 * Gives this SV details node one rule, excluding events whose quality is below the configured
 * parameter, and routes visitors to visitSvQualityFilter.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.filter.graph.FilterEntry;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

import java.util.LinkedHashMap;

public class SvQualityFilter extends AbstractSvDetailsFilterNode {

    public SvQualityFilter() {
        this.instancePrefs = new LinkedHashMap<>();
        // Strict comparison: an event whose quality equals the parameter is kept.
        this.instancePrefs.put("SV_QUALITY_LESS", FilterEntry.createFunctional((det, param) -> det.getQuality() < param));
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitSvQualityFilter(this);
    }
}
