/*
 * Runs filter nodes as a directed graph. connect records nodes and edges. run puts every node
 * after all of its feeders, merges the index lists arriving on each named input, and calls the
 * node's filter. Each node's outputs are kept by node and output name so later nodes can read
 * them. A cycle makes run throw before any node is filtered.
 */
package bd.nexus.view.cn.drilldown.filter.graph;

import bd.nexus.view.cn.drilldown.filter.graph.node.FilterNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Filter nodes joined by edges from an output of one node to an input of another. Running the
 * graph hands event indexes from node to node; edges ending at the same input are merged.
 */
public class FilterGraph {

    /**
     * One link from a named output of one node to a named input of another; nodes are compared by
     * identity.
     */
    private static final class Edge {
        final FilterNode from;
        final String output;
        final FilterNode to;
        final String input;

        Edge(FilterNode from, String output, FilterNode to, String input) {
            this.from = from;
            this.output = output;
            this.to = to;
            this.input = input;
        }
    }

    /**
     * Only nodes named in some connect call are ever run, in an order that follows this insertion
     * order among nodes that are ready together.
     */
    private final Set<FilterNode> nodes = new LinkedHashSet<>();
    private final List<Edge> edges = new ArrayList<>();

    /**
     * Duplicate edges are kept; run merges them into one sorted set, so they never duplicate
     * indexes.
     */
    public void connect(FilterNode from, String output, FilterNode to, String input) {
        nodes.add(from);
        nodes.add(to);
        edges.add(new Edge(from, output, to, input));
    }

    /**
     * Set order follows edge order, and a node feeding through several edges appears once.
     */
    public Set<FilterNode> getUpstreamNodes(FilterNode node) {
        Set<FilterNode> upstream = new LinkedHashSet<>();
        for (Edge edge : edges) {
            if (edge.to == node) {
                upstream.add(edge.from);
            }
        }
        return upstream;
    }

    public Set<FilterNode> getDownstreamNodes(FilterNode node) {
        Set<FilterNode> downstream = new LinkedHashSet<>();
        for (Edge edge : edges) {
            if (edge.from == node) {
                downstream.add(edge.to);
            }
        }
        return downstream;
    }

    /**
     * Runs every node once, each after all nodes feeding it.
     *
     * @param inputs the inputs of nodes that no edge feeds, by node
     * @return the outputs of every node
     */
    public Map<FilterNode, Map<String, List<Integer>>> run(Map<FilterNode, Map<String, List<Integer>>> inputs) {
        Map<FilterNode, Map<String, List<Integer>>> outputs = new HashMap<>();
        for (FilterNode node : inTopologicalOrder()) {
            // Copied so the merged inputs never change the caller's map; an edge-fed input
            // replaces a given input of the same name.
            Map<String, List<Integer>> nodeInputs = new HashMap<>(inputs.getOrDefault(node, new HashMap<>()));
            Map<String, TreeSet<Integer>> merged = new LinkedHashMap<>();
            for (Edge edge : edges) {
                if (edge.to == node) {
                    // The feeder always has outputs here because the topological order ran it
                    // first; if it produced no list under this output name, the input still exists
                    // but is empty.
                    List<Integer> handed = outputs.get(edge.from).get(edge.output);
                    // A TreeSet sorts and removes duplicates, so [3, 1] and [1, 5] arriving on the
                    // same input become [1, 3, 5].
                    TreeSet<Integer> input = merged.computeIfAbsent(edge.input, name -> new TreeSet<>());
                    if (handed != null) {
                        input.addAll(handed);
                    }
                }
            }
            for (Map.Entry<String, TreeSet<Integer>> input : merged.entrySet()) {
                nodeInputs.put(input.getKey(), new ArrayList<>(input.getValue()));
            }
            outputs.put(node, node.filter(nodeInputs));
        }
        return outputs;
    }

    /**
     * Kahn's algorithm: count incoming edges per node, start from nodes with none, and each time a
     * node is taken lower its targets' counts, queueing a target when its count reaches zero.
     */
    private List<FilterNode> inTopologicalOrder() {
        Map<FilterNode, Integer> incoming = new HashMap<>();
        for (FilterNode node : nodes) {
            incoming.put(node, 0);
        }
        for (Edge edge : edges) {
            // A duplicate edge counts twice here and is also subtracted twice below, so the counts
            // stay consistent.
            incoming.merge(edge.to, 1, Integer::sum);
        }
        Deque<FilterNode> ready = new ArrayDeque<>();
        for (FilterNode node : nodes) {
            if (incoming.get(node) == 0) {
                ready.add(node);
            }
        }
        List<FilterNode> order = new ArrayList<>(nodes.size());
        while (!ready.isEmpty()) {
            FilterNode node = ready.poll();
            order.add(node);
            for (Edge edge : edges) {
                if (edge.from == node && incoming.merge(edge.to, -1, Integer::sum) == 0) {
                    ready.add(edge.to);
                }
            }
        }
        // Nodes on a cycle never reach zero and are never added, so the order comes out short.
        if (order.size() != nodes.size()) {
            throw new IllegalStateException("The filter graph has a cycle");
        }
        return order;
    }
}
