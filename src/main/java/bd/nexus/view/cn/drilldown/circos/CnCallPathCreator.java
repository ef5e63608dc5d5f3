package bd.nexus.view.cn.drilldown.circos;

import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the outlines of copy-number calls for one visible chromosome as stripes around the
 * chromosome ring, one path per stripe level.
 */
class CnCallPathCreator {

    /** object with dimensions of the plot */
    private final PlotDim plotDim;

    /** all the precalculated slices to use for clipping the chromosome */
    private final ChromClipSlices chromClipSlices;

    /** used as a place to store Arc2D shapes of CN calls */
    private final ChromArcs chromArcs;

    /** index of the chromosome for which this object is creating calls */
    private final int visChromIndex;

    List<Path2D> createPaths(int cnCallValue, double startNuc, double endNuc) {
        double callStartAngle = plotDim.angleOfNucLeftEdge(visChromIndex, startNuc);
        double callEndAngle = plotDim.angleOfNucRightEdge(visChromIndex, endNuc);

        List<Path2D> allPaths;
        // When one slice holds the whole chromosome, the call's own angles are drawn without
        // clipping.
        if (chromClipSlices.isEntireChromWithinClip()) {
            allPaths = createPathsFromAngles(cnCallValue, callStartAngle, callEndAngle);
        } else {
            allPaths = new ArrayList<>();
            List<ClipSlice> minEnclosingSlices =
                    chromClipSlices.calcMinEnclosingSlices(callStartAngle, callEndAngle);
            // The call is drawn once per returned slice using the slice's angles.
            // Short-versus-long is therefore decided per slice width.
            for (ClipSlice slice : minEnclosingSlices) {
                allPaths.addAll(createPathsFromAngles(cnCallValue,
                                                      slice.getStartAngle(), slice.getEndAngle()));
            }
        }

        return allPaths;
    }

    private List<Path2D> createPathsFromAngles(int cnCallValue,
                                               double callStartAngle, double callEndAngle) {
        // Calls narrower than this threshold angle are drawn with a triangle so that they stay
        // visible.
        if ((callEndAngle - callStartAngle) < plotDim.getCnCallLongVsShortAngle()) {
            return renderShortCall(cnCallValue, callStartAngle, callEndAngle);
        } else {
            return renderLongCall(cnCallValue, callStartAngle, callEndAngle);
        }
    }

    Point2D.Double calcCnCenterPoint(double startNuc, double endNuc) {
        double callStartAngle = plotDim.angleOfNucLeftEdge(visChromIndex, startNuc);
        double callEndAngle = plotDim.angleOfNucRightEdge(visChromIndex, endNuc);
        double centerAngle = 0.5d * (callStartAngle + callEndAngle);

        return plotDim.getPointOnCenteredCircle(plotDim.getChromCircleRadius(), centerAngle);
    }

    private List<Path2D> renderShortCall(int cnCallValue, double startAngle, double endAngle) {
        int outerStripeLevel = selectOuterCnStripeLevel(cnCallValue);
        double centerAngle = 0.5d * (startAngle + endAngle);

        List<Path2D> result = new ArrayList<>();
        result.add(createTriangleStripe(outerStripeLevel, centerAngle));

        // For a higher outer stripe level, the lower stripe levels are drawn as rectangles
        // that are at least as wide as the minimum width of a long CN call.
        if (outerStripeLevel > 0) {
            double innerHalfWidth = plotDim.getCnCallRectMinHalfWidthAngle();
            // The rectangle is at least 2 * innerHalfWidth wide around the center. It is widened
            // but never narrowed relative to the call.
            double innerStartAngle = Math.min(startAngle, centerAngle - innerHalfWidth);
            double innerEndAngle = Math.max(endAngle, centerAngle + innerHalfWidth);
            for (int innerStripeLevel = 0; innerStripeLevel < outerStripeLevel; ++innerStripeLevel) {
                result.add(createRectStripe(innerStripeLevel, innerStartAngle, innerEndAngle));
            }
        }
        return result;
    }

    private List<Path2D> renderLongCall(int cnCallValue, double startAngle, double endAngle) {
        int outerStripeLevel = selectOuterCnStripeLevel(cnCallValue);
        // Levels run from 0 to outerStripeLevel inclusive, hence the extra slot.
        List<Path2D> result = new ArrayList<>(outerStripeLevel + 1);
        for (int stripeLevel = 0; stripeLevel <= outerStripeLevel; ++stripeLevel) {
            result.add(createRectStripe(stripeLevel, startAngle, endAngle));
        }
        return result;
    }

    private int selectOuterCnStripeLevel(int cnCallValue) {
        // Pick a value which reflects the zero-based level of the most outer stripe.
        // With an absolute CN value of 1 or less, outer stripe level is 0.
        // With an absolute CN value of 2 or more, outer stripe level is 1.
        int unClampedLevel = Math.abs(cnCallValue) - 1;
        // Examples: -3 gives 2, which is clamped to 1; 0 gives -1, which is clamped to 0. Only
        // levels 0 and 1 ever occur.
        return Math.max(0, Math.min(unClampedLevel, 1));
    }

    private Path2D createTriangleStripe(int cnStripeLevel, double centerAngle) {
        double outerHalfWidth = plotDim.getCnCallTriangleHalfWidthAngle();
        double outerStartAngle = centerAngle - outerHalfWidth;
        double outerEndAngle = centerAngle + outerHalfWidth;

        // The inner side collapses to a single point at centerAngle, so the outline is a triangle
        // with its tip on the inner arc.
        return createStripePath(cnStripeLevel,
                                centerAngle, centerAngle,
                                outerStartAngle, outerEndAngle);
    }

    /**
     * Callers pass a stripe level here, and that value selects the stripe's arcs.
     */
    private Path2D createRectStripe(int cnCallValue, double startAngle, double endAngle) {
        return createStripePath(cnCallValue, startAngle, endAngle, startAngle, endAngle);
    }

    private Path2D createStripePath(int cnStripeLevel,
                                    double innerStartAngle, double innerEndAngle,
                                    double outerStartAngle, double outerEndAngle) {
        double innerExtent = innerEndAngle - innerStartAngle;
        // This extent is negative: the outer arc sweeps from the end angle back to the start
        // angle, continuing from where the inner arc stops.
        double outerExtent = outerStartAngle - outerEndAngle;
        // These arcs are shared per level and overwritten on every call. Path2D.append copies the
        // arc's current geometry, so earlier paths are unaffected.
        Arc2D.Double innerSide = (Arc2D.Double) chromArcs.getCnStripeInnerSides().get(cnStripeLevel);
        Arc2D.Double outerSide = (Arc2D.Double) chromArcs.getCnStripeOuterSides().get(cnStripeLevel);

        // The inner and outer sides are reused; only the start and sweep angles are set here.
        // The outer side runs backwards so that both arcs form one closed outline.
        innerSide.start = PlotDim.convertToArcStartDegrees(innerStartAngle);
        innerSide.extent = PlotDim.convertToArcExtentDegrees(innerExtent);
        outerSide.start = PlotDim.convertToArcStartDegrees(outerEndAngle);
        outerSide.extent = PlotDim.convertToArcExtentDegrees(outerExtent);

        Path2D result = new Path2D.Double();
        // Connecting the arcs adds straight edges between them, and closePath completes the ring
        // segment.
        result.append(innerSide, true);
        result.append(outerSide, true);
        result.closePath();
        return result;
    }

    public CnCallPathCreator(PlotDim plotDim, ChromClipSlices chromClipSlices, ChromArcs chromArcs,
                             int visChromIndex) {
        this.plotDim = plotDim;
        this.chromClipSlices = chromClipSlices;
        this.chromArcs = chromArcs;
        this.visChromIndex = visChromIndex;
    }
}
