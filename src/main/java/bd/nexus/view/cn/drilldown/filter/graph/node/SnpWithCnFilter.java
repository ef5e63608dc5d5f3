/*
 * Adds two rules to EventOverlapFilter, each given the allelic call and the copy number calls
 * matched against it. The first rule removes a value-1 call when any of those calls has gain
 * false. The second removes a value-3 call when there is at least one of them.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

/**
 * Removes AOH calls that a shown copy number loss overlaps, and allelic imbalance calls that any
 * shown copy number call overlaps.
 */
public class SnpWithCnFilter extends EventOverlapFilter {

    public SnpWithCnFilter() {
        addRule("Remove AOH regions that are also copy number loss",
            (det, cns) -> det.value == 1 && cns.stream().anyMatch(cn -> !cn.gain));
        addRule("Remove allelic imbalance regions that are also copy number events",
            (det, cns) -> det.value == 3 && !cns.isEmpty());
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitSnpWithCnFilter(this);
    }
}
