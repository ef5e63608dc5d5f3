/*
 * Supplies option lists for the KB form choice controls: event names by call type, classification
 * names taken from a sample type, clinical impact options and inheritance modes. The instance
 * holds no state, and every list comes from static constants or from the arguments.
 */
package bd.uiutil.fxcomponents;

import bd.domainentities.core.CNEventClassificationModel;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.KbEventTypeConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Supplies the choices of the KB basic forms: events, classifications and modes of inheritance.
 * A pane given another delegator offers other choices.
 */
public class BasicKbFormDelegator {

    /**
     * Keyed by call type. A type with no entry yields no options. It is filled once in the static
     * block below and not changed after that.
     */
    private static final Map<CallDetails.CallType, List<String>> EVENT_OPTIONS = new EnumMap<>(CallDetails.CallType.class);

    static {
        EVENT_OPTIONS.put(CallDetails.CallType.CN,
                List.of("Amplification", "Gain", "Loss", "Homozygous Loss", "Any Gain", "Any Loss", "Any CNV"));
        EVENT_OPTIONS.put(CallDetails.CallType.SNP, List.of("AOH", "hUPD", "isoUPD", "UPD"));
    }

    private static final List<String> INHERITANCE_MODES = List.of(
            "Autosomal Dominant",
            "Autosomal Recessive",
            "X-Linked Dominant",
            "X-Linked Recessive",
            "Y-Linked",
            "Mitochondrial",
            "De Novo");

    /**
     * The KB events a call of the type can be entered as, the given event first when it is none
     * of them.
     */
    public List<String> eventOptions(CallDetails.CallType callType, String event) {
        // Copied into an ArrayList because List.of is immutable and the current event may need to
        // be inserted.
        List<String> options = new ArrayList<>(EVENT_OPTIONS.getOrDefault(callType, List.of()));
        // e.g. CN with event "Deletion" gives Deletion followed by the seven CN options, so a
        // stored value still appears as a choice; null adds nothing, and a listed event keeps its
        // place.
        if (event != null && !options.contains(event)) {
            options.add(0, event);
        }
        return options;
    }

    /**
     * The sample type's event classifications.
     */
    public List<String> constitutionalClassifications(SampleTypeModel sampleTypeModel) {
        // Names follow the order of the getEventClassifications array, and each call builds a new
        // list.
        return Arrays.stream(sampleTypeModel.getEventClassifications())
                .map(CNEventClassificationModel::name)
                .collect(Collectors.toList());
    }

    public List<String> oncologyClassifications() {
        // Returns the shared constant itself, not a copy.
        return KbEventTypeConstants.CLINICAL_IMPACT_OPTIONS;
    }

    public List<String> inheritanceModes() {
        // An immutable List.of, so callers that try to add or remove get
        // UnsupportedOperationException.
        return INHERITANCE_MODES;
    }
}
