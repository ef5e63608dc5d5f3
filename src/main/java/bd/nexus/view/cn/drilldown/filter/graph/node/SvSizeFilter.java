/*
 * Registers ten SV size rules, five event types each with a smaller-than and a larger-than rule
 * made by two factory methods. Each rule asks the event, through a SvInfoVisitor predicate,
 * whether it has the rule's type, and only then compares its filtering length with the configured
 * parameter times 1000. The constructor installs the map as instancePrefs, and accept routes the
 * node to visitSvSizeFilter.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.io.sv.SvInfoVisitor;
import bd.nexus.view.cn.drilldown.filter.graph.FilterEntry;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.LinkedHashMap;

public class SvSizeFilter extends AbstractSvDetailsFilterNode {

    public SvSizeFilter() {
        instancePrefs = createInstancePrefs();
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitSvSizeFilter(this);
    }

    private LinkedHashMap<String, FilterEntry<SvEventDetails, ?>> createInstancePrefs() {
        LinkedHashMap<String, FilterEntry<SvEventDetails, ?>> filterMap = new LinkedHashMap<>();

        // The LinkedHashMap keeps this order: all five LESS keys precede the five GREATER keys.
        filterMap.put("SV_REMOVE_INSERTION_LESS", createLtFilter(SvTypePredicate.INSERTION));
        filterMap.put("SV_REMOVE_DELETION_LESS", createLtFilter(SvTypePredicate.DELETION));
        filterMap.put("SV_REMOVE_TANDEM_DUP_LESS", createLtFilter(SvTypePredicate.TANDEM_AND_SPLIT_DUP));
        filterMap.put("SV_REMOVE_INVERTED_DUP_LESS", createLtFilter(SvTypePredicate.INVERTED_DUP));
        filterMap.put("SV_REMOVE_INVERSION_LESS", createLtFilter(SvTypePredicate.INVERSION));

        filterMap.put("SV_REMOVE_INSERTION_GREATER", createGtFilter(SvTypePredicate.INSERTION));
        filterMap.put("SV_REMOVE_DELETION_GREATER", createGtFilter(SvTypePredicate.DELETION));
        filterMap.put("SV_REMOVE_TANDEM_DUP_GREATER", createGtFilter(SvTypePredicate.TANDEM_AND_SPLIT_DUP));
        filterMap.put("SV_REMOVE_INVERTED_DUP_GREATER", createGtFilter(SvTypePredicate.INVERTED_DUP));
        filterMap.put("SV_REMOVE_INVERSION_GREATER", createGtFilter(SvTypePredicate.INVERSION));

        return filterMap;
    }

    private FilterEntry<SvEventDetails, Double> createLtFilter(SvInfoVisitor<Boolean> eventTypePredicate) {

        // The type check runs first and short-circuits, so getFilteringLen is read only for
        // matching events; a parameter of 2.5 excludes a matching event shorter than 2500, and one
        // exactly 2500 long is kept.
        return FilterEntry.createFunctional((det, param) -> det.acceptVendorInfoVisitor(eventTypePredicate) && det.getFilteringLen() < (param * 1000));
    }

    private FilterEntry<SvEventDetails, Double> createGtFilter(SvInfoVisitor<Boolean> eventTypePredicate) {

        // Strict as well: an event exactly at the scaled limit passes both the LESS and GREATER
        // rule of its type.
        return FilterEntry.createFunctional((det, param) -> det.acceptVendorInfoVisitor(eventTypePredicate) && det.getFilteringLen() > (param * 1000));
    }
}
