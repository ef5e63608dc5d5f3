/*
 * Immutable snapshot of a track's open flag, visibility and height. withOpenAndHeight returns a
 * copy that keeps the visibility, and subclasses override it to keep their own fields too.
 */
package bd.nexus.view.track;

/**
 * What a track view keeps between sessions: whether it is open and its height (negative when the
 * track picks its own height).
 */
public class TrackState {
    public final boolean open;
    public final boolean visible;
    public final double height;

    public TrackState(boolean open, boolean visible, double height) {
        this.open = open;
        this.visible = visible;
        this.height = height;
    }

    TrackState withOpenAndHeight(boolean open, double height) {
        return new TrackState(open, visible, height);
    }
}
