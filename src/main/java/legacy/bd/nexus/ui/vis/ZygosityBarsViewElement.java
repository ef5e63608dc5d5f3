/*
 * Paints one dashed line per numeric threshold at the threshold's y in plot coordinates. Each line
 * spans the genome's x range, clipped to the visible region. The colour depends on whether the
 * threshold's name contains "homozygous": it looks up ALLELE_COLORS by one of two fixed keys.
 */
package legacy.bd.nexus.ui.vis;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.util.Locale;
import java.util.Map;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.ChromosomeVisualElement;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.ViewElementAdapter;

/**
 * The zygosity call thresholds of a whole-genome B-allele frequency plot: a dashed line across
 * the genome at each threshold, such as "Homozygous Low" and "Homozygous High", in the AOH colour
 * for homozygosity thresholds and the allelic imbalance colour for the others. Values that are
 * not numbers are left out.
 */
public class ZygosityBarsViewElement extends ViewElementAdapter<Void> {

    /**
     * Keys passed to ALLELE_COLORS.eval to get the two line colours.
     */
    private static final int AOH = 1;
    private static final int ALLELIC_IMBALANCE = 3;

    private final OrganismInfo organism;
    private final Map<String, String> thresholds;

    public ZygosityBarsViewElement(OrganismInfo organism, Map<String, String> thresholds) {
        this.organism = organism;
        this.thresholds = thresholds;
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
        // Genome position 0 maps to the x translation alone, so x1 and x2 are the pixel ends of
        // the genome.
        double x1 = global2view.getTranslateX();
        double x2 = global2view.getScaleX() * organism.genomeSize() + x1;
        double left = Math.max(Math.min(x1, x2), viewRegion.getMinX());
        double right = Math.min(Math.max(x1, x2), viewRegion.getMaxX());
        // Nothing is drawn when the genome lies wholly outside the view.
        if (right <= left) {
            return;
        }
        g.setStroke(InfiniteLineElement.DASH_STROKE_5_5);
        for (Map.Entry<String, String> threshold : thresholds.entrySet()) {
            double value;
            try {
                // String.valueOf turns a null value into the text "null", which fails to parse and
                // is skipped rather than throwing from trim.
                value = Double.parseDouble(String.valueOf(threshold.getValue()).trim());
            } catch (NumberFormatException e) {
                continue;
            }
            // Case-insensitive, so "Homozygous Low" and "HOMOZYGOUS high" both count.
            boolean homozygous = threshold.getKey().toLowerCase(Locale.ROOT).contains("homozygous");
            Color color = ChromosomeVisualElement.ALLELE_COLORS.eval(homozygous ? AOH : ALLELIC_IMBALANCE);
            double y = global2view.getScaleY() * value + global2view.getTranslateY();
            g.setColor(color);
            g.draw(new Line2D.Double(left, y, right, y));
        }
    }
}
