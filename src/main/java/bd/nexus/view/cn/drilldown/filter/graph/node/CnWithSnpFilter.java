/*
 * Registers two overlap rules, one for gains and one for losses. Each rule removes a copy number
 * call when no allelic call of the other chain overlaps it.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

/**
 * Removes copy number gains or losses that no shown allelic call overlaps.
 */
public class CnWithSnpFilter extends EventOverlapFilter {

    public CnWithSnpFilter() {
        addRule("Remove gains not covered by an allelic event", (det, snps) -> det.gain && snps.isEmpty());
        // A call whose gain flag is false counts as a loss here, so every non-gain call falls
        // under this rule.
        addRule("Remove losses not covered by an allelic event", (det, snps) -> !det.gain && snps.isEmpty());
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitCnWithSnpFilter(this);
    }
}
