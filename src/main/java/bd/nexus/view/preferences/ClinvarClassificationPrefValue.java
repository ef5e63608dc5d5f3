/*
 * Keeps one filter action per ClinVar classification, UNCLASSIFIED included, with each action
 * stored as an enum name string. The nested enum maps normalized ClinVar significance strings to
 * classifications. getFilterActions and setFilterAction move between the enum types and the stored
 * strings.
 */
package bd.nexus.view.preferences;

import bd.nexus.NamedProperty;
import bd.nexus.view.cn.drilldown.filter.graph.node.FilterAction;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;

/**
 * The action taken on sequence variants for each ClinVar classification, stored by
 * classification name with the action name as value. Every classification starts as PASS.
 */
public class ClinvarClassificationPrefValue extends PropertyListPreferenceValue<String> {

    /**
     * Each constant pairs a label for display with the normalized significance string it matches.
     */
    public enum ClinvarClassification {
        PATHOGENIC("Pathogenic", "pathogenic"),
        LIKELY_PATHOGENIC("Likely Pathogenic", "likely_pathogenic"),
        UNCERTAIN_SIGNIFICANCE("Uncertain Significance", "uncertain_significance"),
        LIKELY_BENIGN("Likely Benign", "likely_benign"),
        BENIGN("Benign", "benign"),
        CONFLICTING("Conflicting Interpretations", "conflicting_interpretations_of_pathogenicity"),
        /** Sequence variants without any classified ClinVar entry. */
        UNCLASSIFIED("Unclassified", null);

        private final String displayName;
        /**
         * Null only for UNCLASSIFIED.
         */
        private final String significance;

        ClinvarClassification(String displayName, String significance) {
            this.displayName = displayName;
            this.significance = significance;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * The classification of a ClinVar significance written in lower case with "_" between
         * words, such as "likely_benign"; empty for any other significance.
         */
        public static Optional<ClinvarClassification> getClassificationForSignificance(String uniformSignificance) {
            for (ClinvarClassification classification : values()) {
                // Exact, case-sensitive match: "likely_benign" gives LIKELY_BENIGN, but
                // "Likely_Benign" or null gives empty.
                if (classification.significance != null && classification.significance.equals(uniformSignificance)) {
                    return Optional.of(classification);
                }
            }
            return Optional.empty();
        }
    }

    public ClinvarClassificationPrefValue(PrefTree prefTree, String id) {
        super(prefTree, id, "ClinVar Classification");
        updateProperties();
    }

    @Override
    LinkedHashSet<String> getPropNames() {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (ClinvarClassification classification : ClinvarClassification.values()) {
            // All constants in declaration order, UNCLASSIFIED last.
            names.add(classification.name());
        }
        return names;
    }

    @Override
    String getInitialValue(String name) {
        return FilterAction.PASS.name();
    }

    public Map<ClinvarClassification, FilterAction> getFilterActions() {
        // An EnumMap iterates in declaration order, whatever order the properties are in.
        Map<ClinvarClassification, FilterAction> actions = new EnumMap<>(ClinvarClassification.class);
        for (NamedProperty<String> prop : getValue()) {
            // valueOf throws IllegalArgumentException if a stored name is not a constant of its
            // enum.
            actions.put(ClinvarClassification.valueOf(prop.getName()), FilterAction.valueOf(prop.get()));
        }
        return actions;
    }

    public void setFilterAction(ClinvarClassification classification, FilterAction action) {
        setPropertyValue(classification.name(), action.name());
    }
}
