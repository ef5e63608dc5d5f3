/*
 * Draws one chromosome's sequence-variant calls as lollipops around the circular plot: a stalk
 * from the chromosome circle out to a filled dot, coloured from the call's integer value. Callers
 * pass indices into the chromosome's call list, and each call's midpoint becomes an angle. A
 * shared overlap tracker checks that angle before normal painting. Two stencil shapes are reused
 * for every draw, and each drawn dot is registered with the painted-entity manager along with its
 * indices.
 */
package bd.nexus.view.cn.drilldown.circos;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.function.Function;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;

class SeqVarPainter {

    static final float LOLLIPOP_STALK_WIDTH = 0.5f;

    /**
     * Mutable stencils reused for every lollipop; drawSeqVar overwrites their coordinates before
     * each draw, so their contents only hold for one call.
     */
    private final Line2D.Double stalkStencil = new Line2D.Double();
    private final Arc2D.Double dotStencil = new Arc2D.Double();

    /**
     * Shared by addOverlapWithoutPainting and paintUnlessOverlap, so every recorded angle affects
     * later overlap checks on this chromosome.
     */
    private final SeqVarLollipopOverlaps lollipopOverlaps;

    /**
     * The visible index drives the angle geometry; the absolute index is only passed on when the
     * entity is registered.
     */
    private final Integer visChromIndex;
    private final Integer absChromIndex;
    private final ValuedRegionList<Integer> chromSeqVarCalls;
    private final PlotDim plotDim;
    private final Function<Integer, Color> seqVarColorFromType;
    private final PaintedEntityManager paintedEntityManager;
    private final HighlightGlowPainter highlightGlowPainter;

    private final double chromCircleRadius;
    private final double dotCenterRadius;
    private final double dotSizeRadius;



    SeqVarPainter(
            Integer visChromIndex,
            Integer absChromIndex,
            int chromMinStart,
            int chromMaxEnd,
            ValuedRegionList<Integer> chromSeqVarCalls,
            PlotDim plotDim,
            Function<Integer, Color> seqVarColorFromType,
            PaintedEntityManager paintedEntityManager,
            HighlightGlowPainter highlightGlowPainter) {

        // Uses binned overlap checking when createIfSpace returns a value for this chromosome's
        // extent and plot size, otherwise falls back to the variant that allows overlaps.
        lollipopOverlaps = SeqVarCheckLollipopBinOverlaps
                .createIfSpace(visChromIndex, chromMinStart, chromMaxEnd, plotDim)
                .orElseGet(SeqVarAllowLollipopOverlaps::new);

        this.visChromIndex = visChromIndex;
        this.absChromIndex = absChromIndex;
        this.chromSeqVarCalls = chromSeqVarCalls;
        this.plotDim = plotDim;
        this.seqVarColorFromType = seqVarColorFromType;
        this.paintedEntityManager = paintedEntityManager;
        this.highlightGlowPainter = highlightGlowPainter;

        chromCircleRadius = plotDim.getChromCircleRadius();
        dotCenterRadius = plotDim.getSeqVarDotCenterRadius();
        dotSizeRadius = plotDim.getSeqVarDotSizeRadius();

        // Done once here because only the dot's position changes between draws.
        setInvariantDotStencilFields();
    }



    /**
     * A 360-degree arc with equal width and height is a full circle of diameter 2 × dotSizeRadius;
     * a radius of 3 gives a 6 by 6 bounding box.
     */
    private void setInvariantDotStencilFields() {
        double dotSizeDiameter = 2.0 * dotSizeRadius;
        dotStencil.width = dotSizeDiameter;
        dotStencil.height = dotSizeDiameter;
        dotStencil.start = 0.0;
        dotStencil.extent = 360.0;
        dotStencil.setArcType(Arc2D.CHORD);
    }



    /**
     * Records the call's angle in the tracker without drawing, so later paintUnlessOverlap calls
     * account for it; the returned flag is ignored.
     */
    void addOverlapWithoutPainting(int callIndex) {
        double seqVarPosAngle = seqVarPosAngleFromCallIndex(callIndex);
        lollipopOverlaps.addAndCheckOverlap(seqVarPosAngle);
    }



    void paintUnlessOverlap(Graphics2D g2, int callIndex) {
        double seqVarPosAngle = seqVarPosAngleFromCallIndex(callIndex);

        // The call is drawn only when the tracker returns true, but its angle is recorded either
        // way.
        if (lollipopOverlaps.addAndCheckOverlap(seqVarPosAngle)) {
            drawSeqVar(g2, callIndex, seqVarPosAngle, false);
        }
    }



    /**
     * Highlighted calls bypass the overlap tracker, so they neither consult nor change it.
     */
    void paintHighlighted(Graphics2D g2, int callIndex) {
        double seqVarPosAngle = seqVarPosAngleFromCallIndex(callIndex);
        drawSeqVar(g2, callIndex, seqVarPosAngle, true);
    }



    private double seqVarPosAngleFromCallIndex(int callIndex) {
        ValuedRegion<Integer> seqVarCall = chromSeqVarCalls.get(callIndex);
        return plotDim.angleOfNucCenter(visChromIndex, seqVarCall.midpoint());
    }



    private void drawSeqVar(Graphics2D g2, int callIndex, double seqVarPosAngle, boolean isHighlighted) {

        Point2D.Double stalkInnerEndPt = plotDim.getPointOnCenteredCircle(chromCircleRadius, seqVarPosAngle);
        Point2D.Double stalkOuterEndPt = plotDim.getPointOnCenteredCircle(dotCenterRadius, seqVarPosAngle);

        stalkStencil.x1 = stalkInnerEndPt.x;
        stalkStencil.y1 = stalkInnerEndPt.y;
        stalkStencil.x2 = stalkOuterEndPt.x;
        stalkStencil.y2 = stalkOuterEndPt.y;

        // Arc2D x and y are the bounding box corner, so the centre is offset by the radius: a
        // centre at (100, 50) with radius 3 gives (97, 47).
        dotStencil.x = stalkOuterEndPt.x - dotSizeRadius;
        dotStencil.y = stalkOuterEndPt.y - dotSizeRadius;

        // The glow is drawn first so the coloured stalk and dot paint over it.
        if (isHighlighted) {
            highlightGlowPainter.drawSmallGlow(g2, stalkStencil);
            highlightGlowPainter.drawSmallGlow(g2, dotStencil);
        }

        ValuedRegion<Integer> seqVarCall = chromSeqVarCalls.get(callIndex);
        Color color = seqVarColorFromType.apply(seqVarCall.getValue());
        g2.setColor(color);
        g2.draw(stalkStencil);
        g2.fill(dotStencil);

        // The Area takes the stencil's current geometry, so later stencil moves don't change the
        // registered shape; only the dot, not the stalk, forms it.
        Area entityShape = new Area(dotStencil);
        paintedEntityManager.addSeqVarEvent(entityShape, stalkOuterEndPt, visChromIndex, absChromIndex, callIndex);
    }
}
