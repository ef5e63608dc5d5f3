/*
 * Two entries bound the variant allele fraction from either side; each compares det.getVaf() with
 * its own parameter and removes the event when it strictly crosses the bound. With a lower limit
 * of 0.1 and an upper limit of 0.9, events at 0.05 or 0.95 are removed and one at exactly 0.1 is
 * kept.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.filter.graph.FilterEntry;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.LinkedHashMap;

/**
 * Removes SV events whose variant allele fraction is below or above the limits (strict bounds).
 */
public class SvVafFilter extends AbstractSvDetailsFilterNode {

    public SvVafFilter() {
        instancePrefs = new LinkedHashMap<>();
        instancePrefs.put(EventFilterPref.SV_VAF_LESS_ID, FilterEntry.<SvEventDetails>createFunctional((det, param) -> det.getVaf() < param));
        instancePrefs.put(EventFilterPref.SV_VAF_GREATER_ID, FilterEntry.<SvEventDetails>createFunctional((det, param) -> det.getVaf() > param));
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitSvVafFilter(this);
    }
}
