/*
 * Draws each nonzero region of a ValuedGenome as a filled bar, walking chromosome by chromosome
 * and converting region starts and ends to genome positions through the organism. Each bar rises
 * from the pixel row of value 0 to the row of value times unitHeight, so unitHeight sets the
 * vertical scale. boundingBox covers the same y range over the whole genome size, so the view can
 * fit every bar.
 */
package legacy.bd.nexus.ui.vis;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.continuous.ViewElementAdapter;

/**
 * The regions of a genome as bars over the genome position: from y 0 to the value times
 * unitHeight, in the positive colour above 0 and the negative colour below. A region narrower
 * than a pixel is still drawn a pixel wide.
 */
public class ValuedGenomeBarsElement<T extends Number> extends ViewElementAdapter<Void> {

    private final OrganismInfo organism;
    private final ValuedGenome<T> genome;
    private final double unitHeight;
    private final Color positiveColor;
    private final Color negativeColor;

    public ValuedGenomeBarsElement(OrganismInfo organism, ValuedGenome<T> genome, double unitHeight,
                                   Color positiveColor, Color negativeColor) {
        this.organism = organism;
        this.genome = genome;
        this.unitHeight = unitHeight;
        this.positiveColor = positiveColor;
        this.negativeColor = negativeColor;
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
        double sx = global2view.getScaleX();
        double tx = global2view.getTranslateX();
        double sy = global2view.getScaleY();
        double ty = global2view.getTranslateY();
        // Global y 0 maps to the translation alone, so this is the baseline row.
        double zeroY = ty;
        Rectangle2D.Double bar = new Rectangle2D.Double();
        for (int chrom = 0; chrom < organism.chromosomes().length; chrom++) {
            for (ValuedRegion<T> region : genome.get(chrom)) {
                double value = region.getValue().doubleValue();
                // A zero value would give an empty bar.
                if (value == 0) {
                    continue;
                }
                // Half a position on each side gives a region its full extent; for example, a
                // region 100..100 spans 99.5 to 100.5, one position wide.
                double x1 = sx * organism.genomePosition(chrom, region.start() - 0.5) + tx;
                double x2 = sx * organism.genomePosition(chrom, region.end() + 0.5) + tx;
                double left = Math.min(x1, x2);
                // Widening happens after taking the minimum, so a sub-pixel bar grows rightward
                // from its left edge.
                double width = Math.max(1, Math.abs(x2 - x1));
                // Bars wholly outside the visible columns are skipped.
                if (left + width < viewRegion.getMinX() || left > viewRegion.getMaxX()) {
                    continue;
                }
                double valueY = sy * value * unitHeight + ty;
                bar.setRect(left, Math.min(zeroY, valueY), width, Math.abs(valueY - zeroY));
                g.setColor(value > 0 ? positiveColor : negativeColor);
                g.fill(bar);
            }
        }
    }

    @Override
    public Rectangle2D boundingBox() {
        // Both ends start at 0, so the baseline stays inside the box even when all values share a
        // sign; for example, values 2 and 5 with unitHeight 10 give y 0 to 50.
        double low = 0;
        double high = 0;
        for (int chrom = 0; chrom < organism.chromosomes().length; chrom++) {
            for (ValuedRegion<T> region : genome.get(chrom)) {
                double y = region.getValue().doubleValue() * unitHeight;
                low = Math.min(low, y);
                high = Math.max(high, y);
            }
        }
        return new Rectangle2D.Double(0, low, organism.genomeSize(), high - low);
    }
}
