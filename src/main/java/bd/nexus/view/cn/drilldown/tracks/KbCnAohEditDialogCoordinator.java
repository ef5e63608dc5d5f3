/*
 * Ties a copy-number or AOH edit dialog to the KB region track in both directions. Opening the
 * dialog outlines the entry's region. Changes to the JavaFX properties rebuild the region and pass
 * it to the Swing thread. A mouse move near an edge changes the cursor, a press there starts a
 * drag, and drags reshape the outline. On release, the new start and end are posted back to the
 * dialog on the JavaFX thread. The dragging flags link these steps and stop dialog updates from
 * overwriting the outline during a drag.
 */
package bd.nexus.view.cn.drilldown.tracks;

import java.awt.Cursor;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.StringProperty;

import javax.swing.SwingUtilities;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

/**
 * While a copy-number or AOH entry is edited, its region is outlined on the KB track and its edges
 * can be dragged there; a dragged edge is written back to the dialog's start or end, and what is
 * typed in the dialog moves the outline.
 */
public class KbCnAohEditDialogCoordinator extends KbEditDialogCoordinator {
    /**
     * Pixels on either side of an edge that still count as grabbing it.
     */
    private static final int EDGE_TOLERANCE = 3;

    private final KBRegionTrack track;
    /**
     * At most one flag is true at a time, and both are cleared on release and when the dialog
     * closes.
     */
    private boolean draggingStart;
    private boolean draggingEnd;

    public KbCnAohEditDialogCoordinator(KBRegionTrack track) {
        this.track = track;
    }

    @Override
    public void dialogOpened(int regionIndex) {
        super.dialogOpened(regionIndex);
        track.setEditedRegion(track.getRegion(regionIndex));
    }

    @Override
    public void dialogClosed() {
        super.dialogClosed();
        draggingStart = false;
        draggingEnd = false;
        // The outline and cursor belong to a Swing component, so they are reset on the Swing event
        // thread.
        SwingUtilities.invokeLater(() -> {
            track.setEditedRegion(null);
            track.setCursor(null);
        });
    }

    @Override
    void regionChanged() {
        StringProperty chr = getChrProperty();
        IntegerProperty start = getStartProperty();
        IntegerProperty end = getEndProperty();
        // Nothing is outlined until the properties are bound and the dialog has a chromosome.
        if (chr == null || chr.get() == null) {
            return;
        }
        int chromosome = track.organism.getChromosomeIndex(chr.get());
        int startValue = start.get();
        int endValue = end.get();
        // An unknown chromosome name, which gives a negative index, or an inverted range such as
        // start 500 and end 400 while typing leaves the previous outline in place.
        if (chromosome >= 0 && startValue <= endValue) {
            ChromosomeRegion region = new ChromosomeRegion(track.organism, chromosome, startValue, endValue);
            // The property values are read into region on the JavaFX thread, and only the finished
            // region is passed to Swing.
            SwingUtilities.invokeLater(() -> {
                // Checked again on the Swing thread: by then the dialog may have closed (index -1)
                // or a drag may have started, and a drag's outline must not be replaced by the
                // dialog's older values.
                if (getRegionIndex() >= 0 && !draggingStart && !draggingEnd) {
                    track.setEditedRegion(region);
                }
            });
        }
    }

    private boolean isShownRegion(ChromosomeRegion region) {
        // Edges respond only when the edited region is on the chromosome the track shows.
        return region != null && region.chromosome() == track.getChromosome();
    }

    private boolean nearStart(ChromosomeRegion region, int screenX) {
        // Uses the same half-base padding as the painted outline, so the grab zone matches the
        // drawn edge.
        return Math.abs(track.toDisplayX(region.start() - 0.5) - screenX) <= EDGE_TOLERANCE;
    }

    private boolean nearEnd(ChromosomeRegion region, int screenX) {
        return Math.abs(track.toDisplayX(region.end() + 0.5) - screenX) <= EDGE_TOLERANCE;
    }

    @Override
    public void mouseMoved(ContinuousMouseEvent e) {
        ChromosomeRegion region = track.getEditedRegion();
        Cursor cursor = null;
        if (isShownRegion(region)) {
            // Start is tested first, so on a region only a few pixels wide the left-resize cursor
            // wins, as the start drag does in mousePressed.
            if (nearStart(region, e.screenX())) {
                cursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
            } else if (nearEnd(region, e.screenX())) {
                cursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
            }
        }
        // Setting null makes the component inherit its parent's cursor.
        track.setCursor(cursor);
    }

    @Override
    public void mousePressed(ContinuousMouseEvent e) {
        ChromosomeRegion region = track.getEditedRegion();
        // When the region is off the shown chromosome or the right button is used, the flags keep
        // their earlier values.
        if (isShownRegion(region) && !e.isRightClick()) {
            draggingStart = nearStart(region, e.screenX());
            draggingEnd = !draggingStart && nearEnd(region, e.screenX());
        }
    }

    @Override
    public void mouseDragged(ContinuousMouseEvent e) {
        ChromosomeRegion region = track.getEditedRegion();
        if (region == null || !(draggingStart || draggingEnd)) {
            return;
        }
        // The position is rounded to a whole base, and the dragged edge is clamped at the other
        // edge so the region cannot invert: dragging the start of 100..200 to 250 gives 200..200.
        double position = Math.round(e.getX());
        double start = draggingStart ? Math.min(position, region.end()) : region.start();
        double end = draggingEnd ? Math.max(position, region.start()) : region.end();
        track.setEditedRegion(ChromosomeRegion.createWithinChromosome(track.organism, region.chromosome(), start, end));
    }

    @Override
    public void mouseReleased(ContinuousMouseEvent e) {
        ChromosomeRegion region = track.getEditedRegion();
        if (region != null && (draggingStart || draggingEnd)) {
            IntegerProperty start = getStartProperty();
            IntegerProperty end = getEndProperty();
            // Cast to int to fit the dialog's integer properties.
            int newStart = (int) region.start();
            int newEnd = (int) region.end();
            if (start != null) {
                // Set on the JavaFX thread because the properties belong to the dialog. The
                // resulting regionChanged queues its Swing update behind this handler, so the
                // flags are already cleared when that update runs and it is accepted.
                Platform.runLater(() -> {
                    start.set(newStart);
                    end.set(newEnd);
                });
            }
        }
        // Cleared even when nothing was dragged, so any release ends the drag state.
        draggingStart = false;
        draggingEnd = false;
    }
}
