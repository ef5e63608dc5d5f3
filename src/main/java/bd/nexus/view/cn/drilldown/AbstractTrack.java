/*
 * Base of the plot panels used as rows of a track view. It starts with an empty scene and keeps
 * the owning view set through setTrack. Toggling the open state through setIsOpen recomputes the
 * preferred size, which subclasses compute from their laid-out content.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.elements.ViewElementLayoutAdapter;
import bd.nexus.view.track.TrackView;

import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;

/**
 * A plot panel shown as a row of the Tracks view. The track view it sits in is set with setTrack,
 * and opening or closing that view reaches the track through setIsOpen.
 */
public abstract class AbstractTrack extends ViewerPanel {
    protected TrackView track;
    /**
     * This starts false, so a new track is closed.
     */
    private boolean open;

    public AbstractTrack() {
        super(new SceneElement(new ViewElement[0]));
    }

    public void setTrack(TrackView track) {
        this.track = track;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Returns whether the state changed; a change lays the track out again.
     */
    public boolean setIsOpen(boolean value) {
        // Setting the same state again does nothing and returns false, so callers can skip
        // relayout.
        if (open == value) {
            return false;
        }
        open = value;
        updatePreferredSize();
        return true;
    }

    /**
     * Event elements are laid out by their track as its size is worked out; laying them out again
     * before each paint would stack their rows anew.
     */
    @Override
    protected boolean laysOutBeforePaint(ViewElement element) {
        return !(element instanceof ViewElementLayoutAdapter);
    }

    /**
     * This only forces a full repaint. Sizes are not recomputed.
     */
    public void refresh() {
        hardRepaint();
    }

    /**
     * Sets the preferred size from the content as laid out in the current view.
     */
    public abstract void updatePreferredSize();
}
