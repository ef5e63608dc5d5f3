/*
 * Pipeline step that gets its own events on INPUT and another chain's events on CORRELATED, and
 * leaves the actual split to subclasses through correlationFilter.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A step that filters its events against the events of another chain, which arrive on the
 * CORRELATED input.
 */
public abstract class AbstractCorrelationFilter extends AbstractPipelineNode {

    public static final String CORRELATED = "correlated";

    @Override
    Map<String, List<Integer>> pipelineFilter(Map<String, List<Integer>> inputs) {
        // A missing CORRELATED input is passed on as an empty list, so subclasses never get null
        // for either list.
        List<Integer> correlated = inputs.get(CORRELATED);
        return correlationFilter(inputIndexes(inputs), correlated == null ? Collections.emptyList() : correlated);
    }

    abstract Map<String, List<Integer>> correlationFilter(List<Integer> indexes, List<Integer> correlatedIndexes);

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitAbstractCorrelationFilter(this);
    }
}
