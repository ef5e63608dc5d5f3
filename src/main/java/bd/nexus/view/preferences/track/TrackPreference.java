/*
 * Declares a track's stored path and data type, and its shown flag and view state, which can be
 * read and set.
 */
package bd.nexus.view.preferences.track;

import bd.nexus.view.track.TrackState;

/**
 * One track of the review: the path it is stored under, its data type, whether it is shown and
 * the state of its view.
 */
public interface TrackPreference {

    String getFullName();

    String getDataType();

    boolean isShowing();

    void setIsShowing(boolean showing);

    TrackState getTrackState();

    void setTrackState(TrackState state);
}
