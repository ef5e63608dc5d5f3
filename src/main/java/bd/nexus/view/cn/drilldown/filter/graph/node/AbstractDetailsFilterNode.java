/*
 * Node that judges each event by its details alone. It looks up the details for each input index
 * through the subclass's getDetailsFromModel, removes the event if any enabled entry excludes
 * them, and routes preference updates to the entry with the matching name.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.callmodel.FilterSampleCallModel;
import bd.nexus.view.cn.drilldown.filter.graph.FilterEntry;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.preferences.EventFilterPreference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A step made of filter entries, one per filter preference of the same name. An event is removed
 * when any enabled entry excludes its details.
 */
public abstract class AbstractDetailsFilterNode<D> extends BasicPipelineNode implements PreferenceControlledNode {

    /**
     * Keyed by preference name and not set here; it must be filled before the node is asked for
     * names, preferences or filtering.
     */
    Map<String, FilterEntry<D, ?>> instancePrefs;

    public abstract D getDetailsFromModel(FilterSampleCallModel model, int index);

    @Override
    public List<String> getPreferenceNames() {
        return new ArrayList<>(instancePrefs.keySet());
    }

    @Override
    public <T> void setPreference(String name, EventFilterPreference<T> pref) {
        // Unknown names are ignored, so subclasses with extra preferences can always call this
        // first.
        FilterEntry<D, ?> entry = instancePrefs.get(name);
        if (entry != null) {
            entry.setPreference(pref);
        }
    }

    boolean exclude(D det) {
        // Stops at the first entry that excludes, in the map's value order; no enabled entries
        // means the event is kept.
        for (FilterEntry<D, ?> entry : instancePrefs.values()) {
            if (entry.excludes(det)) {
                return true;
            }
        }
        return false;
    }

    @Override
    Map<String, List<Integer>> basicFilter(Map<String, List<Integer>> inputs) {
        // INPUT is always present here, because pipelineFilter puts it in; the model field must be
        // set before this runs.
        return split(inputs.get(INPUT), index -> exclude(getDetailsFromModel(model, index)));
    }

    @Override
    public boolean mightFilterEvents() {
        // An enabled entry counts even if its test would remove no event.
        return instancePrefs.values().stream().anyMatch(FilterEntry::isEnabled);
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitAbstractDetailsFilterNode(this);
    }
}
