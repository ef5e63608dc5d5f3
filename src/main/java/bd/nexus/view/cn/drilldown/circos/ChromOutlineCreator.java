package bd.nexus.view.cn.drilldown.circos;

import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import legacy.bd.cgh.model.ChromosomeInfo;

/**
 * Creates the chromosome outlines, one outline per clip slice enclosing the ideogram.
 *
 */
class ChromOutlineCreator {

    private final PlotDim plotDim;
    private final ChromClipSlices chromClipSlices;
    private final ChromArcs chromArcs;
    private final int visChromIndex;
    private final ChromosomeInfo chromosome;

    /**
     * Returns one closed outline per clip slice that encloses the chromosome's angular range, so
     * the list is empty when no slice encloses it. The range runs from the left edge of minStart
     * to the right edge of maxEnd.
     */
    List<Path2D.Double> createOutlinePaths() {
        double chromStartAngle = plotDim.angleOfNucLeftEdge(visChromIndex, chromosome.minStart);
        double chromEndAngle = plotDim.angleOfNucRightEdge(visChromIndex, chromosome.maxEnd);
        List<ClipSlice> enclosingSlices = chromClipSlices.calcMinEnclosingSlices(chromStartAngle, chromEndAngle);
        List<Path2D.Double> outlinePaths = new ArrayList<>(enclosingSlices.size());
        for (ClipSlice enclosingSlice : enclosingSlices) {
            List<OutlineSegment> segments = createOutlineSegments(enclosingSlice);
            outlinePaths.add(createOutlineFromSegments(segments));
        }
        return outlinePaths;
    }

    private List<OutlineSegment> createOutlineSegments(ClipSlice enclosingSlice) {
        double centromereLocation = chromosome.centromereLocation();
        // A NaN centromere location means the chromosome has no centromere, and its outline is
        // then one segment.
        return Double.isNaN(centromereLocation) ?
                createSegmentsWithoutCentromere(enclosingSlice) :
                createSegmentsWithCentromere(enclosingSlice, centromereLocation);
    }

    // Returns a single segment (Ideogram without a Centromere).
    private List<OutlineSegment> createSegmentsWithoutCentromere(ClipSlice enclosingSlice) {
        // This uses the slice's own start and end angles rather than clamping the chromosome
        // angles into the slice.
        double sliceStartAngle = enclosingSlice.getStartAngle();
        double sliceEndAngle = enclosingSlice.getEndAngle();
        return Collections.singletonList(new NormalSegment(sliceStartAngle, sliceEndAngle));
    }

    // Returns up to 3 segments, skipping those clipped away:
    //  #1: pArm (a stalk segment for acrocentric chromosomes, otherwise a normal segment)
    //  #2: Centromere (outer/inner sides as straight lines meeting the centromere point + no cap)
    //  #3: qArm (normal segment)
    private List<OutlineSegment> createSegmentsWithCentromere(ClipSlice enclosingSlice,
                                                              double centromereLocation) {
        ArrayList<OutlineSegment> outlineSegments = new ArrayList<>();

        // Inner sides of chromosome, p-arm until centromere.
        double chromStartAngle = plotDim.angleOfNucLeftEdge(visChromIndex, chromosome.minStart);
        // Each piece is clamped into the slice. A piece that lies wholly outside the slice ends up
        // with start >= end and is dropped by the strict < checks below.
        double pArmClampedStart = enclosingSlice.clampStartAngle(chromStartAngle); // pArm can be truncated.
        double centStartAngle;
        if (chromosome.isAcrocentric()) {
            // Acrocentric: the p-arm is drawn as a stalk until the centromere.
            double centStartNuc = calcAcrocentricCentromereStart(centromereLocation);
            centStartAngle = plotDim.angleOfNucLeftEdge(visChromIndex, centStartNuc);
            double pArmClampedEnd = enclosingSlice.clampEndAngle(centStartAngle);  // pArmStalk: can be truncated.
            // A stalk segment uses the stalk radii and arcs instead of the normal ones.
            if (pArmClampedStart < pArmClampedEnd) {
                outlineSegments.add(new StalkSegment(pArmClampedStart, pArmClampedEnd));
            }
        } else {
            double centStartNuc = calcNormalCentromereStart(centromereLocation);
            centStartAngle = plotDim.angleOfNucLeftEdge(visChromIndex, centStartNuc);
            double pArmClampedEnd = enclosingSlice.clampEndAngle(centStartAngle); // pArm: can be truncated.
            if (pArmClampedStart < pArmClampedEnd) {
                outlineSegments.add(new NormalSegment(pArmClampedStart, pArmClampedEnd));
            }
        }

        // Inner and outer sides of chromosome around the centromere.
        double centClampedStart = enclosingSlice.clampStartAngle(centStartAngle); // can be truncated.
        double centEndNuc = calcCentromereEnd(centromereLocation);
        double centEndAngle = plotDim.angleOfNucRightEdge(visChromIndex, centEndNuc);
        double centClampedEnd = enclosingSlice.clampEndAngle(centEndAngle); // can be truncated.
        if (centClampedStart < centClampedEnd) {
            double centLocAngle = plotDim.angleOfNucCenter(visChromIndex, centromereLocation);
            // The pinch point is clamped into the slice as well, so the outline never leaves it.
            double centClampedLoc = enclosingSlice.clampMiddleAngle(centLocAngle); // can be truncated.
            outlineSegments.add(new CentromereSegment(centClampedStart, centClampedEnd, centClampedLoc));
        }

        // Inner and outer sides of chromosome, q-arm from centromere.
        double qArmClampedStart = enclosingSlice.clampStartAngle(centEndAngle); // can be truncated.
        double chromEndAngle = plotDim.angleOfNucRightEdge(visChromIndex, chromosome.maxEnd);
        double qArmClampedEnd = enclosingSlice.clampEndAngle(chromEndAngle); // can be truncated.
        if (qArmClampedStart < qArmClampedEnd) {
            outlineSegments.add(new NormalSegment(qArmClampedStart, qArmClampedEnd));
        }

        // The list holds 0 to 3 segments in p-arm, centromere, q-arm order. An empty list makes
        // createOutlineFromSegments throw.
        return outlineSegments;
    }

    // Returns a nucleotide location for the start of the centromere, kept at least a pad away from the
    // chromosome start.
    private double calcNormalCentromereStart(double centromereLocation) {
        // For example, minStart 0, pad 1000, location 1500 and offset 800 give max(700, 1000) =
        // 1000.
        return Math.max(
            centromereLocation - plotDim.getCentromereStartOffsetNorm(),
            chromosome.minStart + plotDim.getCentromereLimitPad());
    }

    // Same as above, using the acrocentric start offset.
    private double calcAcrocentricCentromereStart(double centromereLocation) {
        return Math.max(centromereLocation - plotDim.getCentromereStartOffsetAcro(),
                chromosome.minStart + plotDim.getCentromereLimitPad());
    }

    // Returns a nucleotide location for the end of the centromere, kept at least a pad away from the
    // chromosome end.
    private double calcCentromereEnd(double centromereLocation) {
        // For example, maxEnd 10000, pad 1000, location 8500 and offset 800 give min(9300, 9000) =
        // 9000.
        return Math.min(centromereLocation + plotDim.getCentromereEndOffset(),
                chromosome.maxEnd - plotDim.getCentromereLimitPad());
    }

    /**
     * Traces one closed loop. It goes along the first segment's inner side backwards, around its
     * start cap, then along the outer sides forwards, around the end cap, and back along the inner
     * sides. closePath joins the last inner side to the first one.
     */
    private Path2D.Double createOutlineFromSegments(List<OutlineSegment> segments) {
        Path2D.Double outline = new Path2D.Double();
        if (segments.isEmpty()) {
            throw new IllegalArgumentException("Expected at least one chromosome segment.");
        } else if (segments.size() == 1) {
            // Special processing when the entire ideogram has only one segment.
            segments.get(0).addSegWithBothCaps(outline);
        } else {
            // Process the first p-arm segment with a leading cap.
            int segmentIndex = 0;
            segments.get(segmentIndex++).addSegWithStartCap(outline);
            // Process all middle segments, always along the outer path.
            while (segmentIndex < segments.size() - 1) {
                segments.get(segmentIndex++).addOuterSide(outline);
            }
            // Process the final q-arm segment with a trailing cap.
            segments.get(segmentIndex--).addSegWithEndCap(outline);
            // Process the same middle segments, now going backwards along the inner path.
            while (segmentIndex > 0) {
                segments.get(segmentIndex--).addInnerSide(outline);
            }
        }
        outline.closePath();
        return outline;
    }

    /**
     * A segment with the normal radii and arcs.
     */
    private class NormalSegment extends OutlineSegment {
        NormalSegment(double segStartAngle, double segEndAngle) {
            super(segStartAngle, segEndAngle, createNormalSegDim());
        }
    }

    /**
     * Both sides collapse to one point on the chromosome circle, which pinches the outline at the
     * centromere.
     */
    private class CentromereSegment extends NormalSegment {
        final Point2D.Double centromerePoint;

        private CentromereSegment(double segStartAngle, double segEndAngle, double centromereAngle) {
            super(segStartAngle, segEndAngle);
            double circleRadius = plotDim.getChromCircleRadius();
            centromerePoint = plotDim.getPointOnCenteredCircle(circleRadius, centromereAngle);
        }

        // Outer side of the centromere contour is a line to the centromere point, joining the neighbouring segments.
        @Override
        void addOuterSide(Path2D.Double outline) {
            // moveTo is used only when this is the first element of the path. Otherwise lineTo
            // keeps the loop as one connected subpath.
            if (outline.getCurrentPoint() == null) {
                outline.moveTo(centromerePoint.x, centromerePoint.y);
            } else {
                outline.lineTo(centromerePoint.x, centromerePoint.y);
            }
        }

        // Inner side of centromere contour is the same as outer side.
        @Override
        void addInnerSide(Path2D.Double outline) {
            if (outline.getCurrentPoint() == null) {
                outline.moveTo(centromerePoint.x, centromerePoint.y);
            } else {
                outline.lineTo(centromerePoint.x, centromerePoint.y);
            }
        }
    }

    private class StalkSegment extends OutlineSegment {
        private StalkSegment(double segStartAngle, double segEndAngle) {
            super(segStartAngle, segEndAngle, createStalkSegDim());
        }
    }

    /**
     * Angles are in plot angle units. They are converted to Arc2D degrees only in addSide.
     */
    private abstract class OutlineSegment {
        SegDim segDim;
        final double segStartAngle;
        final double segEndAngle;
        final double segLenAngle;
        final double endCapIndentAngle;

        OutlineSegment(double segStartAngle, double segEndAngle, SegDim segDim) {
            this.segStartAngle = segStartAngle;
            this.segEndAngle = segEndAngle;
            this.segDim = segDim;
            segLenAngle = segEndAngle - segStartAngle;
            // The cap indent angle is read once per segment and bounds how much of the segment a
            // cap occupies.
            endCapIndentAngle = plotDim.getEndCapIndentAngle();
        }

        void addOuterSide(Path2D.Double outline) {
            addSide(outline, segDim.outerSideArc, segStartAngle, segLenAngle);
        }

        void addInnerSide(Path2D.Double outline) {
            addSide(outline, segDim.outerSideArc, segEndAngle, -segLenAngle);
        }

        void addSegWithStartCap(Path2D.Double outline) {
            // For example, with start 1.00, end 1.30 and indent 0.05, the cap base is at 1.05 and
            // the side arcs span 0.25. A length of 0.04 would make the whole segment a cap.
            if (segLenAngle <= endCapIndentAngle) {
                // Special case: when the length of the segment is so small that the cap doesn't fit in the segment,
                // use the entire length for the cap.
                addCapInnerToOuter(outline, segEndAngle, segStartAngle);
            } else {
                double sideArcExtent = segLenAngle - endCapIndentAngle;
                double capBaseAngle = segStartAngle + endCapIndentAngle;
                // The inner side is traced backwards first, so the cap runs from inner to outer
                // and the outer side continues forwards.
                addSide(outline, segDim.innerSideArc, segEndAngle, -sideArcExtent); // end-inner to start-inner.
                addCapInnerToOuter(outline, capBaseAngle, segStartAngle);
                addSide(outline, segDim.outerSideArc, capBaseAngle, sideArcExtent); // start-outer to end-outer.
            }
        }

        void addSegWithEndCap(Path2D.Double outline) {
            if (segLenAngle <= endCapIndentAngle) {
                // Special case: when the length of the segment is so small that the cap doesn't fit in the segment,
                // use the entire length for the cap.
                addCapOuterToInner(outline, segStartAngle, segEndAngle);
            } else {
                double sideArcExtent = segLenAngle - endCapIndentAngle;
                double capBaseAngle = segEndAngle - endCapIndentAngle;
                // This mirrors the start cap: outer side forwards, cap from outer to inner, then
                // inner side backwards from the cap base.
                addSide(outline, segDim.outerSideArc, segStartAngle, sideArcExtent);
                addCapOuterToInner(outline, capBaseAngle, segEndAngle);
                addSide(outline, segDim.innerSideArc, capBaseAngle, -sideArcExtent);
            }
        }

        void addSegWithBothCaps(Path2D.Double outline) {
            double segMiddleAngle = 0.5 * (segStartAngle + segEndAngle);

            // For example, with start 1.00, end 1.30 and indent 0.05, the caps sit at 1.05 and
            // 1.25 and the sides span 0.20. A length of 0.08 instead splits at the middle, 1.04.
            if (segLenAngle <= 2 * endCapIndentAngle) {
                // Special case: when the length of the segment is so small that the caps don't fit in the segment,
                // split the entire length between both caps.
                addCapInnerToOuter(outline, segMiddleAngle, segStartAngle);
                addCapOuterToInner(outline, segMiddleAngle, segEndAngle);
            } else {
                double sideArcExtent = segLenAngle - 2 * endCapIndentAngle;
                double startCapBaseAngle = segStartAngle + endCapIndentAngle;
                double endCapBaseAngle = segEndAngle - endCapIndentAngle;
                addSide(outline, segDim.innerSideArc, endCapBaseAngle, -sideArcExtent);
                addCapInnerToOuter(outline, startCapBaseAngle, segStartAngle);
                addSide(outline, segDim.outerSideArc, startCapBaseAngle, sideArcExtent);
                addCapOuterToInner(outline, endCapBaseAngle, segEndAngle);
            }
        }

        /**
         * The arc object is shared, so start and extent are overwritten on every call. With
         * connect = true the arc is joined to the current point by a line instead of starting a
         * new subpath.
         */
        private void addSide(Path2D.Double outline, Arc2D.Double sideArc, double startAngle, double extentAngle) {
            sideArc.start = PlotDim.convertToArcStartDegrees(startAngle);
            sideArc.extent = PlotDim.convertToArcExtentDegrees(extentAngle);
            outline.append(sideArc, true);
        }

        private void addCapOuterToInner(Path2D.Double outline, double baseAngle, double tipAngle) {
            addCap(outline, baseAngle, tipAngle, segDim.outerSideRadius, segDim.innerSideRadius);
        }

        private void addCapInnerToOuter(Path2D.Double outline, double baseAngle, double tipAngle) {
            addCap(outline, baseAngle, tipAngle, segDim.innerSideRadius, segDim.outerSideRadius);
        }

        /**
         * Two quadratic curves round the cap. They run from the base on the starting side to the
         * tip on the chromosome circle, then to the base on the ending side. The control points
         * sit at the tip angle on each side's radius.
         */
        private void addCap(Path2D.Double outline, double baseAngle, double tipAngle,
                            double startingSideRadius, double endingSideRadius) {
            double circleRadius = plotDim.getChromCircleRadius();
            Point2D.Double tipMiddle = plotDim.getPointOnCenteredCircle(circleRadius, tipAngle);
            Point2D.Double tipStarting = plotDim.getPointOnCenteredCircle(startingSideRadius, tipAngle);
            Point2D.Double tipEnding = plotDim.getPointOnCenteredCircle(endingSideRadius, tipAngle);
            Point2D.Double baseStarting = plotDim.getPointOnCenteredCircle(startingSideRadius, baseAngle);
            Point2D.Double baseEnding = plotDim.getPointOnCenteredCircle(endingSideRadius, baseAngle);
            // lineTo links the cap to the preceding side. moveTo is used only when the cap opens
            // the path.
            if (outline.getCurrentPoint() == null) {
                outline.moveTo(baseStarting.x, baseStarting.y);
            } else {
                outline.lineTo(baseStarting.x, baseStarting.y);
            }
            outline.quadTo(tipStarting.x, tipStarting.y, tipMiddle.x, tipMiddle.y);
            outline.quadTo(tipEnding.x, tipEnding.y, baseEnding.x, baseEnding.y);
        }
    }

    private SegDim createNormalSegDim() {
        double innerRadius = plotDim.getNormalChromInnerSideRadius();
        double outerRadius = plotDim.getNormalChromOuterSideRadius();
        Arc2D.Double innerArc = chromArcs.getNormalInnerSide();
        Arc2D.Double outerArc = chromArcs.getNormalOuterSide();
        return new SegDim(innerRadius, outerRadius, innerArc, outerArc);
    }

    private SegDim createStalkSegDim() {
        double innerRadius = plotDim.getStalkChromInnerSideRadius();
        double outerRadius = plotDim.getStalkChromOuterSideRadius();
        Arc2D.Double innerArc = chromArcs.getStalkInnerSide();
        Arc2D.Double outerArc = chromArcs.getStalkOuterSide();
        return new SegDim(innerRadius, outerRadius, innerArc, outerArc);
    }

    public ChromOutlineCreator(PlotDim plotDim, ChromClipSlices chromClipSlices,
                               ChromArcs chromArcs, int visChromIndex, ChromosomeInfo chromosome) {
        this.plotDim = plotDim;
        this.chromClipSlices = chromClipSlices;
        this.chromArcs = chromArcs;
        this.visChromIndex = visChromIndex;
        this.chromosome = chromosome;
    }

    /**
     * The caps are placed at these radii, so they meet the side arcs only when the arcs are built
     * on the same radii.
     */
    private static class SegDim {
        final double innerSideRadius;
        final double outerSideRadius;
        final Arc2D.Double innerSideArc;
        final Arc2D.Double outerSideArc;

        public SegDim(double innerSideRadius, double outerSideRadius,
                      Arc2D.Double innerSideArc, Arc2D.Double outerSideArc) {
            this.innerSideRadius = innerSideRadius;
            this.outerSideRadius = outerSideRadius;
            this.innerSideArc = innerSideArc;
            this.outerSideArc = outerSideArc;
        }
    }
}
