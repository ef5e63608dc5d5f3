/*
 * Subclasses register named rules with addRule, normally in their constructor, before the
 * preference names are read. setPreference switches a rule on or off by that name.
 * correlationFilter first gathers the details of the other chain's calls. For each input call it
 * then collects the overlapping ones and removes the call if any enabled rule holds.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.preferences.EventFilterPreference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

/**
 * Removes calls by the calls of the other chain that overlap them. Each rule is a preference
 * switch with a test on the call and the overlapping calls of the other chain.
 */
public abstract class EventOverlapFilter extends AbstractCorrelationFilter implements PreferenceControlledNode {

    /**
     * The LinkedHashMap keeps rules in the order they were added, which getPreferenceNames
     * reports.
     */
    private final Map<String, BiPredicate<CallDetails, List<CallDetails>>> rules = new LinkedHashMap<>();
    /**
     * This set starts empty, so nothing is removed until a preference enables a rule.
     */
    private final Set<String> enabledRules = new HashSet<>();

    /**
     * Adding the same name twice replaces the earlier test but keeps its first position.
     */
    void addRule(String prefName, BiPredicate<CallDetails, List<CallDetails>> removes) {
        rules.put(prefName, removes);
    }

    @Override
    public List<String> getPreferenceNames() {
        return new ArrayList<>(rules.keySet());
    }

    @Override
    public <T> void setPreference(String name, EventFilterPreference<T> pref) {
        // Names that are not registered rules are ignored.
        if (rules.containsKey(name)) {
            if (pref.isEnabled()) {
                enabledRules.add(name);
            } else {
                enabledRules.remove(name);
            }
        }
    }

    @Override
    Map<String, List<Integer>> correlationFilter(List<Integer> indexes, List<Integer> correlatedIndexes) {
        // The correlated details are fetched once here rather than once per input call.
        List<CallDetails> correlated = new ArrayList<>(correlatedIndexes.size());
        for (int index : correlatedIndexes) {
            correlated.add(model.getDetail(index));
        }
        // The predicate is true for the calls to exclude.
        return BasicPipelineNode.split(indexes, index -> exclude(model.getDetail(index), correlated));
    }

    private boolean exclude(CallDetails det, List<CallDetails> correlated) {
        // With no rule enabled, the overlap scan is skipped and every call is kept.
        if (enabledRules.isEmpty()) {
            return false;
        }
        List<CallDetails> overlapping = new ArrayList<>();
        for (CallDetails other : correlated) {
            // This scans every correlated call for each input call, so the cost grows with the
            // product of the two list sizes.
            if (other.region.overlaps(det.region)) {
                overlapping.add(other);
            }
        }
        // One enabled rule returning true is enough. The set's iteration order does not change the
        // result.
        for (String rule : enabledRules) {
            if (rules.get(rule).test(det, overlapping)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mightFilterEvents() {
        return !enabledRules.isEmpty();
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitEventOverlapFilter(this);
    }
}
