/*
 * Paints one horizontal bar of coloured boxes for a genome's integer calls. Each call's chromosome
 * coordinates are mapped to a genome-wide x position through OrganismInfo, then to view pixels
 * through the supplied transform. paint walks every chromosome's calls and skips null values,
 * normal values and calls outside the visible region. It fills each remaining box with the paint
 * from paintFor, which subclasses can override. boundingBox reports the same y range in data
 * coordinates.
 */
package bd.uiutil.components;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.continuous.ViewElementAdapter;

/**
 * The allelic (zygosity) calls of a genome as one bar along the genome position, each call in its
 * colour and UPD calls in their stripes. The bar lies from y -3.1 to -2.6, the strip a calls plot
 * keeps below its copy-number bars (-2.5 to 2.5). Normal calls leave the bar empty; a call
 * narrower than a pixel is still drawn a pixel wide.
 */
public class VgRegionPaintedBarElement extends ViewElementAdapter<Void> {

    /**
     * Call value that paint skips.
     */
    private static final int NORMAL = 2;
    private static final double BAR_TOP = -2.6;
    private static final double BAR_BOTTOM = -3.1;

    /**
     * Made once per element and used for every box painted.
     */
    private final RegionBarUpdPaintFactory paints = new RegionBarUpdPaintFactory();
    private final OrganismInfo organism;
    private final ValuedGenome<Integer> calls;
    private final double low;
    private final double high;

    public VgRegionPaintedBarElement(OrganismInfo organism, ValuedGenome<Integer> calls) {
        this(organism, calls, BAR_BOTTOM, BAR_TOP);
    }

    /** The calls as boxes from y low to y high. */
    protected VgRegionPaintedBarElement(OrganismInfo organism, ValuedGenome<Integer> calls, double low, double high) {
        this.organism = organism;
        this.calls = calls;
        this.low = low;
        this.high = high;
    }

    /** The paint of a call's box, which spans y top to bottom in the view from x left. */
    protected Paint paintFor(int value, double left, double top, double bottom) {
        return paints.newUpdPaint(left, top, bottom, value);
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
        double sx = global2view.getScaleX();
        double tx = global2view.getTranslateX();
        // y is mapped only as scale times y plus translate, and x is mapped the same way; any
        // shear in the transform is not applied.
        double y1 = global2view.getScaleY() * high + global2view.getTranslateY();
        double y2 = global2view.getScaleY() * low + global2view.getTranslateY();
        // min and max keep top above bottom whether or not the transform flips y; e.g. with scaleY
        // -100 and translate 0, high -2.6 maps to 260 and low -3.1 to 310.
        double top = Math.min(y1, y2);
        double bottom = Math.max(y1, y2);
        Rectangle2D.Double bar = new Rectangle2D.Double();
        // Chromosomes are visited by index, so calls.get must have an entry for every index below
        // the organism's chromosome count.
        for (int chrom = 0; chrom < organism.chromosomes().length; chrom++) {
            for (ValuedRegion<Integer> call : calls.get(chrom)) {
                Integer value = call.getValue();
                if (value == null || value == NORMAL) {
                    continue;
                }
                // Each end is widened by half a unit, so a call covers whole positions; e.g. start
                // 10 and end 10 span 9.5 to 10.5.
                double x1 = sx * organism.genomePosition(chrom, call.start() - 0.5) + tx;
                double x2 = sx * organism.genomePosition(chrom, call.end() + 0.5) + tx;
                double left = Math.min(x1, x2);
                // abs keeps the width positive if the x scale is negative.
                double width = Math.max(1, Math.abs(x2 - x1));
                // Boxes lying wholly left or right of the visible region are skipped; a box that
                // only touches an edge is still drawn.
                if (left + width < viewRegion.getMinX() || left > viewRegion.getMaxX()) {
                    continue;
                }
                // One rectangle is reset for each box rather than allocated anew.
                bar.setRect(left, top, width, bottom - top);
                // The paint is chosen after the box is placed because paintFor takes its left edge
                // and vertical span, so a patterned paint can line up with the box.
                g.setPaint(paintFor(value, left, top, bottom));
                g.fill(bar);
            }
        }
    }

    @Override
    public Rectangle2D boundingBox() {
        // Covers the whole genome in x and low to high in y, in data units rather than pixels;
        // with the defaults that is y -3.1 with height 0.5.
        return new Rectangle2D.Double(0, low, organism.genomeSize(), high - low);
    }
}
