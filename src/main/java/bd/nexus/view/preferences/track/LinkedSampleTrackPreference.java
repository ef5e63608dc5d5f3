/*
 * A track preference that adds a relationship to the stored path. The path joins the prefix, the
 * relationship and the data type, and repeats the relationship in brackets.
 */
package bd.nexus.view.preferences.track;

import bd.nexus.view.cn.preftree.PrefTree;

/**
 * A track of a linked sample, one per relationship and track type, stored as
 * "Linked Sample Relationship/Father/CNEvent[Father]".
 */
public class LinkedSampleTrackPreference extends TrackPreferenceValue {

    public static final String PATH_PREFIX = "Linked Sample Relationship";

    private final String relationship;

    public LinkedSampleTrackPreference(PrefTree prefTree, String relationship, String trackType) {
        super(prefTree, trackType);
        this.relationship = relationship;
    }

    public String getRelationship() {
        return relationship;
    }

    @Override
    public String getFullName() {
        // Example: relationship Mother and data type SeqVar give Linked Sample
        // Relationship/Mother/SeqVar[Mother].
        return PATH_PREFIX + "/" + relationship + "/" + getDataType() + "[" + relationship + "]";
    }
}
