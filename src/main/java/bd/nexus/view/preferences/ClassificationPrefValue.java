/*
 * Keeps one action per event classification of the current sample type, plus one extra entry for
 * unclassified events, with each action stored as an enum name string. setSampleType rebuilds the
 * list, keeping the actions of names that are still present. getFilterActions turns the stored
 * strings back into FilterAction values.
 */
package bd.nexus.view.preferences;

import bd.domainentities.core.CNEventClassificationModel;
import bd.nexus.NamedProperty;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.filter.graph.node.FilterAction;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * The action taken on events for each event classification of the sample type, and for events
 * without a classification, stored by classification name with the action name as value. Every
 * classification starts as PASS. The tree keeps one instance across sample type changes:
 * classifications that stay keep their action.
 */
public class ClassificationPrefValue extends PropertyListPreferenceValue<String> {

    /**
     * Always added last, after the sample type's classifications, so it exists even when no sample
     * type is set.
     */
    public static final String UNCLASSIFIED = "Unclassified";

    private SampleTypeModel sampleType;

    public ClassificationPrefValue(PrefTree prefTree, String name) {
        super(prefTree, name, name);
        // sampleType is still null here, so the list holds only UNCLASSIFIED until setSampleType
        // is called.
        updateProperties();
    }

    public void setSampleType(SampleTypeModel sampleType) {
        this.sampleType = sampleType;
        // Names the new type drops lose their action; new names start as PASS.
        updateProperties();
    }

    @Override
    LinkedHashSet<String> getPropNames() {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        if (sampleType != null) {
            for (CNEventClassificationModel classification : sampleType.getEventClassifications()) {
                names.add(classification.name());
            }
        }
        names.add(UNCLASSIFIED);
        return names;
    }

    @Override
    String getInitialValue(String name) {
        return FilterAction.PASS.name();
    }

    /**
     * Actions by classification name, in the sample type's order, "Unclassified" last.
     */
    public Map<String, FilterAction> getFilterActions() {
        Map<String, FilterAction> actions = new LinkedHashMap<>();
        for (NamedProperty<String> prop : getValue()) {
            // valueOf throws IllegalArgumentException if a stored string is not a FilterAction
            // constant name.
            actions.put(prop.getName(), FilterAction.valueOf(prop.get()));
        }
        return actions;
    }

    public void setFilterAction(String classification, FilterAction action) {
        // A classification not in the current list changes nothing.
        setPropertyValue(classification, action.name());
    }
}
