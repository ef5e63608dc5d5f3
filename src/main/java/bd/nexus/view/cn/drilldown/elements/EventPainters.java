/*
 * Chooses how a call bar is drawn and draws it. Non-mosaic calls get a solid fill, and mosaic ones
 * a translucent fill with diagonal hatching clipped to the bar plus a full-colour outline.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.callmodel.MosaicCallValue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import legacy.bd.nexus.data.CallConstants;

/**
 * The painters of call bars: a solid bar, or for a mosaic call a pale bar hatched in the call's
 * colour, the hatching rising for gains and falling for losses.
 */
class EventPainters {
    private static final double HATCH_SPACING = 4.0;
    private static final BasicStroke HATCH_STROKE = new BasicStroke(1.2f);

    private final EventPainter solidPainter = (g, rect, eventColor) -> {
        g.setColor(eventColor);
        g.fill(rect);
    };
    private final EventPainter mosaicGainPainter = (g, rect, eventColor) -> paintHatched(g, rect, eventColor, true);
    private final EventPainter mosaicLossPainter = (g, rect, eventColor) -> paintHatched(g, rect, eventColor, false);

    EventPainter selectPainter(int callValue, MosaicCallValue mosaicCall) {
        // Any value other than YES, null included, gives the solid painter.
        if (mosaicCall != MosaicCallValue.YES) {
            return solidPainter;
        }
        return CallConstants.treatAsGain(callValue) ? mosaicGainPainter : mosaicLossPainter;
    }

    private static void paintHatched(Graphics2D g, Rectangle2D.Double rect, Color eventColor, boolean rising) {
        // Alpha 70 of 255 keeps the fill pale so the hatching stands out.
        g.setColor(new Color(eventColor.getRed(), eventColor.getGreen(), eventColor.getBlue(), 70));
        g.fill(rect);
        // The clip, stroke and colour are saved and put back, so later drawing on the same
        // graphics is unaffected.
        Shape clip = g.getClip();
        g.clip(rect);
        g.setColor(eventColor);
        java.awt.Stroke stroke = g.getStroke();
        g.setStroke(HATCH_STROKE);
        Line2D.Double line = new Line2D.Double();
        // Each line spans the bar's height and shifts by that height sideways, so starting one
        // height to the left and ending one height to the right covers both corners; e.g. a 20 by
        // 10 bar at x 0 draws lines starting from x -10 to 26, ten in all.
        for (double x = rect.x - rect.height; x < rect.getMaxX() + rect.height; x += HATCH_SPACING) {
            if (rising) {
                line.setLine(x, rect.getMaxY(), x + rect.height, rect.y);
            } else {
                line.setLine(x, rect.y, x + rect.height, rect.getMaxY());
            }
            g.draw(line);
        }
        g.setStroke(stroke);
        g.setClip(clip);
        g.setColor(eventColor);
        g.draw(rect);
    }
}
