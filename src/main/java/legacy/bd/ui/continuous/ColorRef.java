/*
 * Supplies a colour and a visibility flag that are read at paint time; visibility defaults to
 * true.
 */
package legacy.bd.ui.continuous;

import java.awt.Color;

/**
 * A colour looked up at paint time, so an element follows later changes to it. A null colour
 * leaves the choice to the element.
 */
public interface ColorRef {

    Color getColor();

    default boolean isVisible() {
        return true;
    }
}
