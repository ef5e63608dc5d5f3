package bd.nexus.view.cn.drilldown.circos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.model.ChromosomeInfo;

/**
 * Creates the clipping slices for the Circos chromosomes. The chromosomes are round, but the
 * panel displaying the chromosomes is a rectangle. When this panel is zoomed in to some extent,
 * the chromosomes will extend outside of the panel. This class creates the slices that can be
 * used to perform the clipping for zoomed in views of Circos.
 */
class ClipSlicesCreator {

    /**
     * Threshold for the relative radius, i.e. the distance from the center of the chromosome
     * circle to the center of the panel divided by the largest panel dimension. Below this
     * threshold the slices are created from the full circle; at or above it, only the sector
     * around the panel center is considered.
     * <br><br>
     * See also {@link ClipSlicesCreator#SLICE_ANGLE_TO_PANEL_SIZE}.
     */
    private static final double MIN_REL_RADIUS_FOR_SLICING = 3;

    /**
     * Factor applied to the <em>largest</em> linear dimension of the panel when computing the
     * angular size of the sector around the panel center. The panel is a rectangle with sides of
     * different lengths, so the largest dimension is used to stay conservative.
     */
    private static final double SLICE_ANGLE_TO_PANEL_SIZE = 1.5;

    /**
     * Sectors wider than half a turn are not worth restricting, so anything above this angle falls
     * back to the full circle.
     */
    private static final double MAX_RAW_SLICE_ANGLE = Math.PI;

    private static final double TWO_PI = 2.0d * Math.PI;

    /**
     * One shared instance with no slices that is never treated as entirely within the clip; every
     * PlotClipSlices built here receives it.
     */
    private static final ChromClipSlices EMPTY_CHROM_CLIP_SLICES = createEmptyChromClipSlices();

    /**
     * Creates the clipping slices for the Circos view of a series of chromosomes.
     * @param chromVisState an object that knows which chromosomes are currently being shown
     * @param plotDim a
     * {@link PlotDim} object that helps determine how the chromosomes are displayed
     * @return results in a object containing clip slices that can be used for clipping
     * the panel that displays the Circos view
     */
    PlotClipSlices createSlices(ChromVisState chromVisState, PlotDim plotDim) {
        int panelWidth = plotDim.getPanelWidth();
        int panelHeight = plotDim.getPanelHeight();
        int panelMaxDim = Math.max(panelWidth, panelHeight);
        double panelCenPosX = 0.5d * panelWidth;
        double panelCenPosY = 0.5d * panelHeight;
        // Distance in pixels from the chromosome circle's center to the panel's center; it grows
        // as the view zooms in.
        double panelCenRadius = plotDim.distFromCircleCenter(panelCenPosX, panelCenPosY);
        // Example: an 800x600 panel whose center lies 3000 px from the circle center gives 3000 /
        // 800 = 3.75, which is at least 3, so a sector is used.
        double panelCenRelRadius = panelCenRadius / panelMaxDim;

        PlotClipSlices plotClipSlices;
        if (panelCenRelRadius < MIN_REL_RADIUS_FOR_SLICING) {

            // Not zoomed in far enough to restrict the slices to a sector; use the full circle.
            plotClipSlices = createSlicesFromFullChrom(chromVisState, plotDim);

        } else {

            double panelMaxSize = Math.max(panelWidth, panelHeight);
            // Arc length divided by radius gives the sector angle. Example: 1.5 * 800 / 3000 = 0.4
            // rad.
            double panelDifAngle = (SLICE_ANGLE_TO_PANEL_SIZE * panelMaxSize) / panelCenRadius;
            if (panelDifAngle > MAX_RAW_SLICE_ANGLE) {

                // The sector would be too wide to be useful, so use the full circle.
                plotClipSlices = createSlicesFromFullChrom(chromVisState, plotDim);

            } else {
                double cenAngle = plotDim.angleOfPix(panelCenPosX, panelCenPosY);
                // The sector is not wrapped into any range here, so it may reach below or above
                // the chromosome angles. The ±2π rotations in createChromSlicesFromSector account
                // for that.
                double minAngle = cenAngle - 0.5d * panelDifAngle;
                double maxAngle = cenAngle + 0.5d * panelDifAngle;
                plotClipSlices =
                    createSlicesFromSector(chromVisState, plotDim, minAngle, maxAngle);
            }
        }

        return plotClipSlices;
    }

    /**
     * Creates the clipping slices from a sector covering the whole circle.
     */
    private PlotClipSlices createSlicesFromFullChrom(ChromVisState chromVisState,
                                                     PlotDim plotDim) {
        final double startAngle = 0;
        // The full circle is the sector from 0 to 2π.
        final double endAngle = startAngle + TWO_PI;
        return createSlicesFromSector(chromVisState, plotDim, startAngle, endAngle);
    }

    /**
     * Creates the clipping slices for the Circos view of a series of chromosomes,
     * where all chromosomes are inspected for whether or not they fall in a given "sector" of the
     * chromosome view.
     * <br><br>
     * This method operates in terms of angles (in radians), not x-y pixel positions.
     * @param chromVisState an object that knows which chromosomes are currently being shown
     * @param plotDim a
     * {@link PlotDim} object that helps determine how the chromosomes are displayed
     * @param minAngle angle (in radians) of the start of the "sector" that defines which parts
     * of the chromosome circle will be tested for clipping
     * @param maxAngle angle (in radians) of the end of the "sector" that defines which
     * parts of the chromosome circle will be tested for clipping
     * @return the clip slices of each visible chromosome, keyed by visible chromosome index
     */
    private PlotClipSlices createSlicesFromSector(ChromVisState chromVisState,
                                                  PlotDim plotDim,
                                                  double minAngle, double maxAngle) {
        Map<Integer, ChromClipSlices> clipSlicesByVisChrom = new HashMap<>();
        ChromosomeInfo[] visibleChromosomes = chromVisState.getVisibleChromosomes();
        for (int visChromIndex = 0; visChromIndex < visibleChromosomes.length; ++visChromIndex) {
            ChromosomeInfo chromInfo = visibleChromosomes[visChromIndex];
            final List<ClipSlice> slices = createChromSlicesFromSector(plotDim,
                                                                       minAngle, maxAngle,
                                                                       visChromIndex,
                                                                       chromInfo.minStart,
                                                                       chromInfo.maxEnd);
            // This is true only when a single slice covers the whole chromosome span.
            // CnCallPathCreator then draws calls without intersecting them with slices.
            final boolean isEntireChromWithClip =
                    slices.size() == 1 &&
                            slices.get(0).contains(
                                    plotDim.angleOfNucLeftEdge(visChromIndex, chromInfo.minStart),
                                    plotDim.angleOfNucRightEdge(visChromIndex, chromInfo.maxEnd));

            final ChromClipSlices chromClipSlices =
                    new ChromClipSlices(slices, isEntireChromWithClip);
            // Each index is visited once, so every key is inserted exactly once.
            clipSlicesByVisChrom.putIfAbsent(visChromIndex, chromClipSlices);
        }
        return new PlotClipSlices(clipSlicesByVisChrom, EMPTY_CHROM_CLIP_SLICES);
    }

    private List<ClipSlice> createChromSlicesFromSector(PlotDim plotDim,
                                                        double minAngle, double maxAngle,
                                                        int visChromIndex,
                                                        double chromStartNuc, double chromEndNuc) {
        final double chromStartAngle = plotDim.angleOfNucLeftEdge(visChromIndex, chromStartNuc);
        final double chromEndAngle = plotDim.angleOfNucRightEdge(visChromIndex, chromEndNuc);

        // Each chromosome region can be clipped in any one of three places in absolute
        // angle-space - we need to consider each of them.
        List<ClipSlice> slices = new ArrayList<>();
        // The sector and the chromosome angles may differ by a full turn. Testing the sector
        // shifted by -2π, 0 and +2π catches every overlap. The result is zero, one or more slices.
        for (double rotation : new double[] { -TWO_PI, 0.0d, TWO_PI }) {
            final double sliceStart = Math.max(chromStartAngle, minAngle + rotation);
            final double sliceEnd = Math.min(chromEndAngle, maxAngle + rotation);
            // Empty and zero-width overlaps are dropped, so a chromosome outside the sector gets
            // an empty list.
            if (sliceStart < sliceEnd) {
                slices.add(new ClipSlice(sliceStart, sliceEnd));
            }
        }

        return slices;
    }

    private static ChromClipSlices createEmptyChromClipSlices() {
        return new ChromClipSlices(Collections.emptyList(), false);
    }
}
