/*
 * A contract that elements, borders and mouse dispatch use to convert between global coordinates
 * and pixels; listeners are told when the mapping changes.
 */
package legacy.bd.ui.continuous;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.event.ChangeListener;

/**
 * Maps a rectangle of global (data) coordinates onto a rectangle of display pixels.
 */
public interface View {

    Rectangle2D globalRect();

    Rectangle displayRect();

    AffineTransform global2display();

    /**
     * Converts a display pixel x back into a global x, the inverse of global2display along that
     * axis.
     */
    double displayToGlobalX(double x);

    double displayToGlobalY(double y);

    void addChangeListener(ChangeListener listener);
}
