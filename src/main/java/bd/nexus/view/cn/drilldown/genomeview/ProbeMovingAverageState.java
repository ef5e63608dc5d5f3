/*
 * Adds the averaging window and the line width to the colour and visibility of
 * ColorVisibilityState. All four are plain mutable fields. GenomeConnectedPointsElement reads the
 * colour, visibility and width when it paints, and draws widths below 1 as 1.
 */
package bd.nexus.view.cn.drilldown.genomeview;

import java.awt.Color;

/**
 * The look of the probes' moving-average line: its colour and visibility, the window (in
 * nucleotides) the average was taken over, and the width of the line in pixels.
 */
public class ProbeMovingAverageState extends ColorVisibilityState {
    private double windowSize;
    private int lineWidth;

    public ProbeMovingAverageState(Color color, boolean visible, double windowSize, int lineWidth) {
        super(color, visible);
        this.windowSize = windowSize;
        this.lineWidth = lineWidth;
    }

    public double getWindowSize() {
        return windowSize;
    }

    public void setWindowSize(double windowSize) {
        this.windowSize = windowSize;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }
}
