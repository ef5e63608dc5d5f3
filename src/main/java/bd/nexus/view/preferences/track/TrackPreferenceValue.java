/*
 * Holds one track's data type, shown flag and view state for a PrefTree. The setters change a
 * field and mark the TRACKS category only when the new value differs, so repeating a value marks
 * nothing. TrackPreferenceDefaults writes the package-private fields directly to avoid marking a
 * change.
 */
package bd.nexus.view.preferences.track;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.PrefChangeCategory;
import bd.nexus.view.track.TrackState;

import java.util.Objects;

/**
 * A track preference held by a PrefTree. A builtin track is stored under its data type; subclasses
 * build longer paths. Changes mark the tree's tracks category.
 */
public class TrackPreferenceValue implements TrackPreference {

    protected final PrefTree prefTree;
    private final String dataType;
    /**
     * Package-private so that TrackPreferenceDefaults can set starting values without marking a
     * change.
     */
    boolean showing;
    TrackState trackState;

    public TrackPreferenceValue(PrefTree prefTree, String dataType) {
        this.prefTree = prefTree;
        this.dataType = dataType;
    }

    @Override
    public String getFullName() {
        return dataType;
    }

    @Override
    public String getDataType() {
        return dataType;
    }

    @Override
    public boolean isShowing() {
        return showing;
    }

    @Override
    public void setIsShowing(boolean showing) {
        if (this.showing != showing) {
            this.showing = showing;
            prefTree.markPrefChanged(PrefChangeCategory.TRACKS);
        }
    }

    @Override
    public TrackState getTrackState() {
        return trackState;
    }

    @Override
    public void setTrackState(TrackState trackState) {
        // Objects.equals also handles a null current or new state, so setting null twice marks
        // nothing.
        if (!Objects.equals(this.trackState, trackState)) {
            this.trackState = trackState;
            prefTree.markPrefChanged(PrefChangeCategory.TRACKS);
        }
    }

    @Override
    public String toString() {
        return getFullName();
    }
}
