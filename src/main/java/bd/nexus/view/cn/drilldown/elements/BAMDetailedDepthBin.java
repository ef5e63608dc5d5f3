/*
 * A per-position depth bar: the detailed depth painter counts depth and deletions into it, paints
 * the bar up from the bottom of the plot, and builds an HTML tooltip to which subclasses add lines
 * through appendToolTipText.
 */
package bd.nexus.view.cn.drilldown.elements;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * The depth at one reference position, drawn from pixLeft to pixRight: the reads that align a
 * base there, and those with a deletion there.
 */
class BAMDetailedDepthBin {
    final double pixLeft;
    final double pixRight;
    int depth;
    int deletions;

    BAMDetailedDepthBin(double pixLeft, double pixRight) {
        this.pixLeft = pixLeft;
        this.pixRight = pixRight;
    }

    /**
     * A bin at least 3 pixels wide keeps a 1 pixel gap to its neighbour.
     */
    Rectangle2D.Double barRect(double yBottom, double height) {
        double width = pixRight - pixLeft;
        // A bin 4 pixels wide draws a 3 pixel bar; bins under 3 pixels wide get no gap, so their
        // bars touch.
        double gap = width >= 3.0 ? 1.0 : 0.0;
        return new Rectangle2D.Double(pixLeft, yBottom - height, width - gap, height);
    }

    void paint(Graphics2D g2, double yBottom, double pixPerDepth) {
        g2.setColor(BAMDepthPainter.DEPTH_COLOR);
        // Only depth sets the height, so positions with deletions draw lower than the painter's
        // axis maximum, which counts deletions too.
        g2.fill(barRect(yBottom, depth * pixPerDepth));
    }

    String getToolTipText(int position) {
        StringBuilder text = new StringBuilder("<html>Position: ").append(String.format("%,d", position))
                .append("<br>Depth: ").append(depth);
        if (deletions > 0) {
            text.append("<br>Deletions: ").append(deletions);
        }
        appendToolTipText(text);
        return text.append("</html>").toString();
    }

    /**
     * Called before the closing tag, so text added here lands after the depth and deletion lines.
     */
    void appendToolTipText(StringBuilder text) {
        // The plain bin says nothing beyond its depth.
    }
}
