/*
 * Draws the translocations of a structural variant on the circular plot and records where they
 * were drawn. For each fusion with both breakends, it turns each breakend's chromosome and
 * position into an angle and builds a quadratic curve between two points on an inner circle. It
 * then draws any glows and the link, and gives the widened outline of each half to the painted
 * entity manager, so later mouse events can find the event, the side and the breakend's region.
 */
package bd.nexus.view.cn.drilldown.circos;

import bd.nexus.view.sv.callmodel.FusionDetails;
import bd.nexus.view.sv.callmodel.SvBreakEndDetails;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.util.EnumSet;
import java.util.UUID;

/**
 * Paints each fusion of a translocation as a curved link inside the chromosome ring, from one
 * breakend to the other. The link is split at its middle into two halves, each registered for the
 * mouse with the breakend it touches.
 */
class TranslocationPainter {

    private static final BasicStroke LINK_STROKE = new BasicStroke(1.5f);
    /**
     * Wider than the drawn line, so a half is easy to hover.
     */
    private static final BasicStroke HIT_STROKE = new BasicStroke(3f);
    /**
     * Breakends facing each other link through the centre; closer ones bend in less deeply.
     */
    private static final double MAX_CONTROL_RADIUS_FRACTION = 0.75;

    private final PaintedEntityManager paintedEntityManager;
    private final ChromVisState chromVisState;
    /**
     * Supplies the angles, circle points and ring radii; circle points are placed around the
     * plot's centre.
     */
    private final PlotDim plotDim;
    private final HighlightGlowPainter highlightGlowPainter;

    TranslocationPainter(PaintedEntityManager paintedEntityManager, ChromVisState chromVisState, PlotDim plotDim,
                         HighlightGlowPainter highlightGlowPainter) {
        this.paintedEntityManager = paintedEntityManager;
        this.chromVisState = chromVisState;
        this.plotDim = plotDim;
        this.highlightGlowPainter = highlightGlowPainter;
    }

    void paint(Graphics2D g2, SvEventDetails svEvent, Color eventColor, EnumSet<TranslocHalfSide> highlightedHalves) {
        UUID svEventId = svEvent.getUid();
        // Fusions missing either breakend are skipped, and each complete fusion gets its own link.
        for (FusionDetails fusion : svEvent.getFusions()) {
            if (fusion.getBreakEnd1().isPresent() && fusion.getBreakEnd2().isPresent()) {
                paintLink(g2, svEventId, fusion.getBreakEnd1().get(), fusion.getBreakEnd2().get(), eventColor,
                        highlightedHalves);
            }
        }
    }

    private void paintLink(Graphics2D g2, UUID svEventId, SvBreakEndDetails breakEnd1, SvBreakEndDetails breakEnd2,
                           Color eventColor, EnumSet<TranslocHalfSide> highlightedHalves) {
        double angle1 = breakEndAngle(breakEnd1);
        double angle2 = breakEndAngle(breakEnd2);
        // Link ends sit a gap inside the chromosome ring's inner edge.
        double radius = plotDim.getNormalChromInnerSideRadius() - plotDim.getCnCallGapChromToStripe();
        Point2D.Double end1 = plotDim.getPointOnCenteredCircle(radius, angle1);
        Point2D.Double end2 = plotDim.getPointOnCenteredCircle(radius, angle2);
        Point2D.Double control = controlPoint(radius, angle1, angle2);

        QuadCurve2D.Double link = new QuadCurve2D.Double(end1.x, end1.y, control.x, control.y, end2.x, end2.y);
        QuadCurve2D.Double half1 = new QuadCurve2D.Double();
        QuadCurve2D.Double half2 = new QuadCurve2D.Double();
        // subdivide splits the curve at parameter 0.5, so half1 runs from breakend 1 to the
        // middle.
        link.subdivide(half1, half2);

        Stroke prevStroke = g2.getStroke();
        // Glows are painted before the link, so the line is drawn over them. The previous stroke
        // is put back afterwards.
        if (highlightedHalves.contains(TranslocHalfSide.SIDE_ADJ_BND_1)) {
            highlightGlowPainter.drawBigGlow(g2, half1);
        }
        if (highlightedHalves.contains(TranslocHalfSide.SIDE_ADJ_BND_2)) {
            highlightGlowPainter.drawBigGlow(g2, half2);
        }
        g2.setStroke(LINK_STROKE);
        g2.setColor(eventColor);
        g2.draw(link);
        g2.setStroke(prevStroke);

        addHalf(half1, svEventId, TranslocHalfSide.SIDE_ADJ_BND_1, breakEnd1);
        // The second half runs from the middle to breakend 2.
        addHalf(half2, svEventId, TranslocHalfSide.SIDE_ADJ_BND_2, breakEnd2);
    }

    private double breakEndAngle(SvBreakEndDetails breakEnd) {
        // The confidence region carries the absolute chromosome index, while the plot places
        // chromosomes by visible index, so the index is converted first.
        int visChromIndex = chromVisState.absToVisChromIndex(breakEnd.getConfidenceRegion().chromosome());
        return plotDim.angleOfNucCenter(visChromIndex, breakEnd.getPos());
    }

    private Point2D.Double controlPoint(double radius, double angle1, double angle2) {
        // Works in radians: separation is the angular gap between the breakends, and midAngle is
        // the direction of the bend.
        double separation = Math.abs(angle1 - angle2);
        double midAngle = 0.5 * (angle1 + angle2);
        if (separation > Math.PI) {
            // When the plain difference exceeds half a turn, both values are taken the short way
            // round. Example: angles 0.1 and 6.0 differ by 5.9 but are about 0.38 apart the short
            // way. Their plain average of 3.05 points away from both, so adding π gives about
            // 6.19, between them across zero.
            separation = 2.0 * Math.PI - separation;
            midAngle += Math.PI;
        }
        // The control radius falls from 0.75 times radius for nearly equal angles to 0 for
        // opposite ones. Example: angles 0 and π put the control at the centre. Angles 0 and π/2
        // put it at 0.375 times radius on the bisector at π/4.
        double controlRadius = MAX_CONTROL_RADIUS_FRACTION * radius * (1.0 - separation / Math.PI);
        return plotDim.getPointOnCenteredCircle(controlRadius, midAngle);
    }

    private void addHalf(QuadCurve2D.Double half, UUID svEventId, TranslocHalfSide side, SvBreakEndDetails breakEnd) {
        // The hit area is the half's outline widened by HIT_STROKE, not the area the curve
        // encloses.
        Shape hitShape = HIT_STROKE.createStrokedShape(half);
        // The point halfway along the half curve.
        Point2D.Double center = new Point2D.Double(
                0.25 * (half.x1 + 2.0 * half.ctrlx + half.x2),
                0.25 * (half.y1 + 2.0 * half.ctrly + half.y2));
        // center evaluates the quadratic Bezier (P0 + 2·P1 + P2) / 4 at parameter 0.5 of the half.
        // It is registered with the outline, the event id, the side and the breakend's confidence
        // region.
        paintedEntityManager.addTranslocHalf(hitShape, center, svEventId, side, breakEnd.getConfidenceRegion());
    }
}
