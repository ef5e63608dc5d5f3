/*
 * Base for pipeline steps that judge each event on its own. pipelineFilter passes only the INPUT
 * indexes to basicFilter, and split turns a per-index test into the INCLUDE and EXCLUDE lists
 * every pipeline node returns.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

/**
 * A step that splits its input events into included and excluded ones by looking at each event
 * on its own.
 */
public abstract class BasicPipelineNode extends AbstractPipelineNode {

    @Override
    Map<String, List<Integer>> pipelineFilter(Map<String, List<Integer>> inputs) {
        // Only INPUT is passed on, so any other input such as CORRELATED never reaches
        // basicFilter.
        Map<String, List<Integer>> basicInputs = new HashMap<>();
        basicInputs.put(INPUT, inputIndexes(inputs));
        return basicFilter(basicInputs);
    }

    abstract Map<String, List<Integer>> basicFilter(Map<String, List<Integer>> inputs);

    /**
     * Splits the indexes, in order, into the excluded ones and the rest.
     */
    static Map<String, List<Integer>> split(List<Integer> indexes, IntPredicate excludes) {
        // Keeps input order and duplicates. For example, [2, 4, 7] with a test that excludes even
        // numbers gives INCLUDE [7] and EXCLUDE [2, 4].
        List<Integer> incl = new ArrayList<>(indexes.size());
        List<Integer> excl = new ArrayList<>();
        for (int index : indexes) {
            if (excludes.test(index)) {
                excl.add(index);
            } else {
                incl.add(index);
            }
        }
        Map<String, List<Integer>> output = new HashMap<>();
        output.put(INCLUDE, incl);
        output.put(EXCLUDE, excl);
        return output;
    }
}
