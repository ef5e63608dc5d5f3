/*
 * Paints one chromosome of the circular plot in layers, where each call draws over the ones before
 * it. It builds the chromosome's outline paths once per paint, one per enclosing clip slice, and
 * shares them with the SNP painter, the glow painter, its own clipping and stroking, and the
 * painted-entity manager. Sequence-variant events, the optional highlight, the banded interior,
 * the outline stroke, copy-number events, breakends and annotations come first. Highlighted SNP
 * calls, breakends and annotations follow on top, then the name label. The angular range stored at
 * construction is used only to place that label.
 */
package bd.nexus.view.cn.drilldown.circos;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.List;

import legacy.bd.cgh.model.ChromosomeInfo;

/**
 * Paints all the data for one chromosome in the circos plot.
 *
 */
class ChromPainter {
    /**
     * Stroke width for the dark gray outline.
     */
    private static final float CHROM_OUTLINE_LINE_WIDTH = 0.5f;
    private final VisChrom visChrom;
    private final ChromCnPainter chromCnPainter;
    private final ChromSnpPainter chromSnpPainter;
    private final ChromSeqVarPainter chromSeqVarPainter;
    private final ChromBreakendPainter chromBreakendPainter;
    private final AnnotationPainter annotationPainter;
    private final HighlightGlowPainter highlightGlowPainter;
    private final PlotDim plotDim;
    private final ChromClipSlices chromClipSlices;
    private final ChromArcs chromArcs;
    private final GradientPaints gradientPaints;
    private final HighlightManager highlightManager;
    private final PaintedEntityManager paintedEntityManager;
    /**
     * Angle of the left edge of the chromosome's first nucleotide; together with chromMaxAngle it
     * gives the midpoint used for the name label.
     */
    private final double chromMinAngle;
    private final double chromMaxAngle;

    ChromPainter(VisChrom visChrom,
                 ChromCnPainter chromCnPainter,
                 ChromSnpPainter chromSnpPainter,
                 ChromSeqVarPainter chromSeqVarPainter,
                 ChromBreakendPainter chromBreakendPainter,
                 AnnotationPainter annotationPainter,
                 HighlightGlowPainter highlightGlowPainter,
                 PlotDim plotDim,
                 ChromClipSlices chromClipSlices,
                 ChromArcs chromArcs,
                 GradientPaints gradientPaints,
                 HighlightManager highlightManager,
                 PaintedEntityManager paintedEntityManager) {
        this.visChrom = visChrom;
        this.chromCnPainter = chromCnPainter;
        this.chromSnpPainter = chromSnpPainter;
        this.chromSeqVarPainter = chromSeqVarPainter;
        this.chromBreakendPainter = chromBreakendPainter;
        this.annotationPainter = annotationPainter;
        this.highlightGlowPainter = highlightGlowPainter;
        this.plotDim = plotDim;
        this.chromClipSlices = chromClipSlices;
        this.chromArcs = chromArcs;
        this.gradientPaints = gradientPaints;
        this.highlightManager = highlightManager;
        this.paintedEntityManager = paintedEntityManager;
        chromMinAngle = plotDim.angleOfNucLeftEdge(visChrom.getVisChromIndex(), visChrom.getChromInfo().minStart);
        chromMaxAngle = plotDim.angleOfNucRightEdge(visChrom.getVisChromIndex(), visChrom.getChromInfo().maxEnd);
    }

    /**
     * The order of the calls below is the paint order, so moving a call changes which layer covers
     * which.
     */
    void paint(Graphics2D g2) {
        Integer visChromIndex = visChrom.getVisChromIndex();
        String chromName = visChrom.getChromInfo().name;
        boolean isHighlighted = highlightManager.isChromosomeHighlighted(visChromIndex);
        ChromOutlineCreator outlineCreator = new ChromOutlineCreator(
                plotDim, chromClipSlices, chromArcs, visChromIndex, visChrom.getChromInfo());
        // Built fresh on each paint from the current plot dimensions and clip slices.
        List<Path2D.Double> chromFullOutline = outlineCreator.createOutlinePaths();

        // Default painting for the chromosome:
        chromSnpPainter.applyChromOutline(chromFullOutline);
        chromSeqVarPainter.drawChromSeqVarEvents(g2);
        // The glow is drawn first and the white fill then covers it inside the outline, which
        // leaves an opaque base under the bands.
        if (isHighlighted) {
            highlightGlowPainter.drawBigGlows(g2, chromFullOutline);
            g2.setColor(Color.WHITE);
            chromFullOutline.forEach(g2::fill);
        }
        drawChromInterior(g2, chromFullOutline);
        drawChromFullOutline(g2, chromFullOutline);
        chromCnPainter.drawChromCnEvents(g2);
        chromBreakendPainter.drawNormalBreakends(g2);
        annotationPainter.drawNormalAnnotations(g2, chromName);

        // Paint the highlighted entities on top
        if (chromSnpPainter.hasHighlightedSnpCalls()) {
            drawHighlightedSnpCalls(g2);
        }
        chromBreakendPainter.drawHighlightedBreakends(g2);
        annotationPainter.drawHighlightedAnnotations(g2, chromName);
        drawChromNames(g2);

        // Registered with both the visible and absolute chromosome index, using the same outline
        // paths that were painted.
        paintedEntityManager.addChromosome(chromFullOutline, visChromIndex, visChrom.getAbsChromIndex());
    }

    private void drawChromInterior(Graphics2D g2, List<Path2D.Double> chromFullOutline) {
        // Graphics2D.clip intersects the existing clip with each path in turn; the previous clip
        // is kept so later layers are not limited to the interior.
        Shape previousClip = g2.getClip();
        chromFullOutline.forEach(g2::clip);
        // Interior painting (inside the outline / per clip region):
        drawChromBands(g2);
        chromSnpPainter.drawNormalSnpCalls(g2);
        g2.setClip(previousClip);
    }

    private void drawHighlightedSnpCalls(Graphics2D g2) {
        // Glows go first, then a white fill of the highlighted area, then bands clipped to that
        // area, then the calls themselves. This way the bands show again inside the highlight over
        // the white.
        chromSnpPainter.drawSnpCallGlows(g2);
        // Repaint the bands on white inside the highlighted SNP call area
        Shape previousClip = g2.getClip();
        Area snpCallsArea = chromSnpPainter.highlightedSnpCallsArea();
        g2.setColor(Color.WHITE);
        g2.fill(snpCallsArea);
        g2.clip(snpCallsArea);
        drawChromBands(g2);
        g2.setClip(previousClip);
        // Paint the highlighted SNP calls on top of the bands
        chromSnpPainter.drawHighlightedSnpCalls(g2);
    }

    /**
     * Slicing only costs extra work when part of the chromosome lies outside the clip, so the full
     * path is used otherwise.
     */
    private void drawChromBands(Graphics2D g2) {
        // Bands are sliced only when the chromosome is not entirely within the clip.
        if (chromClipSlices.isEntireChromWithinClip()) {
            drawFullChromBands(g2);
        } else {
            drawSlicedChromBands(g2);
        }
    }

    private void drawFullChromBands(Graphics2D g2) {
        for (ChromosomeInfo.Band band : visChrom.getChromInfo().bands) {
            // Get starting and ending angles for current band.
            double bandStartAngle = plotDim.angleOfNucLeftEdge(visChrom.getVisChromIndex(), band.start);
            double bandEndAngle = plotDim.angleOfNucRightEdge(visChrom.getVisChromIndex(), band.end);
            drawChromBand(g2, band.type, bandStartAngle, bandEndAngle);
        }
    }

    private void drawSlicedChromBands(Graphics2D g2) {
        for (ChromosomeInfo.Band band : visChrom.getChromInfo().bands) {
            // Get starting and ending angles for current band.
            double bandStartAngle = plotDim.angleOfNucLeftEdge(visChrom.getVisChromIndex(), band.start);
            double bandEndAngle = plotDim.angleOfNucRightEdge(visChrom.getVisChromIndex(), band.end);
            // Chromosome is sliced according to clip region.  Draw each chromosome slice individually.
            List<ClipSlice> minEnclosingSlices = chromClipSlices.calcMinEnclosingSlices(bandStartAngle, bandEndAngle);
            for (ClipSlice slice : minEnclosingSlices) {
                drawChromBand(g2, band.type, slice.getStartAngle(), slice.getEndAngle());
            }
        }
    }

    /**
     * Fills an annular sector: the outer arc runs forward from startAngle, and the inner arc runs
     * back from endAngle with the negated extent. For example, angles 10 and 25 give an extent of
     * 15 forward and then 15 back.
     */
    private void drawChromBand(Graphics2D g2, int bandType, double startAngle, double endAngle) {
        double extentAngle = endAngle - startAngle;
        Paint paint = gradientPaints.getBandPaint(bandType, startAngle, endAngle);
        g2.setPaint(paint);
        // These arcs are shared objects from chromArcs; their start and extent are overwritten
        // here and stay changed after the call.
        Arc2D.Double normalOuterSide = chromArcs.getNormalOuterSide();
        Arc2D.Double normalInnerSide = chromArcs.getNormalInnerSide();
        normalOuterSide.start = PlotDim.convertToArcStartDegrees(startAngle);
        normalOuterSide.extent = PlotDim.convertToArcExtentDegrees(extentAngle);
        normalInnerSide.start = PlotDim.convertToArcStartDegrees(endAngle);
        normalInnerSide.extent = -normalOuterSide.extent;
        Path2D.Double bandOutline = new Path2D.Double();
        // Not connected, so the path starts with a move to the outer arc's first point.
        bandOutline.append(normalOuterSide, false); // outer side of band.
        // Connected, so a straight edge joins the outer arc's end to the inner arc's start, and
        // closePath adds the other radial edge.
        bandOutline.append(normalInnerSide, true); // inner side of band.
        bandOutline.closePath();
        g2.fill(bandOutline);
    }

    private void drawChromFullOutline(Graphics2D g2, List<Path2D.Double> chromFullOutline) {
        // The stroke is restored afterwards, but the color is left dark gray.
        Stroke prevStroke = g2.getStroke();
        g2.setStroke(new BasicStroke(CHROM_OUTLINE_LINE_WIDTH));
        g2.setColor(Color.DARK_GRAY);
        chromFullOutline.forEach(g2::draw);
        g2.setStroke(prevStroke);
    }

    private void drawChromNames(Graphics2D g2) {
        // Midpoint of the chromosome's angular range, so the label sits centered on the whole
        // chromosome even when it is sliced.
        double chromNameAngle = 0.5 * (chromMinAngle + chromMaxAngle);
        Point2D.Double chromNameCen = plotDim.getPointOnChromNameEllipse(chromNameAngle);
        FontMetrics fontMetrics = g2.getFontMetrics();
        double labelWidth = fontMetrics.stringWidth(visChrom.getChromInfo().shortName());
        // Centres the text horizontally on the ellipse point; a 20-pixel-wide label at x=100
        // starts at x=90.
        float labelX = (float) (chromNameCen.getX() - 0.5 * labelWidth);
        // Shifting the baseline down by 0.3 of the font height roughly centres the text
        // vertically; a height of 10 moves it down 3.
        float labelY = (float) (chromNameCen.getY() + 0.3 * fontMetrics.getHeight());
        g2.setColor(Color.BLACK);
        g2.drawString(visChrom.getChromInfo().shortName(), labelX, labelY);
    }
}
