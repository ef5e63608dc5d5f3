/*
 * Draws every probe of the genome as one scatter spot, with x equal to its chromosome's boundary
 * offset plus the probe midpoint and y equal to its value. getInfo maps the visible x range back
 * to global coordinates and narrows it to the overlapping chromosomes. It then returns an iterator
 * that walks those chromosomes' probes in order, skipping NaN values. For each spot, the iterator
 * computes a genome-wide index from precomputed per-chromosome offsets and picks a colour from the
 * parental, channel and chromosome colourings in that order.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginProbeColors;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import legacy.bd.ui.continuous.AbstractScatterElement;

/**
 * Probe scatter plots over chromosome positions.
 */
public final class ChromosomeScatterPlotPanel {

    private ChromosomeScatterPlotPanel() {
    }

    /**
     * The probes of the whole genome as spots: a probe of chromosome c sits at x boundaries[c] plus
     * its midpoint (its start and end are not needed for a spot) and at y its value. A probe's colour is its parent-of-origin colour when it has
     * one, else its channel colour, else its chromosome's colour; a sole colour ref overrides them.
     */
    public static class GenomeScatterElement extends AbstractScatterElement implements GenomeScatterElementable {
        private static final Color DEFAULT_COLOR = Color.DARK_GRAY;

        /**
         * Each chromosome's x offset. The last entry is the genome's end, used for the bounding
         * box and as the fallback range.
         */
        private final double[] boundaries;
        private final IntBuffer[] midpoints;
        private final FloatBuffer[] values;
        private final ParentOfOriginProbeColors[] parentalColoringByChrom;
        private final Color[][] channelColors;
        /**
         * Prefix sums of the probe counts, with one entry more than the number of chromosomes.
         * Counts 3 and 5 give [0, 3, 8], so probe 2 of chromosome 1 has genome index 5.
         */
        private final int[] firstGenomeIndex;
        private Color[] chromosomeColors;

        public GenomeScatterElement(double[] boundaries, IntBuffer[] starts, IntBuffer[] midpoints, IntBuffer[] ends,
                                    FloatBuffer[] values, ParentOfOriginProbeColors[] parentalColoringByChrom,
                                    Color[][] channelColors, boolean showOutsideX, boolean showOutsideY, double spotRad) {
            super(showOutsideX, showOutsideY, spotRad);
            this.boundaries = boundaries;
            this.midpoints = midpoints;
            this.values = values;
            this.parentalColoringByChrom = parentalColoringByChrom;
            this.channelColors = channelColors;
            firstGenomeIndex = new int[midpoints.length + 1];
            for (int c = 0; c < midpoints.length; c++) {
                firstGenomeIndex[c + 1] = firstGenomeIndex[c] + probeCount(c);
            }
        }

        public void setChromosomeColors(Color[] chromosomeColors) {
            this.chromosomeColors = chromosomeColors;
            broadcast(false);
        }

        private int probeCount(int chrom) {
            // A missing midpoint or value buffer counts as zero probes. Otherwise the smaller
            // limit is used, so neither buffer is read past its end.
            return midpoints[chrom] == null || values[chrom] == null
                    ? 0 : Math.min(midpoints[chrom].limit(), values[chrom].limit());
        }

        @Override
        public Rectangle2D boundingBox() {
            // Only the x extent is meaningful, since the height is zero.
            return new Rectangle2D.Double(boundaries[0], 0, boundaries[boundaries.length - 1] - boundaries[0], 0);
        }

        /**
         * Only the chromosomes overlapping the view are walked.
         */
        @Override
        protected Info getInfo(AffineTransform global2view, Rectangle viewRegion) {
            double minX;
            double maxX;
            try {
                AffineTransform view2global = global2view.createInverse();
                Point2D a = view2global.transform(new Point2D.Double(viewRegion.getMinX(), 0), null);
                Point2D b = view2global.transform(new Point2D.Double(viewRegion.getMaxX(), 0), null);
                minX = Math.min(a.getX(), b.getX());
                maxX = Math.max(a.getX(), b.getX());
            } catch (java.awt.geom.NoninvertibleTransformException e) {
                // If the transform cannot be inverted, the whole genome is walked.
                minX = boundaries[0];
                maxX = boundaries[boundaries.length - 1];
            }
            int nChrom = midpoints.length;
            int startChrom = 0;
            // With boundaries [0, 100, 250, 400] and x from 120 to 260, chromosome 0 is skipped
            // because it ends at 100, and chromosome 2 is kept because it starts at 250, so
            // chromosomes 1 and 2 are walked.
            while (startChrom < nChrom - 1 && boundaries[startChrom + 1] < minX) {
                startChrom++;
            }
            int endChrom = nChrom - 1;
            while (endChrom > startChrom && boundaries[endChrom] > maxX) {
                endChrom--;
            }
            // The number of probes in the chosen chromosomes, taken from the offsets. It includes
            // NaN values, which advance counts but does not draw.
            int totalSize = firstGenomeIndex[endChrom + 1] - firstGenomeIndex[startChrom];
            return getGenomeInfo(startChrom, endChrom, totalSize,
                    global2view.getScaleX(), global2view.getShearX(), global2view.getTranslateX(),
                    global2view.getScaleY(), global2view.getShearY(), global2view.getTranslateY());
        }

        /**
         * Subclasses can override this hook to return a different iterator over the same range.
         */
        protected AbstractScatterElement.Info getGenomeInfo(int startChrom, int endChrom, int totalSize,
                                                            double scaleX, double shearX, double translateX,
                                                            double scaleY, double shearY, double translateY) {
            return new GenomeScatterDataInfo(startChrom, endChrom, totalSize,
                    scaleX, shearX, translateX, scaleY, shearY, translateY);
        }

        /**
         * Walks the probes of chromosomes startChrom..endChrom. index is the probe's index in the
         * whole genome; chrom and probeIndex place it within its chromosome.
         */
        protected class GenomeScatterDataInfo extends AbstractScatterElement.Info {
            protected final int startChrom;
            protected final int endChrom;
            protected final int totalSize;
            protected int chrom;
            /**
             * This starts at −1 so the first advance moves to probe 0.
             */
            protected int probeIndex = -1;
            /**
             * Counts the probes visited, NaN ones included, and stops the walk once it reaches
             * totalSize.
             */
            private int walked;

            protected GenomeScatterDataInfo(int startChrom, int endChrom, int totalSize,
                                            double scaleX, double shearX, double translateX,
                                            double scaleY, double shearY, double translateY) {
                super(scaleX, shearX, translateX, scaleY, shearY, translateY);
                this.startChrom = startChrom;
                this.endChrom = endChrom;
                this.totalSize = totalSize;
                this.chrom = startChrom;
            }

            @Override
            protected boolean advance() {
                // When a chromosome is exhausted, the walk moves to the next one and restarts
                // probeIndex. Chromosomes with no probes are passed over this way.
                while (walked < totalSize && chrom <= endChrom) {
                    probeIndex++;
                    if (probeIndex >= probeCount(chrom)) {
                        chrom++;
                        probeIndex = -1;
                        continue;
                    }
                    walked++;
                    float value = values[chrom].get(probeIndex);
                    if (Float.isNaN(value)) {
                        continue;
                    }
                    // The genome-wide index is set only for probes that are drawn.
                    index = firstGenomeIndex[chrom] + probeIndex;
                    setGlobalPosition(boundaries[chrom] + midpoints[chrom].get(probeIndex), value);
                    return true;
                }
                return false;
            }

            @Override
            protected void updateColorForSeek() {
                // The parental colour applies only when that chromosome's colouring holds this
                // probe and has a non-null colour for it. Otherwise the channel colour is used
                // when the index is in range, then the chromosome colour, then dark grey.
                ParentOfOriginProbeColors parental = parentalColoringByChrom == null ? null : parentalColoringByChrom[chrom];
                if (parental != null && parental.containsProbeIndex(probeIndex) && parental.getColor(probeIndex) != null) {
                    color = parental.getColor(probeIndex);
                } else if (channelColors != null && channelColors[chrom] != null && probeIndex < channelColors[chrom].length) {
                    color = channelColors[chrom][probeIndex];
                } else if (chromosomeColors != null && chrom < chromosomeColors.length) {
                    color = chromosomeColors[chrom];
                } else {
                    color = DEFAULT_COLOR;
                }
            }
        }
    }
}
