/*
 * Static helpers that turn a Color into a readable text colour or a hex string.
 */
package bd.uiutil;

import java.awt.Color;

public class ColorUtil {

    /**
     * Color.BLACK on light backgrounds and Color.WHITE on dark ones, judged by perceived
     * brightness: yellow (255, 255, 0) gets black text, navy (0, 0, 128) white.
     */
    public static Color foregroundColor(Color background) {
        // Green weighs most: pure green (0, 255, 0) scores about 149.7 and gets black, pure red
        // (255, 0, 0) about 76.2 and gets white.
        double brightness = 0.299 * background.getRed() + 0.587 * background.getGreen() + 0.114 * background.getBlue();
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }

    /**
     * "#RRGGBB" in upper case, alpha left out: Color(255, 128, 0) gives "#FF8000".
     */
    public static String getHexColorString(Color color) {
        // %02X pads each channel to two digits, so a channel of 5 becomes 05.
        return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }
}
