/*
 * Links a KB edit dialog with its track. It holds the dialog's chromosome, start and end
 * properties and the index of the entry being edited. One shared listener reports any change of
 * those properties to regionChanged. Binding again unbinds first, and dialogClosed unbinds and
 * resets the index to -1, so one coordinator can serve dialog after dialog. The mouse handlers
 * here consume every event; the CN/AOH subclass overrides all four without consuming.
 */
package bd.nexus.view.cn.drilldown.tracks;

import javafx.beans.InvalidationListener;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.StringProperty;

import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

/**
 * Links an open KB edit dialog with its track: the dialog's chromosome, start and end are bound
 * here, and while the dialog is open the track's mouse events come here instead of opening other
 * entries. A sequence variant's position is not edited on the track, so this coordinator only
 * holds the mouse back; KbCnAohEditDialogCoordinator lets the region's edges be dragged.
 */
public class KbEditDialogCoordinator {
    /**
     * A single listener instance is kept so the same object can be removed again in unbind.
     */
    private final InvalidationListener regionListener = o -> regionChanged();
    private StringProperty chrProperty;
    private IntegerProperty startProperty;
    private IntegerProperty endProperty;
    /**
     * -1 while no dialog is open; the subclass checks this before applying a queued outline
     * update.
     */
    private int regionIndex = -1;

    /**
     * Called on the JavaFX thread when the dialog's model is made.
     */
    public void bindToDtoRegion(StringProperty chrProperty, IntegerProperty startProperty, IntegerProperty endProperty) {
        // Removes the listeners of any earlier binding, so an old dialog's properties stop driving
        // the track.
        unbind();
        this.chrProperty = chrProperty;
        this.startProperty = startProperty;
        this.endProperty = endProperty;
        chrProperty.addListener(regionListener);
        startProperty.addListener(regionListener);
        endProperty.addListener(regionListener);
        // Called once at binding, so the track shows the dialog's first values without waiting for
        // a change.
        regionChanged();
    }

    /**
     * Called on the event thread when the edit of the track's region is chosen.
     */
    public void dialogOpened(int regionIndex) {
        this.regionIndex = regionIndex;
    }

    public void dialogClosed() {
        unbind();
        regionIndex = -1;
    }

    private void unbind() {
        // All three properties are set and cleared together, so chrProperty alone tells whether a
        // binding exists.
        if (chrProperty != null) {
            chrProperty.removeListener(regionListener);
            startProperty.removeListener(regionListener);
            endProperty.removeListener(regionListener);
            chrProperty = null;
            startProperty = null;
            endProperty = null;
        }
    }

    int getRegionIndex() {
        return regionIndex;
    }

    StringProperty getChrProperty() {
        return chrProperty;
    }

    IntegerProperty getStartProperty() {
        return startProperty;
    }

    IntegerProperty getEndProperty() {
        return endProperty;
    }

    /**
     * The dialog's chromosome, start or end changed (on the JavaFX thread), or they were just bound.
     */
    void regionChanged() {
        // The position of a sequence variant is only edited in its dialog.
    }

    public void mousePressed(ContinuousMouseEvent e) {
        // Consuming the AWT event marks it as handled for the listeners that see it later.
        e.getMouseEvent().consume();
    }

    public void mouseReleased(ContinuousMouseEvent e) {
        e.getMouseEvent().consume();
    }

    public void mouseMoved(ContinuousMouseEvent e) {
        e.getMouseEvent().consume();
    }

    public void mouseDragged(ContinuousMouseEvent e) {
        e.getMouseEvent().consume();
    }
}
