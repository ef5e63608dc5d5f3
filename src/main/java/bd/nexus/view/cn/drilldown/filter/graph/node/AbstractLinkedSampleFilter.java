/*
 * Adds checked inheritance modes and an OMIM matching flag to the padding preferences of its
 * parent. It fills both from preferences by display name, then splits events by whether at least
 * one checked mode applies to each event.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.RegionManager;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.filter.LinkedInheritanceFilter;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.preferences.EventFilterPreference;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ValuedGenome;

/**
 * Shows only the events that follow one of the checked inheritance patterns across the linked
 * samples, as worked out by the linked filter calculators. With "Recessive" checked, events that
 * may be compound heterozygous with an event of the other chain (CORRELATED input) are shown as
 * well. With OMIM matching on, the pattern must also be an inheritance mode of an OMIM phenotype
 * region the event lies in. With no pattern checked every event is shown.
 */
public abstract class AbstractLinkedSampleFilter extends SeqVarCompoundFilter {

    /**
     * Changed only by setPreference, when a preference named after a mode comes in.
     */
    private final Set<LinkedInheritanceFilter> enabledModes = EnumSet.noneOf(LinkedInheritanceFilter.class);
    private boolean matchOmim;
    /**
     * Empty until setRegionData is called.
     */
    private Map<String, ValuedGenome<RegionManager.RegionValue>> regionData = Collections.emptyMap();

    AbstractLinkedSampleFilter() {
        super(EventFilterPref.LINKED_SAMPLE_GENE_PADDING_UPSTREAM_FOR_CNV,
            EventFilterPref.LINKED_SAMPLE_GENE_PADDING_UPSTREAM_FOR_SEQVAR,
            EventFilterPref.LINKED_SAMPLE_GENE_PADDING_DOWNSTREAM_FOR_CNV,
            EventFilterPref.LINKED_SAMPLE_GENE_PADDING_DOWNSTREAM_FOR_SEQVAR);
    }

    /**
     * @param regionData region lists by name; the OMIM phenotype regions are used
     */
    public void setRegionData(Map<String, ValuedGenome<RegionManager.RegionValue>> regionData) {
        this.regionData = regionData;
    }

    @Override
    public List<String> getPreferenceNames() {
        // The mode names and the OMIM flag are appended after the parent's names.
        List<String> names = super.getPreferenceNames();
        for (LinkedInheritanceFilter mode : LinkedInheritanceFilter.values()) {
            names.add(mode.getDisplayName());
        }
        names.add(EventFilterPref.LINKED_SAMPLE_MATCH_OMIM_INHERITANCE_MODE);
        return names;
    }

    @Override
    public <T> void setPreference(String name, EventFilterPreference<T> pref) {
        // The parent goes first so its own entries with this name are still set; for modes and the
        // OMIM flag only the enabled flag matters, and the value is ignored.
        super.setPreference(name, pref);
        for (LinkedInheritanceFilter mode : LinkedInheritanceFilter.values()) {
            if (name.equals(mode.getDisplayName())) {
                if (pref.isEnabled()) {
                    enabledModes.add(mode);
                } else {
                    enabledModes.remove(mode);
                }
            }
        }
        if (name.equals(EventFilterPref.LINKED_SAMPLE_MATCH_OMIM_INHERITANCE_MODE)) {
            matchOmim = pref.isEnabled();
        }
    }

    @Override
    Map<String, List<Integer>> correlationFilter(List<Integer> indexes, List<Integer> correlatedIndexes) {
        // With no mode checked nothing is excluded, and the compound search is skipped.
        if (enabledModes.isEmpty()) {
            return BasicPipelineNode.split(indexes, index -> false);
        }
        // Compound pairs are found only when recessive is checked, since otherwise the retainAll
        // in follows would drop the added RECESSIVE anyway.
        Set<Integer> compound = enabledModes.contains(LinkedInheritanceFilter.RECESSIVE)
            ? compoundEvents(indexes, correlatedIndexes)
            : Collections.emptySet();
        // An event is excluded when none of the checked modes apply to it.
        return BasicPipelineNode.split(indexes, index -> !follows(model.getDetail(index), compound.contains(index)));
    }

    private boolean follows(CallDetails det, boolean isCompound) {
        // A fresh set for each event, so retainAll never changes the event's own list. For
        // example, an event with no modes of its own that is compound, with only RECESSIVE
        // checked, gets {RECESSIVE} and is kept.
        Set<LinkedInheritanceFilter> modes = EnumSet.noneOf(LinkedInheritanceFilter.class);
        modes.addAll(det.linkedEventInheritance);
        if (isCompound) {
            modes.add(LinkedInheritanceFilter.RECESSIVE);
        }
        modes.retainAll(enabledModes);
        // Narrows further to the modes that the OMIM regions give for the event's region, so a
        // mode must pass both checks.
        if (matchOmim) {
            modes.retainAll(OmimInheritance.modesAt(regionData.get(OmimInheritance.OMIM_REGIONS), det.region));
        }
        return !modes.isEmpty();
    }

    @Override
    public boolean mightFilterEvents() {
        // Looks only at the checked modes; the parent's entries do not count here.
        return !enabledModes.isEmpty();
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitAbstractLinkedSampleFilter(this);
    }
}
