/*
 * Draws a one-line strip of chromosome names across the whole-genome x range. The scene has three
 * elements: an empty one that sets the world bounds from 0 to the last boundary, the shared genome
 * background, and the label element. The y range is fixed at 0 to 1. The preferred height fits one
 * line of the current font plus padding and insets. Zooming is added separately, through
 * ViewZoomCoordinator, after construction.
 */
package bd.nexus.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.nexus.ui.GenomeBackgroundElement;
import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewElementAdapter;
import legacy.bd.ui.continuous.ViewerPanel;

/**
 * A strip over a whole-genome display that names the chromosomes in view, on the display's own
 * background; x is the genome position, chromosome i covering boundaries[i] to boundaries[i + 1].
 * Dragging over it zooms once setupToolManager has been called.
 */
public class ViewLocationPanel extends ViewerPanel {

    private static final int PADDING = 3;

    /**
     * With shortNames the labels leave out the "chr" prefix: "7" for chr7.
     */
    public ViewLocationPanel(ChromosomeInfo[] chromosomes, double[] boundaries,
                             GenomeBackgroundElement genomeBackgroundElement, boolean shortNames) {
        // boundaries must hold chromosomes.length + 1 entries: the last gives the genome's width,
        // and each chromosome reads its end from the entry after its own.
        super(new SceneElement(new ViewElement[]{
                new EmptyViewElement(new Rectangle2D.Double(0, 0, boundaries[chromosomes.length], 1)),
                genomeBackgroundElement,
                new ChromosomeLabels(chromosomes, boundaries, shortNames)}));
        setBackground(Color.WHITE);
        getView().setGlobalYRange(0, 1);
    }

    public void setupToolManager(ContinuousIntervalModel intervalModel) {
        ViewZoomCoordinator.setupZoomToolManager(intervalModel, this);
    }

    @Override
    public Dimension getPreferredSize() {
        // A size set by the caller wins. Otherwise only the height is computed, and the width is
        // taken from the superclass.
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        FontMetrics metrics = getFontMetrics(getFont());
        // Example: a font 15 pixels high with no insets gives a height of 15 + 2 * 3 = 21.
        return new Dimension(super.getPreferredSize().width,
                metrics.getHeight() + 2 * PADDING + getInsets().top + getInsets().bottom);
    }

    /**
     * Each name is centred on the visible part of its chromosome, and left out where it does not
     * fit.
     */
    private static class ChromosomeLabels extends ViewElementAdapter<Void> {
        private final String[] names;
        private final double[] boundaries;

        ChromosomeLabels(ChromosomeInfo[] chromosomes, double[] boundaries, boolean shortNames) {
            this.names = new String[chromosomes.length];
            for (int i = 0; i < chromosomes.length; i++) {
                // Names are fixed when the element is built, in the form chosen by shortNames.
                names[i] = shortNames ? chromosomes[i].shortName() : chromosomes[i].name;
            }
            this.boundaries = boundaries;
        }

        @Override
        public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
            FontMetrics metrics = g.getFontMetrics();
            // Centres the text vertically: the baseline sits half of ascent minus descent below
            // the middle of the view region.
            float baseline = (float) (viewRegion.getCenterY() + (metrics.getAscent() - metrics.getDescent()) / 2.0);
            g.setColor(Color.BLACK);
            for (int i = 0; i < names.length; i++) {
                // Only the transform's x scale and x translation are applied; x0 and x1 are the
                // chromosome's ends in view pixels.
                double x0 = global2view.getScaleX() * boundaries[i] + global2view.getTranslateX();
                double x1 = global2view.getScaleX() * boundaries[i + 1] + global2view.getTranslateX();
                // min and max cover a transform that flips x. The span is then clipped to the view
                // region, so a chromosome partly off screen is labelled on the part that is
                // visible.
                double left = Math.max(Math.min(x0, x1), viewRegion.getMinX());
                double right = Math.min(Math.max(x0, x1), viewRegion.getMaxX());
                int width = metrics.stringWidth(names[i]);
                // Example: a name 30 pixels wide needs 36 visible pixels, so a chromosome only 20
                // pixels wide in view gets no label. Names are dropped, never shortened.
                if (width + 2 * PADDING <= right - left) {
                    g.drawString(names[i], (float) ((left + right - width) / 2), baseline);
                }
            }
        }
    }
}
