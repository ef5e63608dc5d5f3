/*
 * Registers one switch per SV kind, keyed by its EventFilterPref id. Each switch is an entry that
 * removes an event when the event's vendor info, visited by the matching SvTypePredicate, answers
 * true. The numeric parameter is ignored, so only a switch's enabled flag matters. Through the
 * type sets in SvTypePredicate, paired and unpaired inversions share one switch.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.filter.graph.FilterEntry;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.LinkedHashMap;

/**
 * Removes SV events by kind, each kind by its own switch.
 */
public class SvEventFilterNode extends AbstractSvDetailsFilterNode {

    public SvEventFilterNode() {
        instancePrefs = new LinkedHashMap<>();
        instancePrefs.put(EventFilterPref.SV_EVENT_REMOVE_INSERTION_ID, typeEntry(SvTypePredicate.INSERTION));
        instancePrefs.put(EventFilterPref.SV_EVENT_REMOVE_DELETION_ID, typeEntry(SvTypePredicate.DELETION));
        instancePrefs.put(EventFilterPref.SV_EVENT_REMOVE_FUSION_ID, typeEntry(SvTypePredicate.FUSION));
        instancePrefs.put(EventFilterPref.SV_EVENT_REMOVE_TANDEM_DUP_ID, typeEntry(SvTypePredicate.TANDEM_AND_SPLIT_DUP));
        instancePrefs.put(EventFilterPref.SV_EVENT_REMOVE_INVERTED_DUP_ID, typeEntry(SvTypePredicate.INVERTED_DUP));
        instancePrefs.put(EventFilterPref.SV_EVENT_REMOVE_INVERSION_ID, typeEntry(SvTypePredicate.INVERSION));
        instancePrefs.put(EventFilterPref.SV_EVENT_REMOVE_TRANSLOCATION_ID, typeEntry(SvTypePredicate.TRANSLOCATION));
        instancePrefs.put(EventFilterPref.SV_EVENT_REMOVE_UNDEFINED_ID, typeEntry(SvTypePredicate.UNDEFINED));
    }

    /**
     * Passes the predicate as a visitor to the event's vendor info, whose answer, true for a
     * matching BngType, decides removal; param goes unused.
     */
    private static FilterEntry<SvEventDetails, Double> typeEntry(SvTypePredicate type) {
        return FilterEntry.createFunctional((det, param) -> det.acceptVendorInfoVisitor(type));
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitSvEventFilterNode(this);
    }
}
