/*
 * Paints the backdrop of a whole-genome view in three passes: shading for alternate chromosomes
 * with optional labels, then grey boundary lines, then orange mark lines. Because the passes run
 * in that order, marks are drawn over boundaries and boundaries over shading. Genome positions
 * become pixels through the x scale and translation of the view transform alone. The element
 * listens to the mark model so that it is redrawn when marks change.
 */
package legacy.bd.nexus.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.continuous.ViewElementAdapter;

/**
 * The backdrop of a whole-genome view, where x is the genome position: every other chromosome is
 * shaded, chromosomes are separated by lines, and the marks of the mark model are drawn as lines
 * over the whole height. With labelChromosomes each chromosome's short name is written at the top
 * where it fits.
 */
public class GenomeBackgroundElement extends ViewElementAdapter<Void> {

    private static final Color SHADE_COLOR = new Color(0xF0F0F0);
    private static final Color BOUNDARY_COLOR = new Color(0xC8C8C8);
    private static final Color LABEL_COLOR = Color.GRAY;
    private static final Color MARK_COLOR = new Color(0xFF8C00);
    /**
     * Pixels kept clear around a label, on the left, the right and above it.
     */
    private static final int LABEL_PADDING = 2;

    private final OrganismInfo organism;
    private final MarkModel markModel;
    private final boolean labelChromosomes;

    public GenomeBackgroundElement(OrganismInfo organism, MarkModel markModel, boolean labelChromosomes) {
        this.organism = organism;
        this.markModel = markModel;
        this.labelChromosomes = labelChromosomes;
        // Whenever the mark model notifies its listeners, broadcast(false) asks the panels showing
        // this element to draw it again with the new marks.
        markModel.addChangeListener(e -> broadcast(false));
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
        // Chromosome i spans boundaries[i] to boundaries[i + 1], so boundaries must hold at least
        // one more entry than chromosomes.
        double[] boundaries = organism.boundaries();
        ChromosomeInfo[] chromosomes = organism.chromosomes();
        double top = viewRegion.getMinY();
        double height = viewRegion.getHeight();
        g.setStroke(new BasicStroke(1f));
        for (int i = 0; i < chromosomes.length; i++) {
            double x0 = toPixelX(global2view, boundaries[i]);
            double x1 = toPixelX(global2view, boundaries[i + 1]);
            // Min and max keep left and right in order even when the transform's x scale is
            // negative and flips the genome.
            double left = Math.min(x0, x1);
            double right = Math.max(x0, x1);
            // Chromosomes wholly outside the view are neither shaded nor labelled, but the loop
            // over boundaries below draws every boundary line.
            if (right < viewRegion.getMinX() || left > viewRegion.getMaxX()) {
                continue;
            }
            // Only odd indices are shaded, so the first chromosome has the plain background, the
            // second is shaded, and so on.
            if (i % 2 == 1) {
                g.setColor(SHADE_COLOR);
                g.fill(new Rectangle2D.Double(left, top, right - left, height));
            }
            if (labelChromosomes) {
                paintLabel(g, chromosomes[i].shortName(), left, right, viewRegion);
            }
        }
        g.setColor(BOUNDARY_COLOR);
        for (double boundary : boundaries) {
            double x = toPixelX(global2view, boundary);
            g.draw(new Line2D.Double(x, top, x, top + height));
        }
        g.setColor(MARK_COLOR);
        for (double mark : markModel.getMarks()) {
            double x = toPixelX(global2view, mark);
            g.draw(new Line2D.Double(x, top, x, top + height));
        }
    }

    private static void paintLabel(Graphics2D g, String label, double left, double right, Rectangle viewRegion) {
        FontMetrics metrics = g.getFontMetrics();
        // Labels of chromosomes partly out of view are centred on the visible part.
        double visibleLeft = Math.max(left, viewRegion.getMinX());
        double visibleRight = Math.min(right, viewRegion.getMaxX());
        int width = metrics.stringWidth(label);
        // The label must fit the visible width with padding on both sides: a 20-pixel label needs
        // at least 24 visible pixels, or it is left out.
        if (width + 2 * LABEL_PADDING <= visibleRight - visibleLeft) {
            g.setColor(LABEL_COLOR);
            // The label is centred on the visible span: with the span from 100 to 150 and a width
            // of 20, x is (100 + 150 - 20) / 2 = 115, so the text covers 115 to 135.
            g.drawString(label, (float) ((visibleLeft + visibleRight - width) / 2),
                    (float) (viewRegion.getMinY() + LABEL_PADDING + metrics.getAscent()));
        }
    }

    /**
     * Uses only the x scale and translation and ignores shear and rotation: with scale 0.001 and
     * translate 10, position 50000 maps to pixel 60.
     */
    private static double toPixelX(AffineTransform global2view, double genomePosition) {
        return global2view.getScaleX() * genomePosition + global2view.getTranslateX();
    }

    /**
     * The genome's x extent; the backdrop has no height of its own and fills whatever is shown.
     */
    @Override
    public Rectangle2D boundingBox() {
        // The zero height gives the backdrop no vertical extent of its own.
        return new Rectangle2D.Double(0, 0, organism.genomeSize(), 0);
    }
}
