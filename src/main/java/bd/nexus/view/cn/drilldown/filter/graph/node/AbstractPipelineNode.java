/*
 * Gives pipeline steps a bypass switch. When bypassed, filter returns every input index as
 * included and an empty exclude list; otherwise it hands the inputs to the subclass's
 * pipelineFilter.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractPipelineNode extends AbstractSampleFilterNode implements PipelineFilterNode {

    private boolean bypassed;

    @Override
    public boolean isBypassed() {
        return bypassed;
    }

    @Override
    public void setBypassed(boolean bypassed) {
        this.bypassed = bypassed;
    }

    @Override
    public Map<String, List<Integer>> filter(Map<String, List<Integer>> inputs) {
        if (bypassed) {
            // Copies the input, so later changes to the output never touch the caller's list.
            Map<String, List<Integer>> output = new HashMap<>();
            output.put(INCLUDE, new ArrayList<>(inputIndexes(inputs)));
            output.put(EXCLUDE, new ArrayList<>());
            return output;
        }
        return pipelineFilter(inputs);
    }

    abstract Map<String, List<Integer>> pipelineFilter(Map<String, List<Integer>> inputs);

    /**
     * A missing INPUT gives Collections.emptyList(), which cannot be modified, so callers must
     * copy before adding to it.
     */
    static List<Integer> inputIndexes(Map<String, List<Integer>> inputs) {
        List<Integer> indexes = inputs.get(INPUT);
        return indexes == null ? Collections.emptyList() : indexes;
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitAbstractPipelineNode(this);
    }
}
