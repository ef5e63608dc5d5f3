/*
 * Plots moving-average CN traces for the probe samples across a whole genome, with a black
 * vertical line at each chromosome boundary after the first and a CN axis element. setSamples
 * builds the scene, and fitYRangeToProbes sets the vertical range from trimmed sample values. The
 * vertical zoom model stores negated plot values and is shared by the view, the scroll bar and the
 * mouse wheel. Hovering a trace selects that sample in the manager's selection model, and the
 * selection listener turns the selection into the tooltip text.
 */
package bd.nexus.view.cn.aggview;

import bd.nexus.view.ViewZoomCoordinator;
import bd.nexus.view.cn.drilldown.SamplePlotData;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.stream.IntStream;

import javax.swing.JScrollBar;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.ContinuousWrappedBoundedRangeModel;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.event.ContinuousMouseAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import lombok.Data;
import lombok.RequiredArgsConstructor;

class MovAvgPlotPanel extends ViewerPanel {
    /**
     * Width passed to updateMovingAverage when a sample's profile needs its averages recomputed.
     */
    static final double MOVING_AVERAGE_WINDOW_SIZE = 1.0e7;

    /**
     * Resolution handed to the wrapped range model that joins the scroll bar to vertZoomModel.
     */
    private static final int VERT_SCROLL_BAR_TICKS = 1_000_000;
    private static final double VERT_SCROLL_BAR_RATIO = 4.0;
    /**
     * Fraction of the data span added below and above it.
     */
    private static final double Y_RANGE_PAD_FRACTION = 0.1;
    /**
     * Smallest padded span accepted; anything narrower uses the preferred range.
     */
    private static final double MIN_Y_RANGE = 0.1;
    /**
     * Sets how many extreme values are trimmed: round(10 * ln(probeCount)), so 1000 probes trims
     * down to the 69th value from each end.
     */
    private static final double MAX_OUTLIERS_SCALE = 10.0;

    private final VertScaleMouseWheelListener vertScaleMouseWheelListener = new VertScaleMouseWheelListener();
    private final JScrollBar vertScrollBar = new JScrollBar();
    private final ContinuousIntervalModel vertZoomModel = new ContinuousIntervalModel();

    private final AggViewRenderOptions renderOptions;
    private final MovAvgSamplesManager samplesManager;

    /**
     * Display name of the selected sample, or null when nothing is selected; it is used as the
     * tooltip.
     */
    private String selectedSampleName;

    MovAvgPlotPanel(AggViewRenderOptions renderOptions, MovAvgSamplesManager samplesManager) {
        // Starts with an empty scene until setSamples supplies the real one.
        super(new SceneElement(Collections.emptyList()), false, true);
        this.renderOptions = renderOptions;
        this.samplesManager = samplesManager;

        initComponents();
    }

    private void initComponents() {
        setOpaque(true);
        setBackground(Color.WHITE);
        addMouseWheelListener(vertScaleMouseWheelListener);

        // The scroll bar and the mouse wheel both act on vertZoomModel, so either one moves the
        // same vertical view.
        final ContinuousWrappedBoundedRangeModel vertScrollBarModel = new ContinuousWrappedBoundedRangeModel(vertZoomModel, VERT_SCROLL_BAR_TICKS);
        vertScrollBar.setModel(vertScrollBarModel);

        final ListSelectionModel probeSampleSelection = samplesManager.getProbeSampleSelection();
        // Registered once here, while the hover listener is replaced on each setSamples call.
        probeSampleSelection.addListSelectionListener(new SampleSelectionListener());
    }

    void setSamples(OrganismInfo organism, ContinuousIntervalModel genomeZoomInterval) {
        // The clear comes before the zoom tool setup and the hover listener registration, so
        // whatever those register stays in place.
        removeAllContinuousMouseListeners();

        ViewZoomCoordinator.setupZoomToolManager(genomeZoomInterval, this);

        final List<ViewElement> sceneElements = new ArrayList<>();

        // Add boundary lines between chromosomes
        final double[] boundaries = organism.boundaries();
        // Boundary index 0 is skipped, so no line is drawn there. Each later boundary gets a
        // vertical line at its x position.
        for (int boundaryIndex = 1; boundaryIndex < boundaries.length; boundaryIndex++) {
            final double boundary = boundaries[boundaryIndex];
            sceneElements.add(new InfiniteLineElement(boundary, 0.0, boundary, 1.0, Color.BLACK));
        }

        // Add empty element to set the scene dimensions
        final double sceneMinX = 0.5;
        final double sceneWidth = organism.genomeSize();
        // The scene spans x from 0.5 to genomeSize + 0.5 and y from -1 to 1.
        sceneElements.add(new EmptyViewElement(new Rectangle2D.Double(sceneMinX, -1.0, sceneWidth, 2.0)));

        // Add the CN axis lines
        final double prefMidLine = renderOptions.getPreferredMidLine();
        final MovAvgYAxisElement cnAxisLines = new MovAvgYAxisElement(prefMidLine);
        sceneElements.add(cnAxisLines);

        // Add the CN traces
        final double[] chromBoundaries = organism.boundaries();
        // The traces element reads samples through the manager. The hover listener also uses it to
        // find the sample under the mouse.
        final MovAvgTracesElement tracesElement = new MovAvgTracesElement(chromBoundaries, samplesManager);
        sceneElements.add(tracesElement);

        // Every zoom change, whether from the wheel, the scroll bar or a fit, is passed to the
        // view as a y range.
        vertZoomModel.addChangeListener(this::vertZoomModelChanged);

        final ListSelectionModel probeSampleSelection = samplesManager.getProbeSampleSelection();
        final PlotMouseListener plotMouseListener = new PlotMouseListener(probeSampleSelection, tracesElement);
        addContinuousMouseListener(plotMouseListener);

        // The scene is installed only after every element is built.
        setScene(new SceneElement(sceneElements));
    }

    /**
     * Negating and swapping turns the top-down zoom values back into plot values. For example,
     * zoom low -0.8 and high -0.2 become a view range of 0.2 to 0.8.
     */
    private void vertZoomModelChanged(ChangeEvent event) {
        final double low = -vertZoomModel.getHigh();
        final double high = -vertZoomModel.getLow();
        getView().setGlobalYRange(low, high);
    }

    /**
     * Recomputes the range from the current samples, which may also refresh their moving averages,
     * then repaints.
     */
    void fitYRangeToProbes() {
        setViewYRangeFromProbes();
        hardRepaint();
    }

    private void setViewYRangeFromProbes() {
        final YRange yRange = decideInitialPlotRangeY();
        // With scaleNear = 2.5, the scroll limits reach 1.5 spans beyond each side of the visible
        // range. For example, a visible range of 0 to 1 gives limits of -1.5 and 2.5.
        final double scaleFar = -1.5;
        final double scaleNear = 1.0 - scaleFar;
        final double plotLow = yRange.getYLow();
        final double plotHigh = yRange.getYHigh();
        final double plotMin = scaleNear * plotLow + scaleFar * plotHigh;
        final double plotMax = scaleFar * plotLow + scaleNear * plotHigh;
        // The zoom model runs top-down, so the plot range is negated
        final double zoomMin = -plotMax, zoomLow = -plotHigh, zoomHigh = -plotLow, zoomMax = -plotMin;
        // The negated values keep min <= low <= high <= max as long as plotLow < plotHigh.
        vertZoomModel.setState(zoomMin, zoomLow, zoomHigh, zoomMax);
    }

    /**
     * Combines each sample's trimmed range into one, pads it by 10%, and falls back to the
     * preferred range when nothing usable remains.
     */
    private YRange decideInitialPlotRangeY() {
        final ListModel<MovAvgProbeSample> probeSamples = samplesManager.getProbeSamples();
        final int nProbeSamples = probeSamples.getSize();

        final double yRangePrefLow = renderOptions.getPreferredLowYRange();
        final double yRangePrefHigh = renderOptions.getPreferredHighYRange();

        // These sentinels stay inverted if no sample gives a range, which selects the preferred
        // range below.
        double yValMin = Double.MAX_VALUE, yValMax = -Double.MAX_VALUE;

        for (int sampleIndex = 0; sampleIndex < nProbeSamples; sampleIndex++) {
            final AggViewSample avSample = probeSamples.getElementAt(sampleIndex).getAvSample();
            // Not null-checked here. The list only holds samples that passed sampleHasProbes when
            // it was built.
            final SamplePlotData samplePlotData = avSample.getProbesData().getProbesProfileOrNull();
            // Averages are refreshed before they are read, so the range reflects current data.
            if (samplePlotData.needsMovingAverage()) {
                final ChromosomeInfo[] chromosomes = avSample.getProbesData().organismInfo.chromosomes();
                samplePlotData.updateMovingAverage(chromosomes, MOVING_AVERAGE_WINDOW_SIZE);
            }
            final SamplePlotData.GenomeValues cnProbeValues = samplePlotData.getCnValues();
            final Optional<YRange> optYRange = calcSampleRange(cnProbeValues);
            if (optYRange.isPresent()) {
                final YRange yRange = optYRange.get();
                yValMin = Math.min(yRange.getYLow(), yValMin);
                yValMax = Math.max(yRange.getYHigh(), yValMax);
            }
        }

        final YRange yRange;
        // This case covers an empty sample list, samples with no finite values, and a zero-width
        // span.
        if (yValMax <= yValMin) {
            yRange = new YRange(yRangePrefLow, yRangePrefHigh);
        } else {
            // For example, data from -0.5 to 0.5 gives a pad of 0.1 and a range of -0.6 to 0.6.
            final double pad = Y_RANGE_PAD_FRACTION * (yValMax - yValMin);
            final double yRangeLow = yValMin - pad;
            final double yRangeHigh = yValMax + pad;
            // For example, data from 0 to 0.05 pads to a span of 0.06, which is below 0.1, so the
            // preferred range is used.
            if (yRangeHigh - yRangeLow >= MIN_Y_RANGE) {
                yRange = new YRange(yRangeLow, yRangeHigh);
            } else {
                yRange = new YRange(yRangePrefLow, yRangePrefHigh);
            }
        }

        return yRange;
    }

    /**
     * Uses the absolute indices 0 to limit-1 of each chromosome buffer, so the buffers' positions
     * do not matter.
     */
    private Optional<YRange> calcSampleRange(SamplePlotData.GenomeValues cnProbeValues) {
        Optional<YRange> optYRange = Optional.empty();
        int totalProbes = 0;
        for (FloatBuffer chromAverages : cnProbeValues.averages()) {
           // This count includes non-finite values. It only sets the trim size.
           totalProbes += chromAverages.limit();
        }
        if (totalProbes > 0) {
            // Skip a number of extreme values that grows with the log of the probe count
            final int nMaxOutliers = Math.max(1, (int) Math.round(MAX_OUTLIERS_SCALE * Math.log(totalProbes)));
            final TopOutliers minOutliers = new TopOutliers(nMaxOutliers);
            final TopOutliers maxOutliers = new TopOutliers(nMaxOutliers);
            for (FloatBuffer chromAverages : cnProbeValues.averages()) {
                for (int probeIndex = 0; probeIndex < chromAverages.limit(); probeIndex++) {
                    final float yVal = chromAverages.get(probeIndex);
                    // NaN and infinite values are left out of both trackers.
                    if (Float.isFinite(yVal)) {
                        minOutliers.addOutlier(yVal);
                        // Negating lets the same smallest-value tracker collect the largest
                        // values.
                        maxOutliers.addOutlier(-yVal);
                    }
                }
            }
            // Both trackers are empty only when no value was finite.
            if (minOutliers.hasOutliers() && maxOutliers.hasOutliers()) {
                // With at least nMaxOutliers distinct values, this is the nMaxOutliers-th smallest
                // value, and the negated tracker gives the nMaxOutliers-th largest.
                final float yRangeLow = minOutliers.getLeastOutlier();
                final float yRangeHigh = -maxOutliers.getLeastOutlier();
                optYRange = Optional.of(new YRange(yRangeLow, yRangeHigh));
            }
        }
        return optYRange;
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        // The name is returned wherever the mouse is. A null return shows no tooltip.
        return selectedSampleName;
    }

    public JScrollBar getVertScrollBar() {
        return vertScrollBar;
    }

    /**
     * Keeps up to capacity of the smallest distinct values, sorted ascending in
     * outliers[0..nOutliers).
     */
    private static class TopOutliers {
        private final float[] outliers;
        private int nOutliers = 0;

        private TopOutliers(int nMaxOutliers) {
            outliers = new float[nMaxOutliers];
        }

        private void addOutlier(float outlier) {
            if (nOutliers == 0) {
                outliers[0] = outlier;
                nOutliers++;
            } else if (nOutliers < outliers.length || outlier < outliers[nOutliers - 1]) {
                // A non-negative result means the value is already held, so duplicates are not
                // added again.
                int insertIndex = Arrays.binarySearch(outliers, 0, nOutliers, outlier);
                if (insertIndex < 0) {
                    insertIndex = -1 - insertIndex;
                    if (insertIndex < outliers.length) {
                        // When full, the largest kept value is dropped before shifting. For
                        // example, with capacity 3, adding 2 to [1,4,7] gives [1,2,4].
                        if (nOutliers == outliers.length) {
                            nOutliers--;
                        }
                        final int length = nOutliers - insertIndex;
                        if (length > 0) {
                            System.arraycopy(outliers, insertIndex, outliers, insertIndex + 1, length);
                        }
                        nOutliers++;
                        outliers[insertIndex] = outlier;
                    }
                }
            }
        }

        private boolean hasOutliers() {
            return nOutliers > 0;
        }

        /**
         * Returns the largest kept value. Callers must check hasOutliers first.
         */
        float getLeastOutlier() {
            return outliers[nOutliers - 1];
        }
    }

    /**
     * Lombok generates the constructor and the getYLow and getYHigh getters for the final fields.
     */
    @Data
    private static final class YRange {
        private final double yLow, yHigh;
    }

    /**
     * The manager uses single selection, so findAny picks the only selected sample, or gives null
     * when none is selected.
     */
    private class SampleSelectionListener implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            final ListModel<MovAvgProbeSample> probeSamples = samplesManager.getProbeSamples();
            final ListSelectionModel probeSampleSelection = samplesManager.getProbeSampleSelection();
            selectedSampleName = IntStream.range(0, probeSamples.getSize())
                    .filter(probeSampleSelection::isSelectedIndex)
                    .mapToObj(sampleIndex -> probeSamples.getElementAt(sampleIndex).getSampleDisplayName())
                    .findAny()
                    .orElse(null);
            // Repaints so the view redraws with the new selection and tooltip.
            hardRepaint();
        }
    }

    @RequiredArgsConstructor
    private static class PlotMouseListener extends ContinuousMouseAdapter {
        private final ListSelectionModel probeSampleSelection;
        private final MovAvgTracesElement tracesElement;

        @Override
        public void mouseMoved(ContinuousMouseEvent e) {
            // The returned index is used directly as an index into the probe sample list.
            final OptionalInt optSampleIndex = tracesElement.findSampleNearMouse(e);
            if (optSampleIndex.isPresent()) {
                final int sampleIndex = optSampleIndex.getAsInt();
                probeSampleSelection.setSelectionInterval(sampleIndex, sampleIndex);
            } else {
                probeSampleSelection.clearSelection();
            }
        }

        @Override
        public void mouseExited(ContinuousMouseEvent e) {
            // Leaving the panel clears the selection, so no sample stays selected.
            probeSampleSelection.clearSelection();
        }
    }

    @RequiredArgsConstructor
    private static class ZoomScale {
        private final double fixedPoint;
        private final double scaleFactor;

        private double apply(double unscaledValue) {
            return scaleFactor * (unscaledValue - fixedPoint) + fixedPoint;
        }
    }

    private class VertScaleMouseWheelListener implements MouseWheelListener {
        private static final double UNIT_SCALE_FACTOR = 1.1;
        private static final double MIN_PANEL_HEIGHT_FOR_SCALING = 1.0;

        @Override
        public void mouseWheelMoved(MouseWheelEvent wheelEvent) {
            final double plotPanelHeight = getView().displayRect().getHeight();
            // Very small heights are skipped because calcFixedPoint divides by the height.
            if (plotPanelHeight > MIN_PANEL_HEIGHT_FOR_SCALING) {
                final ZoomScale zoomScale = calcZoomScale(wheelEvent, plotPanelHeight);
                applyZoomScale(zoomScale);
            }
        }

        private ZoomScale calcZoomScale(MouseWheelEvent wheelEvent, double plotPanelHeight) {
            final double fixedPoint = calcFixedPoint(wheelEvent.getY(), plotPanelHeight);
            final double scaleFactor = calcScaleFactor(wheelEvent.getPreciseWheelRotation());
            return new ZoomScale(fixedPoint, scaleFactor);
        }

        private double calcFixedPoint(int mousePixY, double plotPanelHeight) {
            // This gives 1 at the top pixel and 0 at the bottom. For example, height 200 and y 50
            // give 0.75, and zoom low -1 with high 1 then gives a fixed point of -0.5.
            final double mouseRelY = (plotPanelHeight - mousePixY) / plotPanelHeight;
            final double zoomLow = vertZoomModel.getLow();
            final double zoomHigh = vertZoomModel.getHigh();
            // Zoom value under the mouse pointer
            return mouseRelY * zoomLow + (1.0 - mouseRelY) * zoomHigh;
        }

        private double calcScaleFactor(double wheelRotation) {
            // Positive rotations widen the range and negative ones narrow it. For example, a
            // rotation of 2 gives a factor of 1.21, and a rotation of 0 leaves the range
            // unchanged.
            return Math.pow(UNIT_SCALE_FACTOR, wheelRotation);
        }

        private void applyZoomScale(ZoomScale zoomScale) {
            // All four bounds are scaled together, so the scroll limits grow and shrink with the
            // visible range.
            final double min = zoomScale.apply(vertZoomModel.getMin());
            final double low = zoomScale.apply(vertZoomModel.getLow());
            final double high = zoomScale.apply(vertZoomModel.getHigh());
            final double max = zoomScale.apply(vertZoomModel.getMax());
            vertZoomModel.setState(min, low, high, max);
        }
    }
}
