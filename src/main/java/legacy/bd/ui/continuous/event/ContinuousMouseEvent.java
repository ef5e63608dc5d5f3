/*
 * Wraps a Swing MouseEvent together with the pointer position already converted to global
 * coordinates. The global x and y are fixed when the event is built, while the pixel position,
 * popup state and buttons are read from the wrapped event on each call. Tools use the global point
 * for ranges and the pixel values for drag thresholds.
 */
package legacy.bd.ui.continuous.event;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.EventObject;

import javax.swing.SwingUtilities;

/**
 * A mouse event of a ViewerPanel. getX, getY and getPoint are global coordinates; screenX and
 * screenY are the pixel position in the panel.
 */
public class ContinuousMouseEvent extends EventObject {
    private final MouseEvent mouseEvent;
    private final double x;
    private final double y;

    public ContinuousMouseEvent(Object source, MouseEvent mouseEvent, double x, double y) {
        super(source);
        this.mouseEvent = mouseEvent;
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public Point2D getPoint() {
        return new Point2D.Double(x, y);
    }

    public int screenX() {
        return mouseEvent.getX();
    }

    public int screenY() {
        return mouseEvent.getY();
    }

    public boolean isPopupTrigger() {
        return mouseEvent.isPopupTrigger();
    }

    /**
     * A popup trigger counts too, so a context-menu gesture that does not use the right button
     * still matches.
     */
    public boolean isRightClick() {
        return SwingUtilities.isRightMouseButton(mouseEvent) || mouseEvent.isPopupTrigger();
    }

    public MouseEvent getMouseEvent() {
        return mouseEvent;
    }
}
