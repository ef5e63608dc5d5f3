/*
 * Adds two rules to EventOverlapFilter, each given the allelic call and the sequence variants
 * matched against it. A value-1 or value-3 call is removed only when that list is empty; calls of
 * any other value are never removed by these rules.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

/**
 * Removes AOH or allelic imbalance calls that no shown sequence variant overlaps.
 */
public class SnpWithSeqVarFilter extends EventOverlapFilter {

    public SnpWithSeqVarFilter() {
        addRule("Remove AOH regions that don't have overlapping visible Seq Var event",
            (det, seqVars) -> det.value == 1 && seqVars.isEmpty());
        addRule("Remove Allelic Imbalance regions that don't have overlapping visible Seq Var event",
            (det, seqVars) -> det.value == 3 && seqVars.isEmpty());
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitSnpWithSeqVarFilter(this);
    }
}
