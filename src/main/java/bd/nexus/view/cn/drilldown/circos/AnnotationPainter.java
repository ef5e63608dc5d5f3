package bd.nexus.view.cn.drilldown.circos;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import legacy.bd.cgh.model.ChromosomeInfo;
import lombok.Builder;
import lombok.Value;

/**
 * Paints chromosome annotations.
 * <pre>
 *     This class paints annotations in 4 steps:
 *         - calculating the layout of annotations to improve readability
 *         - drawing normal annotations
 *         - drawing highlighted annotations
 *         - recording the boxes drawn for highlighting entity after drawing
 *
 *     See {@link #layoutAnnotations}, {@link #drawNormalAnnotations} and {@link #drawHighlightedAnnotations}
 * </pre>
 */
class AnnotationPainter {
    /**
     * Flag indicating if users can remove the annotation.
     * <p>
     * This only applies to 'delX' in an annotation box.
     */
    private final boolean isRemovingAnnotAllowed;

    private final PlotDim plotDim;
    
    private final HighlightGlowPainter highlightGlowPainter;
    
    private final PaintedEntityManager paintedEntityManager;
    
    /**
     * All annotations to paint with information for painting
     */
    private final List<AnnotToPaint> allAnnotToPaint;

    /**
     * The normal (non- special color) annotation map chromosome name to a list of {@link AnnotToPaint}
     * of that chromosome.
     * <p>
     * The main use of this map is for faster drawing for an individual chromosome.
     */
    private final Map<String, List<AnnotToPaint>> normalAnnotToPaintByChrom;

    /**
     * Like {@link #normalAnnotToPaintByChrom}, but for highlighted annotations
     */
    private final Map<String, List<AnnotToPaint>> highlightedAnnotToPaintByChrom;

    /**
     * The optimizer for laying out the annotations to improve readability.
     */
    private final AnnotLayoutOptimizer annotLayoutOptimizer;
    

    /**
     * Creates {@link AnnotationPainter} to draw the annotations for the clipped slices
     * of chromosomes for the specified chromosome visibility states represented by {@link ChromVisState}
     *
     * @param chromVisState the informations for the visibility states of chromosomes
     * @param annotManager the manager for accessing annotations of the chromosomes
     * @param isRemovingAnnotAllowed flag for if the removal of annotation by users is allowed (used to include/exclude
     *                               'delX' in the annotation box
     * @param plotDim plot dimension information.
     * @param plotClipSlices the information about the regions of chromosomes within the clip
     * @param highlightGlowPainter highlight glow painter used for painting
     * @param highlightManager information about the entities to be highlighted
     * @param paintedEntityManager painted entities to record for highlighting on mouseover
     * @return {@link AnnotationPainter} to draw the annotations.
     */
    static AnnotationPainter create(ChromVisState chromVisState,
                                    CircosAnnotManager annotManager,
                                    boolean isRemovingAnnotAllowed,
                                    PlotDim plotDim,
                                    PlotClipSlices plotClipSlices,
                                    HighlightGlowPainter highlightGlowPainter,
                                    HighlightManager highlightManager,
                                    PaintedEntityManager paintedEntityManager
    ) {
        ChromosomeInfo[] visibleChromosomes = chromVisState.getVisibleChromosomes();
        int nVisibleChromosomes = visibleChromosomes.length;
        AnnotToPaintAccumulator annotToPaintAccumulator 
            = new AnnotToPaintAccumulator(highlightManager, nVisibleChromosomes);
        
        for (int visChromIndex = 0; visChromIndex < nVisibleChromosomes; ++visChromIndex) {
            ChromClipSlices chromClipSlices = plotClipSlices.getChromClipSlices(visChromIndex);
            // Chromosomes wholly outside the clip get no AnnotToPaint, so they are never laid out,
            // drawn or recorded.
            if (! chromClipSlices.isAnyPartOfChromWithinClip()) {
                // This chromosome is outside the slices, nothing more to do, skipping the chrom
                continue;
            }

            String chromName = visibleChromosomes[visChromIndex].name;
            // Sorting needs CircosAnnotation to be comparable. The sorted order becomes the layout
            // order and the draw order within the chromosome.
            List<CircosAnnotation> chromAnnot 
                = annotManager.getChromAnnot(chromName).stream().sorted().collect(Collectors.toList());

            // Skipping here adds no map entry for this chromosome, so the draw methods find no key
            // and draw nothing. Annotations that are all clipped out still produce empty lists in
            // both maps.
            if (chromAnnot.isEmpty()) {
                // No annotations on this chromosome
                continue;
            }

            // The filter uses only the midpoint. An annotation whose midpoint angle lies outside
            // every slice is dropped even if part of its region is inside.
            List<CircosAnnotation> clippedAnnot = filterWithinClipSlices(plotDim, visChromIndex, chromClipSlices, chromAnnot);

            annotToPaintAccumulator.add(chromName, visChromIndex, clippedAnnot);
        }

        List<AnnotToPaint> allAnnotToPaint = annotToPaintAccumulator.getAllAnnotToPaint();
        AnnotLayoutOptimizer annotLayoutOptimizer = new AnnotLayoutOptimizer(allAnnotToPaint);
        
        return AnnotationPainter.builder()
            .isRemovingAnnotAllowed(isRemovingAnnotAllowed)
            .plotDim(plotDim)
            .highlightGlowPainter(highlightGlowPainter)
            .paintedEntityManager(paintedEntityManager)
            .allAnnotToPaint(allAnnotToPaint)
            .normalAnnotToPaintByChrom(annotToPaintAccumulator.getNormalAnnotToPaintByChrom())
            .highlightedAnnotToPaintByChrom(annotToPaintAccumulator.getHighlightedAnnotToPaintByChrom())
            .annotLayoutOptimizer(annotLayoutOptimizer)
            .build();
    }

    /**
     * Filters the specified annotations of a chromosome for clip slices.
     *
     * @param plotDim plot dimension information.
     * @param visChromIndex the visible chromosome index
     * @param chromClipSlices clip slices information of the chromosome
     * @param chromAnnot all annotations of the chromosome
     * @return the annotations of the chromosome within the clipped slices.
     */
    private static List<CircosAnnotation> filterWithinClipSlices(PlotDim plotDim,
                                                                 int visChromIndex,
                                                                 ChromClipSlices chromClipSlices,
                                                                 List<CircosAnnotation> chromAnnot) {

        List<CircosAnnotation> filteredAnnot;
        if (chromClipSlices.isEntireChromWithinClip()) {
            // The whole chromosome is visible, so the given list is returned as is without
            // copying.
            filteredAnnot = chromAnnot;
        } else {
            filteredAnnot = new ArrayList<>(chromAnnot.size());
            for (CircosAnnotation annot: chromAnnot) {
                double midpointNuc = annot.getChromRegion().midpoint();
                double midpointAngle = plotDim.angleOfNucCenter(visChromIndex, midpointNuc);
                if (chromClipSlices.isWithinAnySlice(midpointAngle)) {
                    filteredAnnot.add(annot);
                }
            }
        }
        
        return filteredAnnot;    
    }

    /**
     * Calculates box layout for all annotations to be painted.
     * <p>
     * The layout is calculated based on the painting information of
     * all annotation to paint
     * </p>
     *
     * @param g2 graphics 2D context for drawing
     */
    void layoutAnnotations(Graphics2D g2) {
        // Box sizes are measured with the italic font here because the draw methods also draw in
        // italic. If the font changes in only one of the two places, the text no longer fits its
        // box.
        runWithItalicFont(g2, () -> layoutAnnotationUsingGraphicsFont(g2));
    }

    private void layoutAnnotationUsingGraphicsFont(Graphics2D g2) {
        for (AnnotToPaint annotToPaint : allAnnotToPaint) {
            layoutAnnotation(g2, annotToPaint);
        }

        // This must run after every annotation has its initial box, because the optimizer reads
        // the boxes just set above.
        annotLayoutOptimizer.optimizeLayoutIfNeeded();        
    }

    private void layoutAnnotation(Graphics2D g2, AnnotToPaint annotToPaint) {
        Integer visChromIndex = annotToPaint.getVisChromIndex();
        double annotNucPos = annotToPaint.getAnnotation().getChromRegion().midpoint();
        double annotAngle = plotDim.angleOfNucCenter(visChromIndex, annotNucPos);
        double pointOnChromRadius = plotDim.getAnnotPointOnChromRadius();

        // Point on chromosome (closer to chromosome)
        Point2D.Double pointOnChrom = plotDim.getPointOnCenteredCircle(pointOnChromRadius, annotAngle);
        // The point is changed in place, not replaced. The optimizer was built from the same list
        // and works on these same objects.
        annotToPaint.getPointOnChrom().setLocation(pointOnChrom);

        // Calculate text box size
        TextLayoutDim textLayoutDim = calcTextLayoutDim(g2, annotToPaint);

        double boxWidth = textLayoutDim.getBoxWidth();
        double boxHeight = textLayoutDim.getBoxHeight();

        // Add position for text
        layoutTextLines(annotToPaint, textLayoutDim);

        // Box centered on the annotation ellipse; the anchor is its top left
        Point2D.Double annotCen = plotDim.getPointOnAnnotationEllipse(annotAngle);
        // This centers the box on the ellipse point. With a center at (100, 50) and a 60x37.5 box,
        // the anchor is (70, 31.25).
        double anchorX = annotCen.getX() - 0.5 * boxWidth;
        double anchorY = annotCen.getY() - 0.5 * boxHeight;
        annotToPaint.getAnchorPoint().setLocation(anchorX, anchorY);

        // The outline box
        annotToPaint.getOutlineBox().setRect(anchorX, anchorY, boxWidth, boxHeight);
    }

    private TextLayoutDim calcTextLayoutDim(Graphics2D g2, AnnotToPaint annotToPaint) {
        FontMetrics fontMetrics = g2.getFontMetrics();
        int fontHeight = fontMetrics.getHeight();
        // Line spacing is 10% of the font height, so a font height of 15 gives 1.5.
        double spacingBetweenLines = 0.1 * fontHeight;
        double maxLineWidth = 0;
        double textHeight = 0;

        String text = annotToPaint.getAnnotation().getText();
        // split drops trailing empty strings, so trailing newlines add no height. A text made only
        // of newlines gives no lines, and the box is just the margins. layoutTextLines splits the
        // same way, so both agree on the line count.
        String[] lines = text.split("\n");
        for (int lineIndex = 0; lineIndex < lines.length; ++ lineIndex) {
            if (lineIndex > 0) {
                // Adding spacing between lines
                textHeight += spacingBetweenLines;
            }
            textHeight += fontHeight;

            String line = lines[lineIndex];
            int lineWidth = fontMetrics.stringWidth(line);
            maxLineWidth = Math.max(lineWidth, maxLineWidth);
        }

        // With a widest line of 50 and two lines at fontHeight 15, width is 4+50+6 = 60 and height
        // is 15+1.5+15+2*2 = 37.5.
        double boxWidth = TEXT_MARGIN_X_MIN + maxLineWidth + TEXT_MARGIN_X_MAX;
        double boxHeight = textHeight + (2 * TEXT_MARGIN_Y);

        return TextLayoutDim.builder()
                .fontHeight(fontHeight)
                .fontDescent(fontMetrics.getDescent())
                .spacingBetweenLines(spacingBetweenLines)
                .boxWidth(boxWidth)
                .boxHeight(boxHeight)
                .build();
    }

    /**
     * Lays out annotation text lines for painting relative to the anchor point
     * (top left of the annotation anchor box) of the specified {@link AnnotToPaint}
     *
     * @param annotToPaint the annotation to paint with the anchor point location
     * @param layoutDim the calculated layout dimension of the text of the annotation
     */
    private void layoutTextLines(AnnotToPaint annotToPaint, TextLayoutDim layoutDim) {
        String text = annotToPaint.getAnnotation().getText();
        List<AnnotToPaint.TextLine> textLines = annotToPaint.getTextLines();
        // Layout may run once per paint on the same AnnotToPaint. Without clearing, lines from
        // earlier runs would build up and be drawn again.
        textLines.clear();

        double textY = TEXT_MARGIN_Y;

        String[] lines = text.split("\n");
        for (int lineIndex = 0; lineIndex < lines.length; ++ lineIndex) {
            String line = lines[lineIndex];
            if (lineIndex > 0) {
                textY += layoutDim.getSpacingBetweenLines();
            }
            textY += layoutDim.getFontHeight();
            // textY is at the bottom of the line, and the baseline sits one descent above it. With
            // fontHeight 15, descent 3 and spacing 1.5, the first baseline is 2+15-3 = 14 and the
            // second is 2+15+1.5+15-3 = 30.5.
            double lineOffsetY = textY - layoutDim.getFontDescent();
            // Offsets are relative to the box's top left, so they stay valid when the layout
            // optimizer moves the box later.
            textLines.add(new AnnotToPaint.TextLine(line, TEXT_MARGIN_X_MIN, lineOffsetY));
        }
    }

    /**
     * Draws normal annotations (not highlighted) of the specified chromosome
     *
     * @param g2 graphics 2D context for drawing
     * @param chromName the name of chromosome of the annotations to paint
     * @see #layoutAnnotations
     */
    void drawNormalAnnotations(Graphics2D g2, String chromName) {
        // layoutAnnotations must have run first, or the boxes and text lines are empty.
        runWithItalicFont(g2, () -> drawNormalAnnotationsUsingGraphicsFont(g2, chromName));
    }

    /**
     * Draws highlighted annotations of the specified chromosome
     * <p>
     * The difference from {@link #drawNormalAnnotations(Graphics2D, String)} is that
     * a glow will be painted along with the annotation.
     *
     * @param g2 graphics 2D context for drawing
     * @param chromName the name of the chromosome of the annotations to paint
     * @see #layoutAnnotations
     */
    void drawHighlightedAnnotations(Graphics2D g2, String chromName) {
        runWithItalicFont(g2, () -> drawHighlightedAnnotationsUsingGraphicsFont(g2, chromName));
    }

    private void drawNormalAnnotationsUsingGraphicsFont(Graphics2D g2, String chromName) {
        // A chromosome without annotations in range has no key, so nothing is drawn for it.
        if (normalAnnotToPaintByChrom.containsKey(chromName)) {
            List<AnnotToPaint> annotToPaintList = normalAnnotToPaintByChrom.get(chromName);
            drawAnnotations(g2, this::drawNormalBox, annotToPaintList);
        }
    }
    
    private void drawHighlightedAnnotationsUsingGraphicsFont(Graphics2D g2, String chromName) {
        if (highlightedAnnotToPaintByChrom.containsKey(chromName)) {
            List<AnnotToPaint> annotToPaintList = highlightedAnnotToPaintByChrom.get(chromName);
            drawAnnotations(g2, this::drawHighlightedBox, annotToPaintList);
        }
    }

    private void drawAnnotations(Graphics2D g2, OutlineBoxDrawer outlineBoxDrawer, List<AnnotToPaint> annotToPaintList) {

        // All lines are drawn before any box, so a box covers lines of other annotations on the
        // same chromosome and not the other way round.
        drawAnnotationLines(g2, annotToPaintList);
        
        // All lines are drawn, then draw all annotation boxes on top
        drawAnnotationTextBoxes(g2, outlineBoxDrawer, annotToPaintList);
    }
    
    private void drawAnnotationLines(Graphics2D g2, List<AnnotToPaint> annotToPaintList) {
        // A null clip means nothing is clipped. Area needs a shape, so the whole panel rectangle
        // is used in that case.
        Shape prevClip = g2.getClip();
        Area sharedClipArea;
        if (prevClip != null) {
            sharedClipArea = new Area(prevClip);
        } else {
            Shape panelShape = new Rectangle2D.Double(0, 0, plotDim.getPanelWidth(), plotDim.getPanelHeight());
            sharedClipArea = new Area(panelShape);
        }

        g2.setColor(LINE_COLOR);

        // First pass, draw all lines (lower part of the lines should be under the annotations)
        for (AnnotToPaint annotToPaint: annotToPaintList) {
            drawLineToPointOnChrom(g2, sharedClipArea, annotToPaint);
        }

        // Restore previous clip
        g2.setClip(prevClip);
    }
    
    private void drawLineToPointOnChrom(Graphics2D g2, Area sharedClipArea, AnnotToPaint annotToPaint) {
        // Line from the chromosome to annotation
        Rectangle2D.Double outlineBox = annotToPaint.getOutlineBox();
        Point2D.Double pointOnChrom = annotToPaint.getPointOnChrom();
        double chromX = pointOnChrom.getX();
        double chromY = pointOnChrom.getY();

        // The line goes to the center of the box; the box itself is clipped out
        Line2D.Double line = new Line2D.Double();
        line.x1 = chromX;
        line.y1 = chromY;
        line.x2 = outlineBox.getCenterX();
        line.y2 = outlineBox.getCenterY();

        // Each annotation gets its own copy, because Area.subtract changes the Area in place.
        // Removing its own box from the clip makes the line stop at the box edge rather than
        // running to the box center.
        Area clipArea = new Area(sharedClipArea);
        clipArea.subtract(new Area(annotToPaint.getOutlineBox()));
        // setClip replaces the clip rather than adding to it, so the shared area must hold the
        // full original clip. The caller's clip is restored only after all lines are drawn.
        g2.setClip(clipArea);
        g2.draw(line);
    }
    
    private void drawAnnotationTextBoxes(Graphics2D g2, 
                                         OutlineBoxDrawer outlineBoxDrawer, 
                                         List<AnnotToPaint> annotToPaintList) {
        for (AnnotToPaint annotToPaint : annotToPaintList) {

            Integer visChromIndex = annotToPaint.getVisChromIndex();

            // Draw box
            outlineBoxDrawer.drawBox(g2, annotToPaint);

            // Draw text inside the box
            drawText(g2, annotToPaint);

            // Recording happens while drawing. Only drawn annotations become mouseover entities,
            // and they are recorded in draw order.
            addPaintedAnnotation(visChromIndex, annotToPaint);
        }
    }
    
    /**
     * Draw the annotation box for non-highlighted annotation.
     *
     * @param g2 graphics 2D context for drawing
     * @param annotToPaint the information about the annotation to paint
     */
    private void drawNormalBox(Graphics2D g2, AnnotToPaint annotToPaint) {
        // Draw box
        g2.setColor(NORMAL_BACKGROUND_SHADING);
        // The half transparent fill lets the plot show through normal boxes.
        g2.fill(annotToPaint.getOutlineBox());
    }

    /**
     * Draw the annotation box for highlighted annotation. 
     * <p>
     * Unlike {@link #drawNormalBox(Graphics2D, AnnotToPaint)}, the box is drawn with a glow and an opaque background.
     * 
     * @param g2 graphics 2D context for drawing
     * @param annotToPaint the information about the annotation to paint
     */
    private void drawHighlightedBox(Graphics2D g2, AnnotToPaint annotToPaint) {
        // Draw box
        Rectangle2D.Double outlineBox = annotToPaint.getOutlineBox();
        // The glow is drawn first, then covered inside the box by the opaque white fill, so it
        // shows only around the box.
        highlightGlowPainter.drawSmallGlow(g2, outlineBox);

        g2.setColor(Color.WHITE);
        g2.fill(outlineBox);

        // Draw delete x (red when the 'x' itself is highlighted) if user is allowed to remove annotations
        if (isRemovingAnnotAllowed) {
            // The 'x' is red only when the 'delX' itself is highlighted, and black when just the
            // annotation is.
            Color xShapeColor = annotToPaint.isDelXHighlighted() ? Color.RED : Color.BLACK;
            g2.setColor(xShapeColor);
            Rectangle2D.Double xShapeBounds = drawXShape(g2, outlineBox);

            // The 'delX' is recorded only when removal is allowed. It is recorded before the box
            // itself, which addPaintedAnnotation records after the text.
            addPaintedAnnotDelX(annotToPaint.getVisChromIndex(), annotToPaint, xShapeBounds);
        }
    }

    /**
     * Draw a "x" for deleting annotation at the specified outline box.
     * <p>
     * The "x" shape is rectangular with side of size {@link #DEL_X_SIZE}
     * with the location at the upper right of the annotation box.
     * 
     * @param g2 graphics 2D context for drawing
     * @param outlineBox the outline box of the annotation
     * @return the rectangle shape bounds of the 'delX' shape drawn 
     */
    private Rectangle2D.Double drawXShape(Graphics2D g2, Rectangle2D.Double outlineBox) {
        // The 'delX' square sits in the box's top right corner. For a box with maxX 60 and minY 40
        // it spans x 55..60 and y 40..45.
        double delRight = outlineBox.getMaxX();
        double delLeft = delRight - DEL_X_SIZE;
        double delUpper = outlineBox.getMinY();
        double delLower = delUpper + DEL_X_SIZE;

        Line2D.Double delLine = new Line2D.Double();

        // Draw line (lower-left to upper right)
        delLine.x1 = delLeft;
        delLine.y1 = delLower;
        delLine.x2 = delRight;
        delLine.y2 = delUpper;
        g2.draw(delLine);

        // Draw another line (upper-left to lower right)
        delLine.x1 = delLeft;
        delLine.y1 = delUpper;
        delLine.x2 = delRight;
        delLine.y2 = delLower;
        g2.draw(delLine);
        
        Rectangle2D.Double xShapeBounds = new Rectangle2D.Double();
        xShapeBounds.x = delLeft;
        xShapeBounds.y = delUpper;
        xShapeBounds.width = delRight - delLeft;
        xShapeBounds.height = delLower - delUpper;
        return xShapeBounds;
    }

    /**
     * Records the painted annotation for the specified parameters for future
     * use of determining if annotation is to be 'highlighted'
     * and to make the appearance of the annotation 'glow' when mouse is over the entity.
     *
     * @param visChromIndex the visible chromosome index hosting the annotation to paint
     * @param annotToPaint the annotation to paint with information about the painted entity
     */
    private void addPaintedAnnotation(Integer visChromIndex, AnnotToPaint annotToPaint) {
        Rectangle2D.Double outlineBox = annotToPaint.getOutlineBox();
        Point2D.Double boxCenter = new Point2D.Double(outlineBox.getCenterX(), outlineBox.getCenterY());
        CircosAnnotation annotation = annotToPaint.getAnnotation();
        paintedEntityManager.addAnnotation(outlineBox, boxCenter, visChromIndex, annotation);
    }

    /**
     * Records the painted 'delX' button of the specified parameters.
     * 
     * @param visChromIndex the visible chromosome index hosting the annotation to paint
     * @param annotToPaint the annotation to paint with information about the painted entity
     * @param xShapeBounds the bounds of the delX icon
     */
    private void addPaintedAnnotDelX(Integer visChromIndex, 
                                            AnnotToPaint annotToPaint, 
                                            Rectangle2D.Double xShapeBounds) {
        Point2D.Double boxCenter = new Point2D.Double();
        boxCenter.x = xShapeBounds.getCenterX();
        boxCenter.y = xShapeBounds.getCenterY();
        CircosAnnotation annotation = annotToPaint.getAnnotation();
        paintedEntityManager.addAnnotDelX(xShapeBounds, boxCenter, visChromIndex, annotation);
    }

    /**
     * Draws as text in the specified annotation box, line by line.
     *
     * @param g2 graphics 2D context for drawing
     * @param annotToPaint the information about the annotation to paint
     * @see AnnotToPaint.TextLine
     */
    private void drawText(Graphics2D g2, AnnotToPaint annotToPaint) {
        g2.setColor(Color.BLACK);

        Rectangle2D.Double outlineBox = annotToPaint.getOutlineBox();
        for (AnnotToPaint.TextLine textLine: annotToPaint.getTextLines()) {
            String text = textLine.getText();
            // Drawing uses the box's current position, so any move by the optimizer after layout
            // is respected.
            float textX = (float) (outlineBox.x + textLine.getOffsetX());
            float textY = (float) (outlineBox.y + textLine.getOffsetY());
            g2.drawString(text, textX, textY);
        }
    }

    /**
     * Runs the specified {@code toRunWitItalicFont} with italic font (see {@link Font#ITALIC}).
     * <p>
     * After this method is invoked, the previous font in effect before this method is invoked
     * will be set again.
     * <p>
     * {@link Runnable#run()} method of the specified {@code toRunWitItalicFont} is invoked
     * by this method.
     * 
     * @param g2 graphics 2D context to set the italic font to.
     * @param toRunWitItalicFont the runnable that will be run with italic font
     * @see Runnable#run()
     */
    private void runWithItalicFont(Graphics2D g2, Runnable toRunWitItalicFont) {
        Font origFont = g2.getFont();
        try {
            // deriveFont with a style keeps the size but replaces the whole style, so a bold font
            // becomes plain italic.
            g2.setFont(g2.getFont().deriveFont(Font.ITALIC));
            toRunWitItalicFont.run();
        } finally {
            // The original font is restored even if the runnable throws, so later painting is not
            // left in italic.
            g2.setFont(origFont);
        }
    }

    /**
     * The lists and maps are stored as given and are the same objects the accumulator filled.
     */
    AnnotationPainter(boolean isRemovingAnnotAllowed, PlotDim plotDim, HighlightGlowPainter highlightGlowPainter, PaintedEntityManager paintedEntityManager, List<AnnotToPaint> allAnnotToPaint, Map<String, List<AnnotToPaint>> normalAnnotToPaintByChrom, Map<String, List<AnnotToPaint>> highlightedAnnotToPaintByChrom, AnnotLayoutOptimizer annotLayoutOptimizer) {
        this.isRemovingAnnotAllowed = isRemovingAnnotAllowed;
        this.plotDim = plotDim;
        this.highlightGlowPainter = highlightGlowPainter;
        this.paintedEntityManager = paintedEntityManager;
        this.allAnnotToPaint = allAnnotToPaint;
        this.normalAnnotToPaintByChrom = normalAnnotToPaintByChrom;
        this.highlightedAnnotToPaintByChrom = highlightedAnnotToPaintByChrom;
        this.annotLayoutOptimizer = annotLayoutOptimizer;
    }

    public static AnnotationPainterBuilder builder() {
        return new AnnotationPainterBuilder();
    }

    public static class AnnotationPainterBuilder {
        private boolean isRemovingAnnotAllowed;
        private PlotDim plotDim;
        private HighlightGlowPainter highlightGlowPainter;
        private PaintedEntityManager paintedEntityManager;
        private List<AnnotToPaint> allAnnotToPaint;
        private Map<String, List<AnnotToPaint>> normalAnnotToPaintByChrom;
        private Map<String, List<AnnotToPaint>> highlightedAnnotToPaintByChrom;
        private AnnotLayoutOptimizer annotLayoutOptimizer;

        AnnotationPainterBuilder() {
        }

        public AnnotationPainterBuilder isRemovingAnnotAllowed(boolean isRemovingAnnotAllowed) {
            this.isRemovingAnnotAllowed = isRemovingAnnotAllowed;
            return this;
        }

        public AnnotationPainterBuilder plotDim(PlotDim plotDim) {
            this.plotDim = plotDim;
            return this;
        }

        public AnnotationPainterBuilder highlightGlowPainter(HighlightGlowPainter highlightGlowPainter) {
            this.highlightGlowPainter = highlightGlowPainter;
            return this;
        }

        public AnnotationPainterBuilder paintedEntityManager(PaintedEntityManager paintedEntityManager) {
            this.paintedEntityManager = paintedEntityManager;
            return this;
        }

        public AnnotationPainterBuilder allAnnotToPaint(List<AnnotToPaint> allAnnotToPaint) {
            this.allAnnotToPaint = allAnnotToPaint;
            return this;
        }

        public AnnotationPainterBuilder normalAnnotToPaintByChrom(Map<String, List<AnnotToPaint>> normalAnnotToPaintByChrom) {
            this.normalAnnotToPaintByChrom = normalAnnotToPaintByChrom;
            return this;
        }

        public AnnotationPainterBuilder highlightedAnnotToPaintByChrom(Map<String, List<AnnotToPaint>> highlightedAnnotToPaintByChrom) {
            this.highlightedAnnotToPaintByChrom = highlightedAnnotToPaintByChrom;
            return this;
        }

        public AnnotationPainterBuilder annotLayoutOptimizer(AnnotLayoutOptimizer annotLayoutOptimizer) {
            this.annotLayoutOptimizer = annotLayoutOptimizer;
            return this;
        }

        public AnnotationPainter build() {
            return new AnnotationPainter(isRemovingAnnotAllowed, plotDim, highlightGlowPainter, paintedEntityManager, allAnnotToPaint, normalAnnotToPaintByChrom, highlightedAnnotToPaintByChrom, annotLayoutOptimizer);
        }

        @Override
        public String toString() {
            return "AnnotationPainter.AnnotationPainterBuilder(isRemovingAnnotAllowed=" + this.isRemovingAnnotAllowed + ", plotDim=" + this.plotDim + ", highlightGlowPainter=" + this.highlightGlowPainter + ", paintedEntityManager=" + this.paintedEntityManager + ", allAnnotToPaint=" + this.allAnnotToPaint + ", normalAnnotToPaintByChrom=" + this.normalAnnotToPaintByChrom + ", highlightedAnnotToPaintByChrom=" + this.highlightedAnnotToPaintByChrom + ", annotLayoutOptimizer=" + this.annotLayoutOptimizer + ")";
        }
    }

    /**
     * Margins place between the side of a box and its content, used to draw the box.
     */
    private static final double TEXT_MARGIN_X_MIN = 4;
    /**
     * The right margin (6) is wider than DEL_X_SIZE (5), so the 'delX' drawn in the top right
     * corner stays to the right of the widest text line.
     */
    private static final double TEXT_MARGIN_X_MAX = 6;
    private static final double TEXT_MARGIN_Y = 2;

    /**
     * Size of the 'delete' item on the annotation
     */
    private static final double DEL_X_SIZE = 5;
    private static final Color LINE_COLOR = new Color(127, 127, 255);
    
    /**
     * Alpha is (int)(0.5*255) = 127, which is about half transparent.
     */
    private static final Color NORMAL_BACKGROUND_SHADING = new Color(255, 255, 255, (int)(0.5 * 255));

    private interface OutlineBoxDrawer {
        void drawBox(Graphics2D g2, AnnotToPaint annotToPaint);
    }

    /**
     * Layout dimension of text of the annotation within the annotation anchor box
     */
    @Value @Builder
    private static class TextLayoutDim {
        /**
         * Font height
         */
        private final int fontHeight;
        
        /**
         * Font descent (height below the text baseline)
         */
        private final int fontDescent;
        
        /**
         * Spacing between the text lines.
         */
        private final double spacingBetweenLines;
        
        /**
         * Box width
         */
        private final double boxWidth;
        
        /**
         * Box height
         */
        private final double boxHeight;
    }

    /**
     * Class tracking all {@link AnnotToPaint}
     * indexed by normal and highlighted conditions
     */
    private static class AnnotToPaintAccumulator {
        private final HighlightManager highlightManager;

        /**
         * List of all annotations to paint, with information about the painting layout
         */
        private final List<AnnotToPaint> allAnnotToPaint;

        private final Map<String, List<AnnotToPaint>> normalAnnotToPaintByChrom;
        private final Map<String, List<AnnotToPaint>> highlightedAnnotToPaintByChrom;

        AnnotToPaintAccumulator(HighlightManager highlightManager, int nVisibleChromosomes) {
            this.highlightManager = highlightManager;
            allAnnotToPaint = new ArrayList<>();
            // The capacity hint is one entry per visible chromosome, the most chromosomes that can
            // hold annotations.
            normalAnnotToPaintByChrom = new HashMap<>(nVisibleChromosomes);
            highlightedAnnotToPaintByChrom = new HashMap<>(nVisibleChromosomes);
        }

        private void add(String chromName, Integer visChromIndex, List<CircosAnnotation> chromAnnot) {
            // Both lists are created even if every annotation goes to one side. Calling add twice
            // for the same chromosome appends to the existing lists.
            List<AnnotToPaint> normalAnnotToPaint
                = normalAnnotToPaintByChrom.computeIfAbsent(chromName, k -> new ArrayList<>());
            List<AnnotToPaint> highlightedAnnotToPaint
                = highlightedAnnotToPaintByChrom.computeIfAbsent(chromName, k -> new ArrayList<>());
            
            for (CircosAnnotation annotation : chromAnnot) {
                boolean isAnnotationHighlighted = highlightManager.isAnnotationHighlighted(visChromIndex, annotation);
                boolean isAnnotDelXHighlighted = highlightManager.isAnnotDelXHighlighted(visChromIndex, annotation);
                // Only the 'delX' flag is kept on the AnnotToPaint. The annotation highlight flag
                // is used just to pick the map below.
                AnnotToPaint annotToPaint = new AnnotToPaint(annotation, visChromIndex, isAnnotDelXHighlighted);
                allAnnotToPaint.add(annotToPaint);

                // Each annotation goes into exactly one of the two maps. A highlighted 'delX'
                // alone is enough to count as highlighted, while allAnnotToPaint holds every
                // annotation.
                if (!isAnnotationHighlighted && !isAnnotDelXHighlighted) {
                    normalAnnotToPaint.add(annotToPaint);
                } else {
                    highlightedAnnotToPaint.add(annotToPaint);
                }
            }
        }

        public List<AnnotToPaint> getAllAnnotToPaint() {
            return allAnnotToPaint;
        }

        public Map<String, List<AnnotToPaint>> getNormalAnnotToPaintByChrom() {
            return normalAnnotToPaintByChrom;
        }

        public Map<String, List<AnnotToPaint>> getHighlightedAnnotToPaintByChrom() {
            return highlightedAnnotToPaintByChrom;
        }
    }
}
