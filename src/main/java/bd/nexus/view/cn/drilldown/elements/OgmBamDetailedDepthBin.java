/*
 * Keeps the molecule coverage and label counts for one position and paints them; depth, barRect
 * and the pixel span come from BAMDetailedDepthBin.
 */
package bd.nexus.view.cn.drilldown.elements;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * The molecule coverage at one position, with the labels the molecules have there; the label
 * share is drawn over the foot of the coverage bar.
 */
class OgmBamDetailedDepthBin extends BAMDetailedDepthBin {
    private static final Color RESOLVED_LABEL_COLOR = new Color(0, 90, 200);
    private static final Color UNRESOLVED_LABEL_COLOR = new Color(120, 170, 230);

    int resolvedLabels;
    int unresolvedLabels;

    OgmBamDetailedDepthBin(double pixLeft, double pixRight) {
        super(pixLeft, pixRight);
    }

    void addLabel(boolean isResolved) {
        if (isResolved) {
            resolvedLabels++;
        } else {
            unresolvedLabels++;
        }
    }

    @Override
    void paint(Graphics2D g2, double yBottom, double pixPerDepth) {
        g2.setColor(OgmBamSimpleRead.MOLECULE_COLOR.darker());
        g2.fill(barRect(yBottom, depth * pixPerDepth));
        // Layers are drawn from the bottom: the whole coverage bar, then resolved labels, then
        // unresolved ones above them; e.g. depth 8 with 2 resolved and 1 unresolved at 3 pixels
        // per depth gives a 24-pixel bar, dark blue from 0 to 6 and light blue from 6 to 9.
        double resolvedHeight = resolvedLabels * pixPerDepth;
        g2.setColor(RESOLVED_LABEL_COLOR);
        g2.fill(barRect(yBottom, resolvedHeight));
        g2.setColor(UNRESOLVED_LABEL_COLOR);
        g2.fill(barRect(yBottom - resolvedHeight, unresolvedLabels * pixPerDepth));
    }

    @Override
    void appendToolTipText(StringBuilder text) {
        // Positions without labels add nothing to the tooltip.
        if (resolvedLabels + unresolvedLabels > 0) {
            text.append("<br>Labels: ").append(resolvedLabels).append(" resolved, ")
                    .append(unresolvedLabels).append(" unresolved");
        }
    }
}
