/*
 * Ties a toggle action to the named event filter of one call type in the shared preference tree.
 * The constructor reads the filter's state once and then listens for filter changes, keeping the
 * selected flag the inverse of the filter's enabled flag. A click writes the inverse back and
 * fires a change that every listener receives, this one included.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.preferences.EventFilterPreferenceValue;

import java.awt.event.ActionEvent;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.AbstractAction;

/**
 * Shows or hides all events of one type. Selected means shown; the type's filter is enabled
 * while the events are hidden. The selection follows filter changes made elsewhere.
 */
public class EventTypeFilterAction extends AbstractAction {
    /**
     * Every call type given to the constructor needs an entry in both maps, since they are read
     * without a fallback.
     */
    private static final Map<CallDetails.CallType, String> FILTER_NAMES = new EnumMap<>(CallDetails.CallType.class);
    private static final Map<CallDetails.CallType, String> LABELS = new EnumMap<>(CallDetails.CallType.class);

    static {
        FILTER_NAMES.put(CallDetails.CallType.CN, EventFilterPref.CN_EVENTS);
        FILTER_NAMES.put(CallDetails.CallType.SNP, EventFilterPref.SNP_EVENTS);
        FILTER_NAMES.put(CallDetails.CallType.SEQVAR, EventFilterPref.SEQVAR_EVENTS);
        FILTER_NAMES.put(CallDetails.CallType.SV, EventFilterPref.SV_EVENTS);
        LABELS.put(CallDetails.CallType.CN, "CN Events");
        LABELS.put(CallDetails.CallType.SNP, "AOH Events");
        LABELS.put(CallDetails.CallType.SEQVAR, "SNV Events");
        LABELS.put(CallDetails.CallType.SV, "SV Events");
    }

    private final PrefTree prefs;
    private final CallDetails.CallType callType;
    private final PrefTree.PreferencesListener filterListener = this::updateSelected;

    public EventTypeFilterAction(PrefTree prefs, CallDetails.CallType callType) {
        super(LABELS.get(callType));
        this.prefs = prefs;
        this.callType = callType;
        updateSelected();
        prefs.addFilterPreferencesListener(filterListener);
    }

    private EventFilterPreferenceValue<?> filter() {
        // The preference stored under the name is expected to be an EventFilterPreferenceValue;
        // anything else fails the cast.
        return (EventFilterPreferenceValue<?>) prefs.getNamedFilterPreference(FILTER_NAMES.get(callType));
    }

    private void updateSelected() {
        putValue(SELECTED_KEY, !filter().isEnabled());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A toggle button bound to the action updates SELECTED_KEY before calling it, so the value
        // read here is the state just chosen.
        final boolean show = Boolean.TRUE.equals(getValue(SELECTED_KEY));
        filter().setEnabled(!show);
        prefs.fireFilterPreferencesChanged();
    }
}
