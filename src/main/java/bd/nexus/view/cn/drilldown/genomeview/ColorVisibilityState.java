/*
 * A mutable holder read through ColorRef: getColor and isVisible return whatever the setters last
 * stored. No change notification is sent, so whoever changes it must cause the repaint.
 * ProbeMovingAverageState extends it with line settings.
 */
package bd.nexus.view.cn.drilldown.genomeview;

import java.awt.Color;

import legacy.bd.ui.continuous.ColorRef;

/**
 * The colour and visibility that a plot element of the genome view follows; the track
 * preferences change them and the panel is then painted anew. A null colour leaves the element
 * its own colouring.
 */
public class ColorVisibilityState implements ColorRef {
    private Color color;
    private boolean visible;

    public ColorVisibilityState(Color color, boolean visible) {
        this.color = color;
        this.visible = visible;
    }

    @Override
    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
