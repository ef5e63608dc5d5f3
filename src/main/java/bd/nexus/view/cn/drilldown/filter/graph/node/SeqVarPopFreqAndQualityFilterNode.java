/*
 * Two preferences drive the node. The values preference fills in a threshold for every criterion,
 * and the enables preference replaces the set of enabled criteria. They may arrive in either
 * order. basicFilter removes a variant as soon as one enabled criterion that has a threshold flags
 * it. A criterion that is enabled but has a null threshold has no effect.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAEVariantPercentages;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.PopFreqQualityFilterEnablePref;
import bd.nexus.view.preferences.PopFreqQualityFilterValuePref;
import bd.nexus.view.preferences.PopFreqQualityFilterValuePref.Criterion;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Removes sequence variants that are common in the population (global minor allele frequency
 * above the limit), of low quality or with low read depth, by the criteria that are switched on.
 * A variant lacking the value of a criterion is kept by that criterion.
 */
public class SeqVarPopFreqAndQualityFilterNode extends BasicPipelineNode implements PreferenceControlledNode {

    private static final String VALUES_ID = "POP_FREQ_QUAL_FILTER_VALUES";
    private static final String ENABLES_ID = "POP_FREQ_QUAL_FILTER_ENABLES";

    /**
     * An EnumMap keyed by criterion. It allows null values, which exclude skips.
     */
    private final Map<Criterion, Double> thresholds = new EnumMap<>(Criterion.class);
    private final Set<Criterion> enabledCriteria = EnumSet.noneOf(Criterion.class);

    @Override
    public List<String> getPreferenceNames() {
        return Arrays.asList(VALUES_ID, ENABLES_ID);
    }

    @Override
    public <T> void setPreference(String name, EventFilterPreference<T> pref) {
        // The preference under this name must be a PopFreqQualityFilterValuePref, or the cast
        // throws.
        if (name.equals(VALUES_ID)) {
            PopFreqQualityFilterValuePref values = (PopFreqQualityFilterValuePref) pref;
            for (Criterion criterion : Criterion.values()) {
                // Every criterion is overwritten from the preference, including with null.
                thresholds.put(criterion, values.getThreshold(criterion));
            }
        }
        if (name.equals(ENABLES_ID)) {
            PopFreqQualityFilterEnablePref enables = (PopFreqQualityFilterEnablePref) pref;
            // The set is cleared first, so criteria that were turned off drop out instead of
            // lingering.
            enabledCriteria.clear();
            for (Criterion criterion : Criterion.values()) {
                if (enables.isCriterionEnabled(criterion)) {
                    enabledCriteria.add(criterion);
                }
            }
        }
    }

    private boolean exclude(CallDetails det) {
        // Rows without a sequence variant are always kept.
        if (det.sequenceVariant == null) {
            return false;
        }
        IAEPosition position = det.sequenceVariant.getParent();
        // The first enabled criterion that flags the variant ends the loop.
        for (Criterion criterion : enabledCriteria) {
            Double threshold = thresholds.get(criterion);
            if (threshold == null) {
                continue;
            }
            switch (criterion) {
                case POPULATION_FREQUENCY:
                    Double gmaf = new IAEVariantPercentages(det.sequenceVariant).getGmaf();
                    // The test is strictly above. With a limit of 0.01, a GMAF of 0.02 is removed
                    // while 0.01 is kept.
                    if (gmaf != null && gmaf > threshold) return true;
                    break;
                case QUALITY:
                    // A missing position leaves the quality null, so the variant is kept by this
                    // criterion.
                    Double quality = position == null ? null : position.getQuality();
                    if (quality != null && quality < threshold) return true;
                    break;
                case READ_DEPTH:
                    // A missing position or sample leaves the depth null and keeps the variant.
                    // With a limit of 10.0, a depth of 9 is removed.
                    Integer depth = position == null || position.getSample() == null ? null : position.getSample().getTotalDepth();
                    if (depth != null && depth < threshold) return true;
                    break;
            }
        }
        return false;
    }

    @Override
    Map<String, List<Integer>> basicFilter(Map<String, List<Integer>> inputs) {
        return split(inputs.get(INPUT), index -> exclude(model.getDetail(index)));
    }

    @Override
    public boolean mightFilterEvents() {
        // Only whether criteria are enabled counts here, even when their thresholds are null.
        return !enabledCriteria.isEmpty();
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitSeqVarPopFreqAndQualFilter(this);
    }
}
