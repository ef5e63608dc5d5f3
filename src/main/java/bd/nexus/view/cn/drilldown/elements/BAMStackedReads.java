/*
 * Value object holding the stacked reads and the stack depth, with getters generated by Lombok.
 */
package bd.nexus.view.cn.drilldown.elements;

import java.util.List;

import lombok.Value;

@Value
final class BAMStackedReads<R> {
    private final List<R> reads;
    private final int depth;
    public BAMStackedReads(List<R> reads, int depth) {
        this.reads = reads;
        this.depth = depth;
    }
}
