/*
 * Pairs each kind of profile track with the text shown for it and the KB event kind used to find
 * its aggregate and its samples.
 */
package bd.nexus.view.profileview;

import bd.kb.domain.EventKind;

/**
 * The kind of calls a profile track shows: copy number or allelic (AOH).
 */
public enum ProfileEventType {
    /**
     * AOH tracks map to the KB's zygosity kind; the KB has no kind named AOH.
     */
    CNV("CNV", EventKind.CNV),
    AOH("AOH", EventKind.ZYGOSITY);

    private final String displayString;
    private final EventKind eventKind;

    ProfileEventType(String displayString, EventKind eventKind) {
        this.displayString = displayString;
        this.eventKind = eventKind;
    }

    public String getDisplayString() {
        return displayString;
    }

    /** The KB's name for this kind, as profiles count their samples by it. */
    public EventKind getEventKind() {
        return eventKind;
    }
}
