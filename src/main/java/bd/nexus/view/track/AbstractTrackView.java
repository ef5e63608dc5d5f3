/*
 * Base class holding the state shared by track views and groups: position relative to the parent,
 * visibility, open state, sizing flags, the label button, saved track state and the legacy tools.
 * Setters that change the layout call markDirty so that Trax lays out and repaints, and update
 * advances the open animation. setOpen calls openChanged, then tells the listeners, then marks the
 * layout dirty. By default, openChanged saves the new open state and height into the track state
 * and reports the change to Trax.
 */
package bd.nexus.view.track;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;

import legacy.bd.ui.continuous.tool.SelectionTool;
import legacy.bd.ui.continuous.tool.ZoomTool;

/**
 * State shared by track views and groups. Opening and closing is animated: each update moves
 * openAlpha a step towards its target and asks Trax for another update until it gets there.
 */
public abstract class AbstractTrackView implements TrackView {
    /**
     * Fraction of the open animation advanced per update, so a full open or close takes four
     * updates.
     */
    private static final double OPEN_STEP = 0.25;

    final Trax trax;
    private final String trackLabel;
    private final String fullName;
    private final List<TrackViewListener> listeners = new ArrayList<>();
    private TrackView parent;
    private double y;
    private boolean visible = true;
    boolean canOpen;
    boolean open;
    /**
     * Animation progress from 0 (closed) to 1 (open); it lags behind open until update has stepped
     * it there.
     */
    double openAlpha;
    boolean resizable;
    boolean scaleToFit;
    boolean allowsPan;
    boolean hasTopPivot = true;
    int minimumHeight;
    ToggleButton trackLabelButton;
    TrackState trackState;
    boolean legacyToolEnabled;
    SelectionTool legacySelectionTool;
    ZoomTool legacyZoomTool;

    AbstractTrackView(Trax trax) {
        this(trax, "", "");
    }

    AbstractTrackView(Trax trax, String trackLabel, String fullName) {
        this.trax = trax;
        this.trackLabel = trackLabel;
        this.fullName = fullName;
    }

    @Override
    public <T> T accumulate(T acc, TrackViewAccumulator<T> f) {
        return f.accumulate(acc, this);
    }

    @Override
    public TrackView getParent() {
        return parent;
    }

    @Override
    public void setParent(TrackView parent) {
        this.parent = parent;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public void setY(double y) {
        this.y = y;
    }

    /**
     * The top of this view within the whole tree.
     */
    double getAbsoluteY() {
        // Adds the offsets of AbstractTrackView ancestors: a child at 20 in a parent at 100 gives
        // 120, while a parent of another TrackView type adds nothing.
        return parent instanceof AbstractTrackView ? ((AbstractTrackView) parent).getAbsoluteY() + y : y;
    }

    @Override
    public void update() {
        double target = open ? 1.0 : 0.0;
        if (openAlpha != target) {
            // Opening from 0 gives 0.25, 0.5, 0.75 and then 1.0, and Trax is asked for another
            // update after each of the first three. Steps of 0.25 are exact in binary, so
            // openAlpha reaches exactly 0 or 1 and the equality test ends the animation; if the
            // state reverses midway, the animation steps back from where it is.
            openAlpha = open ? Math.min(1.0, openAlpha + OPEN_STEP) : Math.max(0.0, openAlpha - OPEN_STEP);
            if (openAlpha != target) {
                trax.animate();
            }
        }
    }

    void markDirty() {
        trax.markDirty();
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        // Only a real change marks the layout dirty. setMinimumHeight follows the same rule, while
        // setCanOpen, setResizable and setTrackLabelButton always mark it.
        if (this.visible != visible) {
            this.visible = visible;
            markDirty();
        }
    }

    @Override
    public boolean isTrackAvailableToShow() {
        return true;
    }

    @Override
    public TrackView pick(double x, double y) {
        // Returns this view when the point lies inside its bounds, and null otherwise.
        return getTrackBounds().contains(x, y) ? this : null;
    }

    @Override
    public String getTrackLabel() {
        return trackLabel;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public void setMinimumHeight(int height) {
        if (minimumHeight != height) {
            minimumHeight = height;
            markDirty();
        }
    }

    @Override
    public boolean canOpen() {
        return canOpen;
    }

    @Override
    public void setCanOpen(boolean canOpen) {
        this.canOpen = canOpen;
        markDirty();
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void setOpen(boolean open) {
        if (this.open != open) {
            this.open = open;
            openChanged();
            // openChanged runs first, so the stored track state already holds the new open state
            // when listeners hear of the change.
            fireTrackViewChanged();
            markDirty();
        }
    }

    /**
     * Hook for views whose content follows the open state.
     */
    void openChanged() {
        storeTrackState();
    }

    @Override
    public double getOpenAlpha() {
        return openAlpha;
    }

    @Override
    public void setResizable(boolean resizable) {
        this.resizable = resizable;
        markDirty();
    }

    @Override
    public boolean isResizable() {
        return resizable;
    }

    @Override
    public void setScaleToFit(boolean scaleToFit) {
        // Unlike the setters above, the setters for scaleToFit, allowsPan and hasTopPivot do not
        // mark the layout dirty.
        this.scaleToFit = scaleToFit;
    }

    @Override
    public void setAllowsPan(boolean allowsPan) {
        this.allowsPan = allowsPan;
    }

    @Override
    public void setHasTopPivot(boolean hasTopPivot) {
        this.hasTopPivot = hasTopPivot;
    }

    @Override
    public void setTrackLabelButton(ToggleButton button) {
        this.trackLabelButton = button;
        markDirty();
    }

    @Override
    public double estimateTrackLabelButtonRightX(double leftX) {
        // With no button the right edge is leftX itself; a button 16 pixels wide at a leftX of 10
        // gives 26.
        return trackLabelButton == null ? leftX : leftX + trackLabelButton.getWidth();
    }

    @Override
    public void drawTrackLabelButton(Graphics2D g, double x, double y) {
        // The button is left out while Trax is printing.
        if (trackLabelButton != null && !trax.inPrint) {
            trackLabelButton.draw(g, x, y);
        }
    }

    /**
     * Only views over a plot panel have the legacy selection, zoom and pan tools; they create them
     * when this is set.
     */
    @Override
    public void setLegacyToolEnabled(boolean enabled) {
        legacyToolEnabled = enabled;
    }

    @Override
    public SelectionTool getLegacySelectionTool() {
        return legacySelectionTool;
    }

    @Override
    public ZoomTool getLegacyZoomTool() {
        return legacyZoomTool;
    }

    @Override
    public void addTrackViewListener(TrackViewListener listener) {
        listeners.add(listener);
    }

    void fireTrackViewChanged() {
        // Iterates over a copy, so a listener may add listeners while it is being notified.
        for (TrackViewListener listener : new ArrayList<>(listeners)) {
            listener.trackViewChanged(this);
        }
    }

    @Override
    public TrackState getTrackState() {
        return trackState;
    }

    /**
     * Takes the open state and, for resizable views, the height.
     */
    @Override
    public void setTrackState(TrackState trackState) {
        // Clearing the state first keeps the setOpen call from going through storeTrackState,
        // which would overwrite the incoming state with the current height and report it to Trax;
        // the new state is kept only afterwards.
        this.trackState = null;
        if (trackState != null) {
            setOpen(trackState.open);
        }
        this.trackState = trackState;
    }

    /**
     * Keeps the state in step with what the user changed, so preferences save it.
     */
    void storeTrackState() {
        if (trackState != null) {
            // Stores the current bounds height together with the open flag; nothing is stored
            // while no state is set.
            trackState = trackState.withOpenAndHeight(open, currentHeight());
            trax.trackStateChanged(this);
        }
    }

    double currentHeight() {
        return getTrackBounds().getHeight();
    }

    @Override
    public void showPopupMenu(JPopupMenu menu, int x, int y) {
        Point p = trax.getLastMousePoint();
        // The menu appears at the given offset from the last mouse point, in the coordinates of
        // the tracks component.
        menu.show(trax.getTracksComponent(), p.x + x, p.y + y);
    }

    @Override
    public void convertPointToScreen(Point point) {
        trax.convertTrackPointToScreen(this, point);
    }

    @Override
    public abstract Rectangle2D getTrackBounds();
}
