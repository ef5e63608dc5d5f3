package bd.nexus.view.cn.drilldown.circos;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.tracks.CallIndexCache;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Paints one chrom's SNP calls. Filtering, clipping and the split into normal and highlighted
 * calls happen once in create, so a later change of highlight needs a new painter.
 */
@AllArgsConstructor
class ChromSnpPainter {
    private final VisChrom visChrom;
    private final PlotDim plotDim;
    private final GradientPaints gradientPaints;
    private final HighlightGlowPainter highlightGlowPainter;

    /**
     * PaintedEntityManager records the painted SNP calls.
     */
    private final PaintedEntityManager paintedEntityManager;

    /**
     * The normal (not highlighted) SNP calls to paint.
     */
    private final List<SnpCallToPaint> normalSnpCallsToPaint;

    /**
     * The highlighted SNP calls to paint.
     */
    private final List<SnpCallToPaint> highlightedSnpCallsToPaint;

    static ChromSnpPainter create(
            OrganismInfo organism,
            CallIndexCache callIndexCache,
            VisChrom visChrom,
            ValuedGenome<Integer> allSnpCalls,
            PlotDim plotDim,
            ChromClipSlices chromClipSlices,
            ChromArcs chromArcs,
            GradientPaints gradientPaints,
            HighlightGlowPainter highlightGlowPainter,
            HighlightManager highlightManager,
            PaintedEntityManager paintedEntityManager
    ) {
        // With no SNP calls the chrom gets an empty list, so both paint lists stay empty.
        ValuedRegionList<Integer> chromSnpCalls =
                (allSnpCalls == null) ? DefaultValuedRegionListBuilder.emptyRegionList(organism)
                        : allSnpCalls.get(visChrom.getAbsChromIndex());
        SnpCallsToPaintCreator snpCallsToPaintCreator = new SnpCallsToPaintCreator(
                visChrom,
                chromSnpCalls,
                plotDim,
                chromClipSlices,
                chromArcs
        );
        // Highlight state is read here, once, not at draw time.
        SnpCallsToPaint snpCallsToPaint = snpCallsToPaintCreator.create(callIndexCache, highlightManager);
        return new ChromSnpPainter(
                visChrom,
                plotDim,
                gradientPaints,
                highlightGlowPainter,
                paintedEntityManager,
                snpCallsToPaint.getNormalSnpCallsToPaint(),
                snpCallsToPaint.getHighlightedSnpCallsToPaint()
        );
    }


    static private final float SNP_CALL_OUTLINE_LINE_WIDTH = 0.5f;
    static private final float SNP_CALL_SHADING_ALPHA = 0.6f;

    /**
     * Changes the highlighted outline shapes in place, replacing each one with an Area. To take
     * effect it must run before drawSnpCallGlows, highlightedSnpCallsArea and
     * drawHighlightedSnpCalls. Normal calls are not clipped. An empty outline list gives an empty
     * area, so every highlighted shape becomes empty.
     */
    void applyChromOutline(List<Path2D.Double> chromFullOutline) {
        //
        // intersect the highlighted SNP call outline shapes with the chrom full outline path,
        // so that the SNP call shapes do not extend beyond the chrom outline.
        //
        Area chromArea = new Area();
        for (Path2D.Double chromPath: chromFullOutline) {
            chromArea.add(new Area(chromPath));
        }
        for (SnpCallToPaint snpCallToPaint: highlightedSnpCallsToPaint) {
            List<Shape> outlineShapes = snpCallToPaint.getOutlineShapes();
            for (int shapeIndex=0; shapeIndex<outlineShapes.size(); shapeIndex++) {
                Area shapeArea = new Area(outlineShapes.get(shapeIndex));
                shapeArea.intersect(chromArea);
                // This works because the outline list is a mutable ArrayList built in
                // createSnpCallToPaint.
                outlineShapes.set(shapeIndex, shapeArea);
            }
        }
    }

    void drawNormalSnpCalls(Graphics2D g2) {
        drawSnpCalls(g2, normalSnpCallsToPaint, false);
    }

    boolean hasHighlightedSnpCalls() {
        return !highlightedSnpCallsToPaint.isEmpty();
    }

    void drawSnpCallGlows(Graphics2D g2) {
        for (SnpCallToPaint snpCallToPaint: highlightedSnpCallsToPaint) {
            highlightGlowPainter.drawBigGlows(g2, snpCallToPaint.getOutlineShapes());
        }
    }

    /**
     * This is the union of all highlighted outlines, and it is empty when no call is highlighted.
     */
    Area highlightedSnpCallsArea() {
        Area snpCallsArea = new Area();
        for (SnpCallToPaint snpCallToPaint: highlightedSnpCallsToPaint) {
            for (Shape outlineShape: snpCallToPaint.getOutlineShapes()) {
                snpCallsArea.add(new Area(outlineShape));
            }
        }
        return snpCallsArea;
    }

    void drawHighlightedSnpCalls(Graphics2D g2) {
        drawSnpCalls(g2, highlightedSnpCallsToPaint, true);
    }

    private void drawSnpCalls(
            Graphics2D g2,
            List<SnpCallToPaint> snpCallsToPaint,
            boolean isHighlighted
    ) {
        //
        // Checkpoint the graphics state while we draw the SNPs
        //
        Composite prevComposite = g2.getComposite();
        Stroke prevStroke = g2.getStroke();

        // At 0.6 alpha, shapes painted earlier or overlapping still show through.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, SNP_CALL_SHADING_ALPHA));
        g2.setStroke(new BasicStroke(SNP_CALL_OUTLINE_LINE_WIDTH));
        //
        // Draw SNPs one at a time
        //
        for (SnpCallToPaint snpCallToPaint: snpCallsToPaint) {
            drawSnpCall(g2, snpCallToPaint, isHighlighted);
        }
        //
        // Restore graphics state, so other things get painted with the "defaults"
        //
        g2.setStroke(prevStroke);
        // State is restored in the reverse order from how it was set.
        g2.setComposite(prevComposite);
    }

    private void drawSnpCall(
            Graphics2D g2,
            SnpCallToPaint snpCallToPaint,
            boolean isHighlighted
    ) {
        // This is the call's index in the chrom's SNP call list.
        Integer snpCallIndex = snpCallToPaint.getSnpChromIndex();
        ValuedRegion<Integer> snpCall = snpCallToPaint.getSnpCall();
        List<Shape> outlineShapes = snpCallToPaint.getOutlineShapes();
        List<ClipSlice> clipSlices = snpCallToPaint.getClipSlices();
        //
        // paint each of the slices we need to draw.
        //
        for (int shapeIndex = 0; shapeIndex < outlineShapes.size(); shapeIndex++) {
            Shape outlineShape = outlineShapes.get(shapeIndex);
            // The outline shapes and clip slices are parallel lists, built from the same slices in
            // the same order.
            ClipSlice clipSlice = clipSlices.get(shapeIndex);
            double startAngle = clipSlice.getStartAngle();
            double endAngle = clipSlice.getEndAngle();
            // The outline is drawn before the fill, so the translucent fill is painted over it.
            if (isHighlighted) {
                g2.setColor(Color.DARK_GRAY);
                g2.draw(outlineShape);
            }
            // retrieve a paint object for painting the SNP slice we are about to paint to the screen
            Paint paint = gradientPaints.getSnpCallPaint(snpCall.getValue(), startAngle, endAngle);
            g2.setPaint(paint);
            g2.fill(outlineShape);
        }
        //
        // Register the painted SNP call, with its outline shapes and center point, with the PaintedEntityManager
        //
        Point2D.Double pixCenterPt = snpPixCenterPt(snpCall);
        paintedEntityManager.addSnpEvent(
                outlineShapes,
                pixCenterPt,
                visChrom.getVisChromIndex(),
                visChrom.getAbsChromIndex(),
                snpCallIndex
        );
    }

    /**
     * Calculates the center point of the call event on the chrom circle.
     *
     * @param snpCall snp call event to paint
     * @return point on the chrom circle where the SNP event occurs.
     */
    private Point2D.Double snpPixCenterPt(ValuedRegion<Integer> snpCall) {
        double snpCallStartAngle = plotDim.angleOfNucLeftEdge(visChrom.getVisChromIndex(), snpCall.start());
        double snpCallEndAngle = plotDim.angleOfNucRightEdge(visChrom.getVisChromIndex(), snpCall.end());
        return snpPixCenterPt(snpCallStartAngle, snpCallEndAngle);
    }

    private Point2D.Double snpPixCenterPt(double snpCallStartAngle, double snpCallEndAngle) {
        double radius = plotDim.getChromCircleRadius();
        // The plain mean of the two angles: 0.2 and 0.4 give 0.3.
        double snpCallCenAngle = 0.5 * (snpCallStartAngle + snpCallEndAngle);
        return plotDim.getPointOnCenteredCircle(radius, snpCallCenAngle);
    }


    /**
     * Builds a tuple of "normal" and "highlighted" SnpCallToPaint items from the given input.
     */
    @AllArgsConstructor
    private static class SnpCallsToPaintCreator {
        private final VisChrom visChrom;
        private final ValuedRegionList<Integer> chromSnpCalls;
        private final PlotDim plotDim;
        private final ChromClipSlices chromClipSlices;
        private final ChromArcs chromArcs;

        private SnpCallsToPaint create(
                CallIndexCache callIndexCache,
                HighlightManager highlightManager
        ) {
            int absChromIndex = visChrom.getAbsChromIndex();
            int visChromIndex = visChrom.getVisChromIndex();
            // The normal list is sized for every call, since most calls are not highlighted.
            List<SnpCallToPaint> normalSnpCallsToPaint = new ArrayList<>(chromSnpCalls.size());
            List<SnpCallToPaint> highlightedSnpCallsToPaint = new ArrayList<>();
            for (int snpCallIndex = 0; snpCallIndex < chromSnpCalls.size(); snpCallIndex++) {
                if (callIndexCache.includeCall(CallDetails.CallType.SNP, absChromIndex, snpCallIndex)) {
                    //
                    // Calculate the minimal set of slices that enclose the SNP.  We only draw the SNP call in the
                    // minimal set of slices.
                    //
                    List<ClipSlice> minEnclosingSlices = createMinEnclosingSlices(snpCallIndex);
                    // An empty result means the call lies outside every clip slice. It is then
                    // neither painted nor registered with the PaintedEntityManager.
                    if (!minEnclosingSlices.isEmpty()) {
                        SnpCallToPaint snpCallToPaint = createSnpCallToPaint(snpCallIndex, minEnclosingSlices);
                        if (highlightManager.isSnpEventHighlighted(visChromIndex, snpCallIndex)) {
                            highlightedSnpCallsToPaint.add(snpCallToPaint);
                        } else {
                            normalSnpCallsToPaint.add(snpCallToPaint);
                        }
                    }
                }
            }

            return new SnpCallsToPaint(normalSnpCallsToPaint, highlightedSnpCallsToPaint);
        }

        private List<ClipSlice> createMinEnclosingSlices(Integer snpCallIndex) {
            int visChromIndex = visChrom.getVisChromIndex();
            ValuedRegion<Integer> snpCall = chromSnpCalls.get(snpCallIndex);
            // Using the start's left edge and the end's right edge gives a one-base call a nonzero
            // angular width.
            double snpCallStartAngle = plotDim.angleOfNucLeftEdge(visChromIndex, snpCall.start());
            double snpCallEndAngle = plotDim.angleOfNucRightEdge(visChromIndex, snpCall.end());
            return chromClipSlices.calcMinEnclosingSlices(snpCallStartAngle, snpCallEndAngle);
        }

        private SnpCallToPaint createSnpCallToPaint(
                int snpCallIndex,
                List<ClipSlice> minEnclosingSlices
        ) {
            //
            // Build outline shapes from the slice angles
            //
            List<Shape> outlineShapes = new ArrayList<>(minEnclosingSlices.size());
            for (ClipSlice slice : minEnclosingSlices) {
                outlineShapes.add(createSnpCallSlicePath(slice.getStartAngle(), slice.getEndAngle()));
            }
            ValuedRegion<Integer> snpCall = chromSnpCalls.get(snpCallIndex);
            return new SnpCallToPaint(snpCallIndex, snpCall, outlineShapes, minEnclosingSlices);
        }

        /**
         * Generates the filled (closed) path of an SNP call from a start to stop angle.
         * <p>
         * It is drawn on the chrom as a filled slice, between the outer and the inner chrom circle.
         *
         * @param startAngle the start angle of the call slice.
         * @param endAngle   the end angle of the call slice.
         * @return the filled (closed) path of the call from the starting outer chrom circle to the inner chrom circle.
         */
        private Path2D.Double createSnpCallSlicePath(double startAngle, double endAngle) {
            double extentAngle = endAngle - startAngle;
            // These arcs come from chromArcs and are overwritten for each slice. Path2D.append
            // copies their segments, so reusing them is fine once they are appended.
            Arc2D.Double normalOuterSide = chromArcs.getNormalOuterSide();
            Arc2D.Double normalInnerSide = chromArcs.getNormalInnerSide();
            normalOuterSide.start = PlotDim.convertToArcStartDegrees(startAngle);
            normalOuterSide.extent = PlotDim.convertToArcExtentDegrees(extentAngle);
            // The inner side has the same angular extent, but has a different start angle and a reversed direction
            normalInnerSide.start = PlotDim.convertToArcStartDegrees(endAngle);
            // The inner arc runs back from the end angle to the start angle, so that together with
            // the outer arc the outline forms one loop.
            normalInnerSide.extent = -normalOuterSide.extent;
            // append outer and inner sides to complete the outlined shape
            Path2D.Double path = new Path2D.Double();
            // The outer arc starts a new subpath. Connecting the inner arc adds the radial edge at
            // the end angle, and closePath adds the edge at the start angle.
            path.append(normalOuterSide, false);
            path.append(normalInnerSide, true);
            path.closePath();
            return path;
        }
    }

    /**
     * Container class for our two types of call.
     */
    @Value
    private static class SnpCallsToPaint {
        List<ChromSnpPainter.SnpCallToPaint> normalSnpCallsToPaint;
        List<ChromSnpPainter.SnpCallToPaint> highlightedSnpCallsToPaint;
    }

    /**
     * SnpCallToPaint is a container class for the multiple shapes of a specific snp call.
     *
     * <P>
     * An SNP call that overlaps the clip slice region can be divided into multiple clip slices.
     *
     * </P>
     */
    @Value
    private static class SnpCallToPaint {
        /**
         * This is the index into the chrom's SNP call list.
         */
        Integer snpChromIndex;
        ValuedRegion<Integer> snpCall;
        List<Shape> outlineShapes;
        List<ClipSlice> clipSlices;
    }
}
