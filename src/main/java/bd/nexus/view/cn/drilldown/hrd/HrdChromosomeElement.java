package bd.nexus.view.cn.drilldown.hrd;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;

/**
 * Paints HRD regions and breakpoints for a single chromosome:
 * LOH calls, TAI calls and LST breakpoints.
 */
class HrdChromosomeElement extends CalledChromosomeElement {

    /**
     * Breakpoint bars reach this many call spacings past each side of the chromosome, a little
     * further when CN/SNP calls are hidden; with a call spacing of 2, 3.5 gives 7 px per side.
     */
    private static final double BP_STRIPE_LEVEL_WITHOUT_CN_SNP = 3.5;
    private static final double BP_STRIPE_LEVEL_WITH_CN_SNP = 3.0;
    private static final double HRD_STRIPE_LEVEL_WITHOUT_CN_SNP = 0.2;
    private static final double HRD_STRIPE_LEVEL_WITH_CN_SNP = 2.0;
    /**
     * Added on the right side only, to breakpoint bars and to the right-hand stripe, when CN/SNP
     * calls are hidden, so both sides look even.
     */
    private static final double SYMMETRY_ADJUSTMENT = 0.8;

    private final HrdUiConfig config;

    private final HrdDisplayCoordinator displayCoordinator;

    /**
     * Starts empty, and the LOH and TAI lists start as empty region lists, so painting works
     * before any setter is called.
     */
    private List<Integer> hrdLstBps = Collections.emptyList();
    private ValuedRegionList<Integer> hrdLohCalls;
    private ValuedRegionList<Integer> hrdTaiCalls;

    HrdChromosomeElement(
            OrganismInfo organism,
            ChromosomeInfo chromInfo,
            ValuedRegionList<Integer> cnCalls,
            ValuedRegionList<Integer> snpCalls,
            CalledChromosomeElement.Preferences preferences,
            HrdUiConfig config,
            HrdDisplayCoordinator displayCoordinator
    ) {
        super(chromInfo,
                cnCalls, snpCalls, null, false, true,
                preferences
        );

        this.hrdLohCalls = DefaultValuedRegionListBuilder.emptyRegionList(organism);
        this.hrdTaiCalls = DefaultValuedRegionListBuilder.emptyRegionList(organism);
        this.config = config;

        this.displayCoordinator = displayCoordinator;
    }

    void setHrdLstBps(List<Integer> hrdLstBps) {
        this.hrdLstBps = hrdLstBps;
    }

    void setHrdLohCalls(ValuedRegionList<Integer> hrdLohCalls) {
        this.hrdLohCalls = hrdLohCalls;
    }

    void setHrdTaiCalls(ValuedRegionList<Integer> hrdTaiCalls) {
        this.hrdTaiCalls = hrdTaiCalls;
    }

    /**
     * Applies to every CN/SNP event the superclass draws; all are dropped together when the
     * coordinator hides them, whatever their type or index.
     */
    public boolean includeEvent(int callTypeInt, int callIndex, ValuedRegion<Integer> call) {
        // keep CN/SNP calls unless they are to be hidden
        return !displayCoordinator.isHideCnSnpCalls();
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRectangle, Rectangle updateRegion ) {
        // The superclass paints the chromosome and its CN/SNP calls first, so the HRD marks are
        // drawn on top.
        super.paint(g, global2view, viewRectangle, updateRegion);

        // Saved so the antialiasing turned on below does not outlast this call; the stroke and
        // color are left as last set.
        RenderingHints prevHints = g.getRenderingHints();

        double strokeSize = preferences.getEventSize().strokeSize();
        double triangleSize = preferences.getEventSize().triangleWidthIncrement();

        g.setStroke(new BasicStroke((float) strokeSize, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        if (horizontal) {
            // only vertical painting is implemented
            throw new IllegalStateException("Horizontal painting not yet implemented.");
        }

        g.setColor(config.getScarColor(HrdScarType.LOH));
        // LOH goes on the right (+1) and TAI on the left (-1); LST breakpoints are painted last so
        // they lie over both stripes.
        paintCalls(g, global2view, strokeSize, triangleSize, hrdLohCalls, 1);

        g.setColor(config.getScarColor(HrdScarType.TAI));
        paintCalls(g, global2view, strokeSize, triangleSize, hrdTaiCalls, -1);

        g.setColor(config.getScarColor(HrdScarType.LST));
        paintBreakpoints(g, global2view, strokeSize, hrdLstBps);

        g.setRenderingHints(prevHints);
    }

    /**
     * Each breakpoint is one horizontal bar across the chromosome and both stripes, centred on its
     * view y.
     */
    private void paintBreakpoints(Graphics2D g, AffineTransform global2view, double strokeSize, List<Integer> breakpoints) {
        final double sx = global2view.getScaleX();
        final double tx = global2view.getTranslateX();

        final double sy = global2view.getScaleY();
        final double ty = global2view.getTranslateY();

        double stripeLevel = displayCoordinator.isHideCnSnpCalls() ?
                BP_STRIPE_LEVEL_WITHOUT_CN_SNP : BP_STRIPE_LEVEL_WITH_CN_SNP;
        int callSpacing = getCallSpacing();

        // tx and tx + sx are the view x of global x 0 and 1, the edges of the chromosome column.
        double xMin = tx - stripeLevel * callSpacing;
        double xMax = tx + sx + stripeLevel * callSpacing;

        Rectangle2D.Double rect = new Rectangle2D.Double();
        rect.x = xMin;
        rect.width = xMax - xMin;
        if (displayCoordinator.isHideCnSnpCalls()) {
            rect.width += SYMMETRY_ADJUSTMENT;
        }
        // Bar height is 40% of the stroke, at least 1 px; a stroke of 5 gives 2 px.
        rect.height = Math.round(Math.max(1.0, 0.4 * Math.abs(strokeSize)));

        for (final Integer breakpoint : breakpoints) {

            double pixMidpoint = sy * breakpoint + ty;

            // Rounded so the bar starts on a whole pixel row.
            rect.y = Math.round(pixMidpoint - 0.5 * rect.height);

            g.fill(rect);
        }
    }

    /**
     * Paints the given calls as a stripe beside the chromosome in the current color.
     *
     * @param dir +1 paints on the right side of the chromosome, -1 on the left side
     */
    private void paintCalls(
            Graphics2D g,
            final AffineTransform global2view,
            double strokeSize,
            double triangleSize,
            ValuedRegionList<Integer> calls,
            final int dir
    ) {
        // parameters to make sure painting is done in view coordinates
        final double sx = global2view.getScaleX();
        final double tx = global2view.getTranslateX();

        final double sy = global2view.getScaleY();
        final double ty = global2view.getTranslateY();

        int callSpacing = getCallSpacing();

        double stripeBase;

        if (dir == -1) { // stripe on the left side of the chromosome
            stripeBase = tx - callSpacing;
        } else if (dir == +1) { // stripe on the right side of the chromosome
            // sx + tx is the right edge of the chromosome column.
            stripeBase = sx + tx + callSpacing;
            if (displayCoordinator.isHideCnSnpCalls()) {
                // adjust rendering to have symmetry with drawing on the left side
                stripeBase += SYMMETRY_ADJUSTMENT;
            }
        } else {
            throw new IllegalArgumentException("dir=" + dir);
        }

        // The sign follows dir, so adding multiples moves outward on either side; a stroke of 3.0
        // gives 4, or -4 on the left.
        final int stripeSpacing = dir * ((int) strokeSize + 1);

        // distance of the stripe from the chromosome, in stripe spacings
        final double stripeLevel = displayCoordinator.isHideCnSnpCalls() ?
                HRD_STRIPE_LEVEL_WITHOUT_CN_SNP : HRD_STRIPE_LEVEL_WITH_CN_SNP;

        // Example, left side: tx = 100, spacing 2, level 2.0, stroke 3 gives stripeBase 98, x =
        // round(98 - 8) = 90 and x2 = 87.
        final int x = (int) Math.round(stripeBase + stripeLevel * stripeSpacing);
        final double x2 = x + dir * strokeSize;

        // Sorted so the rectangle width stays positive when dir is -1.
        final double xMin = Math.min(x, x2);
        final double xMax = Math.max(x, x2);

        // if we need to paint a triangle, we use path/g.fill()
        GeneralPath path = new GeneralPath();
        // if we paint a rectangle, we use rect/g.fill()
        Rectangle2D.Double rect = new Rectangle2D.Double();
        rect.x = xMin;
        rect.width = xMax - xMin;

        // y is determined per call
        for (Iterator i = calls.iterator(); i.hasNext(); ) {
            ValuedRegion<Integer> r = (ValuedRegion<Integer>) i.next();
            ChromosomeRegion region = r.getRegion();
            // a call covers (start - 0.5, end + 0.5) in global coordinates
            int y1 = (int) Math.round(sy * (region.start() - 0.5) + ty);
            int y2 = (int) Math.round(sy * (region.end() + 0.5) + ty);

            // A call that rounds to a single pixel row still gets one row of extent.
            if (y2 == y1) {
                y2++;
            }

            // draw a triangle for this call...
            if (y2 - y1 < 3) {
                path.reset();
                path.moveTo(x, y2);
                path.lineTo(x + dir * strokeSize, y2 + triangleSize);
                path.lineTo(x + dir * strokeSize, y1 - triangleSize);
                path.lineTo(x, y1);
                // fill this path with the color already set
                g.fill(path);
                continue;
            }

            // ... or otherwise draw a rectangle for this call
            rect.y = y1;
            rect.height = Math.max(1, y2 - y1);
            g.fill(rect);

        }

    }


}
