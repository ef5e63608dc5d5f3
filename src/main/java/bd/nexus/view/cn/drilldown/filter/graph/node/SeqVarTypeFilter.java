/*
 * The type names come from the SeqVarConstants event list, and all start shown. Preferences toggle
 * them by name. basicFilter removes sequence variant rows whose value maps to a hidden type.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.dbentities.SeqVarConstants;
import bd.dbentities.SeqVarEvent;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.preferences.EventFilterPreference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scala.Option;
import scala.collection.JavaConversions;

/**
 * Shows only the sequence variants of the variant types whose preference is enabled.
 */
public class SeqVarTypeFilter extends BasicPipelineNode implements PreferenceControlledNode {

    private final List<String> typeNames = new ArrayList<>();
    private final Set<String> shownTypes = new HashSet<>();

    public SeqVarTypeFilter() {
        // The preference names follow the order of the Scala sequence.
        for (SeqVarEvent event : JavaConversions.seqAsJavaList(SeqVarConstants.getSeqVarEvents())) {
            typeNames.add(event.name());
            shownTypes.add(event.name());
        }
    }

    @Override
    public List<String> getPreferenceNames() {
        return new ArrayList<>(typeNames);
    }

    @Override
    public <T> void setPreference(String name, EventFilterPreference<T> pref) {
        // Names that are not in the list are ignored.
        if (typeNames.contains(name)) {
            if (pref.isEnabled()) {
                shownTypes.add(name);
            } else {
                shownTypes.remove(name);
            }
        }
    }

    private boolean exclude(CallDetails det) {
        // Only SEQVAR rows are judged, so copy number rows are always kept.
        if (det.callType != CallDetails.CallType.SEQVAR) {
            return false;
        }
        // The row's value is looked up as an event code. An empty Option, meaning no type for that
        // code, keeps the row.
        Option<SeqVarEvent> event = SeqVarConstants.getSeqVarEvent(det.value);
        return event.isDefined() && !shownTypes.contains(event.get().name());
    }

    @Override
    Map<String, List<Integer>> basicFilter(Map<String, List<Integer>> inputs) {
        return split(inputs.get(INPUT), index -> exclude(model.getDetail(index)));
    }

    @Override
    public boolean mightFilterEvents() {
        // This is false at first, while every type is shown.
        return !shownTypes.containsAll(typeNames);
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitSeqVarTypeFilter(this);
    }
}
