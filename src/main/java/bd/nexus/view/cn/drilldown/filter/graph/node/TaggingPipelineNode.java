/*
 * A pipeline step that sorts the incoming event indexes into three outputs by the action a
 * subclass picks for each event: REMOVE goes to EXCLUDE, SHOW goes to SHOW, and anything else goes
 * to INCLUDE. actionMap holds the action per category. mightFilterEvents reads actionMap and
 * reports that the step cannot filter when the map is null or holds only PASS.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.EventDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A step that gives each event an action from the category the event falls in. Events tagged
 * SHOW leave on the SHOW output, which skips the later steps of the chain.
 */
public abstract class TaggingPipelineNode<C> extends AbstractPipelineNode implements PreferenceControlledNode {

    public static final String SHOW = "show";

    /**
     * Action per category; while it is null, mightFilterEvents treats it like a map of all PASS.
     */
    Map<C, FilterAction> actionMap;

    abstract FilterAction actionForEventDetails(EventDetails det);

    @Override
    Map<String, List<Integer>> pipelineFilter(Map<String, List<Integer>> inputs) {
        List<Integer> indexes = inputIndexes(inputs);
        // Indexes keep their input order within each output list.
        List<Integer> incl = new ArrayList<>(indexes.size());
        List<Integer> excl = new ArrayList<>();
        List<Integer> show = new ArrayList<>();
        for (int index : indexes) {
            FilterAction action = actionForEventDetails(model.getEventDetail(index));
            if (action == FilterAction.REMOVE) {
                excl.add(index);
            } else if (action == FilterAction.SHOW) {
                show.add(index);
            } else {
                incl.add(index);
            }
        }
        Map<String, List<Integer>> output = new HashMap<>();
        output.put(INCLUDE, incl);
        output.put(EXCLUDE, excl);
        output.put(SHOW, show);
        return output;
    }

    @Override
    public Map<String, List<Integer>> filter(Map<String, List<Integer>> inputs) {
        Map<String, List<Integer>> output = super.filter(inputs);
        // super.filter may return a map without SHOW; putIfAbsent then adds an empty list, so
        // callers can read the SHOW output without a null check, and it leaves an existing list
        // alone.
        output.putIfAbsent(SHOW, new ArrayList<>());
        return output;
    }

    @Override
    public boolean mightFilterEvents() {
        return actionMap != null && actionMap.values().stream().anyMatch(action -> action != FilterAction.PASS);
    }
}
