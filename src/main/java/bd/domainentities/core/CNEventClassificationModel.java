/*
 * Keeps an event classification with its color as text and turns the text back into a Color on
 * demand.
 */
package bd.domainentities.core;

import java.awt.Color;

/**
 * One event classification of a sample type: its name, display color and classification type
 * ("" or a SampleTypeModel.CL_TYPE_ value). The color is kept as "#rrggbb" so the sample type
 * document stores it as text.
 */
public final class CNEventClassificationModel {
    private final String name;
    private final String color;
    private final String classificationType;

    public CNEventClassificationModel(String name, Color color, String classificationType) {
        this.name = name;
        // The mask drops the alpha bits and %06x pads to six hex digits: pure red gives #ff0000,
        // and color() decodes it back as an opaque color.
        this.color = String.format("#%06x", color.getRGB() & 0xffffff);
        this.classificationType = classificationType;
    }

    public String name() {
        return name;
    }

    public Color color() {
        return Color.decode(color);
    }

    public String classificationType() {
        return classificationType == null ? "" : classificationType;
    }
}
