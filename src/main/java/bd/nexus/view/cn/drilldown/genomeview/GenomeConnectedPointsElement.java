/*
 * For each chromosome, paint turns each finite (midpoint, value) pair into a view point, adding
 * the chromosome's start boundary to the midpoint and then transforming with global2view, and
 * joins consecutive points into one path. Chromosome i spans boundaries[i] to boundaries[i+1], so
 * boundaries needs one more entry than the number of chromosomes drawn. The state is read on every
 * paint, so changes to colour, visibility and width show on the next repaint.
 */
package bd.nexus.view.cn.drilldown.genomeview;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import legacy.bd.ui.continuous.ViewElementAdapter;

/**
 * A line through the points (midpoint, value) of each chromosome, such as the probes' moving
 * average, drawn as the state says. Midpoints are within their chromosome, so each is shifted by
 * the chromosome's genome boundary; the line breaks at non-finite values and between chromosomes.
 */
class GenomeConnectedPointsElement extends ViewElementAdapter<Void> {
    /**
     * Used when the state's colour is null.
     */
    private static final Color DEFAULT_COLOR = new Color(0, 0, 160);

    private final double[] boundaries;
    private final IntBuffer[] midpoints;
    private final FloatBuffer[] values;
    private final ProbeMovingAverageState state;

    GenomeConnectedPointsElement(double[] boundaries, IntBuffer[] midpoints, FloatBuffer[] values,
                                 ProbeMovingAverageState state) {
        this.boundaries = boundaries;
        this.midpoints = midpoints;
        this.values = values;
        this.state = state;
    }

    @Override
    public Rectangle2D boundingBox() {
        // Covers the genome from the first boundary to the last, with a height of 0.
        return new Rectangle2D.Double(boundaries[0], 0, boundaries[boundaries.length - 1] - boundaries[0], 0);
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
        if (values == null || !state.isVisible()) {
            return;
        }
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(state.getColor() == null ? DEFAULT_COLOR : state.getColor());
        // Widths below 1, including 0, are drawn 1 pixel wide.
        g.setStroke(new BasicStroke(Math.max(1, state.getLineWidth()), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // One buffer is reused for every transform, so no array is allocated per point.
        double[] point = new double[2];
        Path2D.Double path = new Path2D.Double();
        for (int chrom = 0; chrom < values.length && chrom < midpoints.length; chrom++) {
            // Buffers of unequal length are cut to the shorter; get(i) reads absolute indexes and
            // leaves the buffers' positions alone.
            int n = Math.min(midpoints[chrom].limit(), values[chrom].limit());
            // Only the x scale and x translation place the chromosome's pixel span; for example, a
            // scale of 0.001 and a translation of 10 put boundary 50000 at pixel 60.
            double pixStart = global2view.getScaleX() * boundaries[chrom] + global2view.getTranslateX();
            double pixEnd = global2view.getScaleX() * boundaries[chrom + 1] + global2view.getTranslateX();
            // Skips a chromosome with fewer than two points or one lying wholly outside the
            // visible region on either side; taking the max and min of the two ends also handles a
            // negative scale.
            if (n < 2 || Math.max(pixStart, pixEnd) < viewRegion.getMinX() || Math.min(pixStart, pixEnd) > viewRegion.getMaxX()) {
                continue;
            }
            // Each chromosome gets its own path, so no line joins one chromosome's last point to
            // the next chromosome's first.
            path.reset();
            boolean drawing = false;
            for (int i = 0; i < n; i++) {
                float value = values[chrom].get(i);
                // A NaN or infinite value ends the current run, so the next finite point starts a
                // new subpath instead of bridging the gap.
                if (!Float.isFinite(value)) {
                    drawing = false;
                    continue;
                }
                point[0] = boundaries[chrom] + midpoints[chrom].get(i);
                point[1] = value;
                global2view.transform(point, 0, point, 0, 1);
                if (drawing) {
                    path.lineTo(point[0], point[1]);
                } else {
                    path.moveTo(point[0], point[1]);
                    drawing = true;
                }
            }
            g.draw(path);
        }
    }
}
