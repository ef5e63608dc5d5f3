/*
 * Reads a single preference, VCF_FILTER_TAG, from which setPreference takes the enabled flag and
 * the set of tags to remove. exclude then hides an event whose tags share any tag with that set.
 * Subclasses supply how to get an event's tags. instancePrefs stays empty, so this preference is
 * the only control.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.VcfFilterTag;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.VcfFilterTagFilterPreference;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Removes events that carry any of the VCF FILTER tags checked in the filter tag preference.
 */
public abstract class VcfFilterTagFilterNode<D> extends AbstractDetailsFilterNode<D> {

    /**
     * Starts empty, so nothing is removed before setPreference is called.
     */
    private Set<VcfFilterTag> removedTags = EnumSet.noneOf(VcfFilterTag.class);
    private boolean enabled;

    VcfFilterTagFilterNode() {
        instancePrefs = new LinkedHashMap<>();
    }

    abstract Set<VcfFilterTag> getVcfFilterTags(D det);

    @Override
    public List<String> getPreferenceNames() {
        return Collections.singletonList(EventFilterPref.VCF_FILTER_TAG);
    }

    @Override
    public <T> void setPreference(String name, EventFilterPreference<T> pref) {
        if (name.equals(EventFilterPref.VCF_FILTER_TAG)) {
            enabled = pref.isEnabled();
            // A preference under this name must be a VcfFilterTagFilterPreference, or the cast
            // throws ClassCastException.
            removedTags = ((VcfFilterTagFilterPreference) pref).getRemovedTags();
        }
    }

    @Override
    boolean exclude(D det) {
        if (!enabled) {
            return false;
        }
        Set<VcfFilterTag> tags = getVcfFilterTags(det);
        // Events without a tag set are kept; for example, tags {A, B} against removed tags {B}
        // overlap, so that event is removed.
        return tags != null && !Collections.disjoint(tags, removedTags);
    }

    @Override
    public boolean mightFilterEvents() {
        // Being enabled with no tag checked removes nothing, so the node then reports that it has
        // no effect.
        return enabled && !removedTags.isEmpty();
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitVcfFilterTagFilterNode(this);
    }
}
