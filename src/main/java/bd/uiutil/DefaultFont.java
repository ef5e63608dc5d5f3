/*
 * Builds a font that keeps the look and feel's label family while the caller picks style and size;
 * UIManager is read once, at construction, so a later look and feel change leaves existing fonts
 * alone.
 */
package bd.uiutil;

import java.awt.Font;

import javax.swing.UIManager;

/**
 * The look and feel's label font family in the given style and point size.
 */
public class DefaultFont extends Font {

    public DefaultFont(int style, int size) {
        super(UIManager.getFont("Label.font").getFamily(), style, size);
    }
}
