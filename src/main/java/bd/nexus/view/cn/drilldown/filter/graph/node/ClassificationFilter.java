/*
 * Looks up a FilterAction for each event by its classification, in the inherited actionMap that
 * setPreference fills from the classified events preference. Until that preference arrives, every
 * event passes.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.preferences.ClassificationPrefValue;
import bd.nexus.view.preferences.EventFilterPreference;

import java.util.Collections;
import java.util.List;

/**
 * Tags events by their classification with the action set for it in the classified events
 * preference; events without a classification take the "Unclassified" action.
 */
public class ClassificationFilter extends TaggingPipelineNode<String> {

    private static final String CLASSIFIED_EVENTS_ID = "Classified Events";

    @Override
    public List<String> getPreferenceNames() {
        return Collections.singletonList(CLASSIFIED_EVENTS_ID);
    }

    @Override
    public <T> void setPreference(String name, EventFilterPreference<T> pref) {
        if (name.equals(CLASSIFIED_EVENTS_ID)) {
            // The preference given under this name must be a ClassificationPrefValue, or the cast
            // throws ClassCastException.
            actionMap = ((ClassificationPrefValue) pref).getFilterActions();
        }
    }

    @Override
    FilterAction actionForEventDetails(EventDetails det) {
        if (actionMap == null) {
            return FilterAction.PASS;
        }
        String classification = det.getClassification();
        // A null or empty classification both read as UNCLASSIFIED, so one map entry sets the
        // action for both.
        if (classification == null || classification.isEmpty()) {
            classification = ClassificationPrefValue.UNCLASSIFIED;
        }
        // Classifications with no entry in the map pass to the next step.
        return actionMap.getOrDefault(classification, FilterAction.PASS);
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitClassificationFilter(this);
    }
}
