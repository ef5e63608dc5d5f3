/*
 * Paints, for each chromosome whose genome span meets the visible pixels, one dashed horizontal
 * line per numeric threshold in that chromosome's map, running from the chromosome's left boundary
 * to its right. callValue matches each threshold name to a call value. That value picks the colour
 * from CN_COLORS and, when shading is on, the side of the line to tint. Thresholds whose text does
 * not parse are skipped rather than drawn at zero.
 */
package legacy.bd.nexus.ui.vis;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.data.CallConstants;
import legacy.bd.nexus.ui.ChromosomeVisualElement;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.ViewElementAdapter;

/**
 * The copy-number call thresholds of a whole-genome plot, where x is the genome position and y
 * the plotted value: a dashed line at each threshold across each chromosome, in the colour of the
 * call it marks. Map i holds the thresholds of chromosome i by name ("Gain", "Loss",
 * "Amplification", "Homozygous Loss", ...) as numbers; chromosomes past the end of the list use
 * its last map, so a single map serves the whole genome. With shadeBeyond the range past each
 * threshold (above a gain threshold, below a loss threshold) is tinted too.
 */
public class CallBarsViewElement extends ViewElementAdapter<Void> {

    private static final int SHADE_ALPHA = 24;

    private final OrganismInfo organism;
    private final List<Map<String, String>> thresholds;
    private final boolean shadeBeyond;

    public CallBarsViewElement(OrganismInfo organism, List<Map<String, String>> thresholds, boolean shadeBeyond) {
        this.organism = organism;
        this.thresholds = thresholds;
        this.shadeBeyond = shadeBeyond;
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
        // With no maps there is nothing to choose from, and the size - 1 lookup below would have
        // no entry.
        if (thresholds.isEmpty()) {
            return;
        }
        // Chromosome i spans boundaries[i] to boundaries[i+1], so the array must hold one more
        // entry than there are chromosomes.
        double[] boundaries = organism.boundaries();
        double sx = global2view.getScaleX();
        double tx = global2view.getTranslateX();
        double sy = global2view.getScaleY();
        double ty = global2view.getTranslateY();
        g.setStroke(InfiniteLineElement.DASH_STROKE_5_5);
        for (int chrom = 0; chrom < organism.chromosomes().length; chrom++) {
            double x1 = sx * boundaries[chrom] + tx;
            double x2 = sx * boundaries[chrom + 1] + tx;
            double left = Math.min(x1, x2);
            double right = Math.max(x1, x2);
            // Chromosomes wholly left or right of the visible pixels are skipped.
            if (right < viewRegion.getMinX() || left > viewRegion.getMaxX()) {
                continue;
            }
            // For example, with three maps, chromosome 5 uses the map at index 2.
            Map<String, String> chromThresholds = thresholds.get(Math.min(chrom, thresholds.size() - 1));
            for (Map.Entry<String, String> threshold : chromThresholds.entrySet()) {
                double value = parse(threshold.getValue());
                if (Double.isNaN(value)) {
                    continue;
                }
                int callValue = callValue(threshold.getKey());
                Color color = ChromosomeVisualElement.CN_COLORS.eval(callValue);
                double y = sy * value + ty;
                if (shadeBeyond && callValue != CallConstants.NO_CHANGE) {
                    // The pixel edge of the view that lies on the far side of the threshold.
                    double edge = (callValue > 0) == (sy > 0) ? viewRegion.getMaxY() : viewRegion.getMinY();
                    // Same hue at low alpha, so the band tints the plot without hiding the data
                    // under it.
                    g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), SHADE_ALPHA));
                    g.fill(new Rectangle2D.Double(left, Math.min(y, edge), right - left, Math.abs(edge - y)));
                }
                g.setColor(color);
                g.draw(new Line2D.Double(left, y, right, y));
            }
        }
    }

    /**
     * The call a threshold belongs to, by its name; NO_CHANGE for a name of none.
     */
    private static int callValue(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        if (key.contains("homozygous") || key.contains("big loss") || key.contains("high loss")) {
            return CallConstants.HOMOZYGOUS_LOSS;
        } else if (key.contains("amplification") || key.contains("big gain") || key.contains("high gain")) {
            return CallConstants.AMPLIFICATION;
        } else if (key.contains("loss") || key.contains("deletion")) {
            return CallConstants.LOSS;
        } else if (key.contains("gain")) {
            return CallConstants.GAIN;
        }
        return CallConstants.NO_CHANGE;
    }

    /**
     * Null, blank or non-numeric text gives NaN, which paint skips.
     */
    private static double parse(String value) {
        try {
            return value == null ? Double.NaN : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
