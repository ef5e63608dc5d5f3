/*
 * Holds the four copy-number call colours as public, assignable fields on one shared instance,
 * created when the class loads, which getInstance always returns.
 */
package legacy.bd.nexus.ui;

import java.awt.Color;

/**
 * The colours of the copy-number calls, shared by every view: high gain (amplification), gain,
 * loss and high loss (homozygous loss). Views read them when they paint, so a change shows on the
 * next repaint.
 */
public class ColorViewSettings {

    private static final ColorViewSettings INSTANCE = new ColorViewSettings();

    public Color highUp = new Color(0x0000A0);
    public Color up = new Color(0x3070F0);
    public Color down = new Color(0xE02020);
    public Color highDown = new Color(0x900000);

    public static ColorViewSettings getInstance() {
        return INSTANCE;
    }
}
