/*
 * filter maps input names to index lists and returns output names to index lists. accept lets a
 * NodeVisitor dispatch on the concrete node type.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

import java.util.List;
import java.util.Map;

/**
 * A node of the filter graph: it takes lists of event indexes on named inputs and hands lists of
 * event indexes out on named outputs.
 */
public interface FilterNode {

    String getName();

    Map<String, List<Integer>> filter(Map<String, List<Integer>> inputs);

    <T> T accept(NodeVisitor<T> visitor);
}
