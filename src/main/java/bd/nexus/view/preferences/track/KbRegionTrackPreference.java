/*
 * Names knowledge base region tracks by event kind. Each track's full name is built by placing the
 * serialized event kind name and the data type into a fixed path.
 */
package bd.nexus.view.preferences.track;

import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.nexus.view.cn.preftree.PrefTree;

public class KbRegionTrackPreference extends TrackPreferenceValue {
    private final EventKind eventKind;
    public static final String KB_PATH_STR = "Knowledge Base";

    public KbRegionTrackPreference( PrefTree prefTree
                                  , ApprovalStatus approvalStatus
                                  , EventKind eventKind ) {
        super(prefTree, approvalStatus.displayName);
        this.eventKind = eventKind;
    }

    public EventKind getEventKind() {
        return eventKind;
    }

    /**
     * Builds names such as "Knowledge Base/SeqVar/T[SeqVar]" for eventKindName "SeqVar" and
     * dataType "T"; the event kind appears twice.
     */
    public static String getTrackPath(String eventKindName, String dataType) {
        return KB_PATH_STR + "/" + eventKindName + "/" + dataType + "[" + eventKindName + "]";
    }

    @Override
    public String getFullName() {
        return getTrackPath(eventKindSerializedName(eventKind), getDataType());
    }

    /**
     * Maps the three handled kinds to the names used in track paths. Any other kind throws
     * IllegalStateException.
     */
    public static String eventKindSerializedName( EventKind eventKind ) {
        switch (eventKind) {
        case CNV:
            return "CNV";
        case ZYGOSITY:
            return "Zygosity";
        case SEQVAR:
            return "SeqVar";
        default:
            throw new IllegalStateException("Unrecognized event kind: " + eventKind.name());
        }
    }

    /**
     * Returns the same text as eventKindSerializedName for every handled kind and throws on the
     * others in the same way.
     */
    public static String eventKindDisplayName( EventKind eventKind ) {
        switch (eventKind) {
        case CNV:
            return "CNV";
        case ZYGOSITY:
            return "Zygosity";
        case SEQVAR:
            return "SeqVar";
        default:
            throw new IllegalStateException("Unrecognized event kind: " + eventKind.name());
        }
    }
}
