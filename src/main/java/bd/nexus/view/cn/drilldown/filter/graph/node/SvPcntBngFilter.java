/*
 * A single entry, keyed by SV_PCNT_BNG_ID, compares each event's percentage in the control
 * database with the entry's parameter. A null percentage never removes the event, and the
 * comparison is strict: with the limit 5, an event at 5.0 is kept and one at 5.1 is removed.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.filter.graph.FilterEntry;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.LinkedHashMap;

/**
 * Removes SV events seen in more than the given percentage of the control database. Events
 * without that percentage are kept.
 */
public class SvPcntBngFilter extends AbstractSvDetailsFilterNode {

    public SvPcntBngFilter() {
        instancePrefs = new LinkedHashMap<>();
        instancePrefs.put(EventFilterPref.SV_PCNT_BNG_ID, FilterEntry.<SvEventDetails>createFunctional((det, param) -> {
            Double pcnt = det.getPctInControlDatabase();
            return pcnt != null && pcnt > param;
        }));
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitSvPcntBngFilter(this);
    }
}
