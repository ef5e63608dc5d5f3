/*
 * Paints a density map of genome-wide probe values into the view region on every repaint.
 * countProbes maps each probe through the view transform into a grid of cells and returns the
 * largest count. paint turns the grid into an image with one pixel per cell, whose alpha grows
 * with the count, and draws it scaled up by CELL_SIZE. Nothing is kept between paints, so the grid
 * is rebuilt on each call.
 */
package bd.nexus.view.cn.drilldown.densityplot;

import bd.nexus.view.cn.drilldown.GenomeScatterElementable;
import bd.nexus.view.cn.drilldown.SamplePlotData;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import legacy.bd.ui.continuous.ColorRef;
import legacy.bd.ui.continuous.ViewElementAdapter;

/**
 * The probes of the whole genome as a density: the view is cut into cells of CELL_SIZE pixels,
 * the probes falling in each are counted, and each cell is shaded by its count relative to the
 * fullest cell. The colour is the sole colour ref's, else the data's single channel colour.
 */
class DensityPlotElement extends ViewElementAdapter<Void> implements GenomeScatterElementable {
    private static final int CELL_SIZE = 2;
    private static final Color DEFAULT_COLOR = Color.DARK_GRAY;

    /**
     * Genome positions where entry c is the start of chromosome c and entry c + 1 its end, so
     * there is one more entry than chromosomes.
     */
    private final double[] boundaries;
    private final SamplePlotData.GenomeValues values;
    private final double gammaProfile;
    private ColorRef soleColorRef;

    DensityPlotElement(double[] boundaries, SamplePlotData.GenomeValues values, double gammaProfile) {
        this.boundaries = boundaries;
        this.values = values;
        this.gammaProfile = gammaProfile;
    }

    @Override
    public void setSoleColorRef(ColorRef colorRef) {
        this.soleColorRef = colorRef;
        broadcast(false);
    }

    @Override
    public Rectangle2D boundingBox() {
        // Spans the genome horizontally with zero height, so the element claims no vertical range.
        return new Rectangle2D.Double(boundaries[0], 0, boundaries[boundaries.length - 1] - boundaries[0], 0);
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
        // A hidden colour ref hides the whole plot.
        if ((soleColorRef != null && !soleColorRef.isVisible()) || viewRegion.isEmpty()) {
            return;
        }
        // Ceiling division, so a partial cell at the edge still gets a column: a width of 101
        // pixels gives 51 columns.
        int columns = (viewRegion.width + CELL_SIZE - 1) / CELL_SIZE;
        int rows = (viewRegion.height + CELL_SIZE - 1) / CELL_SIZE;
        int[] counts = new int[columns * rows];
        int maxCount = countProbes(global2view, viewRegion, columns, rows, counts);
        if (maxCount == 0) {
            return;
        }
        Color color = soleColorRef != null && soleColorRef.getColor() != null ? soleColorRef.getColor()
                : values.singleChannelColor != null ? values.singleChannelColor : DEFAULT_COLOR;
        // Keeps only the colour's RGB bits, since each cell supplies its own alpha.
        int rgb = color.getRGB() & 0x00ffffff;
        BufferedImage image = new BufferedImage(columns, rows, BufferedImage.TYPE_INT_ARGB);
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int count = counts[row * columns + column];
                if (count > 0) {
                    double shade = Math.pow((double) count / maxCount, gammaProfile);
                    // Alpha runs from 40 for a barely filled cell to 255 for the fullest one. With
                    // gamma 0.5, a cell holding a quarter of the maximum gets shade 0.5 and alpha
                    // 148.
                    int alpha = (int) Math.round(40 + 215 * shade);
                    image.setRGB(column, row, (alpha << 24) | rgb);
                }
            }
        }
        // The image is drawn scaled by CELL_SIZE, so with an odd region size it reaches one pixel
        // past the region.
        g.drawImage(image, viewRegion.x, viewRegion.y, columns * CELL_SIZE, rows * CELL_SIZE, null);
    }

    /**
     * Fills counts row by row at index row * columns + column and returns the highest count, or 0
     * when no probe lands in the region.
     */
    private int countProbes(AffineTransform global2view, Rectangle viewRegion, int columns, int rows, int[] counts) {
        // Only scale and translation are used; any shear or rotation in the transform is ignored.
        double sx = global2view.getScaleX();
        double tx = global2view.getTranslateX();
        double sy = global2view.getScaleY();
        double ty = global2view.getTranslateY();
        int maxCount = 0;
        for (int chrom = 0; chrom < values.midpoints().length; chrom++) {
            double pixStart = sx * boundaries[chrom] + tx;
            double pixEnd = sx * boundaries[chrom + 1] + tx;
            // Chromosomes wholly outside the region horizontally are skipped without reading their
            // probes; taking min and max allows a negative x scale.
            if (Math.max(pixStart, pixEnd) < viewRegion.getMinX() || Math.min(pixStart, pixEnd) > viewRegion.getMaxX()) {
                continue;
            }
            for (int i = 0; i < values.getSize(chrom); i++) {
                double value = values.getValue(chrom, i);
                // NaN values have no place on the y axis and are left out of the counts.
                if (Double.isNaN(value)) {
                    continue;
                }
                // Probe midpoints are relative to their chromosome, so the chromosome start is
                // added before mapping, and the region origin is subtracted to get grid
                // coordinates.
                double x = sx * (boundaries[chrom] + values.getMid(chrom, i)) + tx - viewRegion.x;
                double y = sy * value + ty - viewRegion.y;
                int column = (int) Math.floor(x / CELL_SIZE);
                int row = (int) Math.floor(y / CELL_SIZE);
                if (column >= 0 && column < columns && row >= 0 && row < rows) {
                    int count = ++counts[row * columns + column];
                    maxCount = Math.max(maxCount, count);
                }
            }
        }
        return maxCount;
    }
}
