/*
 * Chooses a paint per allelic call: UPD calls get ChromosomeUpdPaintFactory's stripe fractions and
 * colours as a vertical gradient over the bar, and other calls a colour from
 * ChromosomeVisualElement.ALLELE_COLORS.
 */
package bd.uiutil.components;

import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.geom.Point2D;

import legacy.bd.nexus.ui.ChromosomeUpdPaintFactory;
import legacy.bd.nexus.ui.ChromosomeVisualElement;

/**
 * Paints for the bars of allelic calls in a horizontal track: a UPD call gets its stripes across
 * the bar's height, as a chromosome gets them across its width; any other call its flat colour.
 */
public class RegionBarUpdPaintFactory {

    /**
     * Supplies the stripe data; an empty result marks a call that is not a UPD.
     */
    private final ChromosomeUpdPaintFactory updPaints = new ChromosomeUpdPaintFactory();

    /**
     * The paint for a bar at x reaching from yTop to yBottom, in the coordinates it is drawn in.
     * The call values are those of ChromosomeUpdPaintFactory, 8 to 10 for a UPD whose parent is
     * not known.
     */
    public Paint newUpdPaint(double x, double yTop, double yBottom, int snpCallValue) {
        // LinearGradientPaint refuses equal start and end points, so a bar of zero height gets the
        // parent colour alone. Otherwise the gradient runs straight down from yTop to yBottom at
        // x, and the bar's height carries all the stripes.
        return updPaints.getUpdPaintData(snpCallValue)
                .map(data -> yTop == yBottom
                        ? data.getParentColor()
                        : (Paint) new LinearGradientPaint(new Point2D.Double(x, yTop), new Point2D.Double(x, yBottom),
                                data.getFractions(), data.getColors()))
                .orElseGet(() -> ChromosomeVisualElement.ALLELE_COLORS.eval(snpCallValue));
    }
}
