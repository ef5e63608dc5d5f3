/*
 * Sizes dialogs relative to the primary screen's usable area.
 */
package bd.uiutil.fxcomponents;

import javafx.geometry.Dimension2D;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class DialogUtil {

    private DialogUtil() {
    }

    /**
     * A size as fractions of the primary screen's usable area (without task bars), e.g. 0.5 and
     * 0.4 of a 1920x1040 area give 960x416.
     */
    public static Dimension2D getProportionalScreenDimension(double widthRatio, double heightRatio) {
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        // The ratios are applied as given, so values above 1 give a size larger than the screen.
        return new Dimension2D(bounds.getWidth() * widthRatio, bounds.getHeight() * heightRatio);
    }
}
