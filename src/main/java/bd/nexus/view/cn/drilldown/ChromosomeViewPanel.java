/*
 * Keeps one sample's drilldown views on a single chosen chromosome. Call elements for every
 * chromosome are built up front, and showChromosome switches the upright ideogram and the
 * horizontal chromosome to the chosen index and rebuilds the probe and BAF scenes for it. The
 * ideogram's zoom interval and chromPanel's x range drive each other through two change listeners,
 * and followingInterval stops them from feeding back. Call visibility goes through
 * callIndexFilter, which both the chromosome elements and the shading bands in the plots consult,
 * so a new filter or an invalidate-then-update of a chromosome's shading redraws both together.
 */
package bd.nexus.view.cn.drilldown;

import bd.domainentities.core.Sample;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginProbeColors;
import bd.nexus.view.cn.drilldown.table.TracksController;
import bd.nexus.view.cn.drilldown.tracks.CallIndexCache;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;
import legacy.bd.nexus.ui.sampledrilldown.VerticalChromIdeogramZoomTool;
import legacy.bd.ui.continuous.BasicYAxisBorder;
import legacy.bd.ui.continuous.BoundedLineElement;
import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewCoordinator;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewElementAdapter;
import legacy.bd.ui.continuous.ViewerPanel;

/**
 * One chromosome of a sample at a time: the upright ideogram with its calls and the zoom window
 * of the tracks (shown by this panel), the horizontal chromosome whose view is the tracks' x range
 * (chromPanel), and the probe and B-allele frequency plots of the chromosome with their segments,
 * shaded behind by the calls that pass the filters (scatterPanel, snpPanel; the Probes and BAF
 * tracks show them). snpPanel is null for a sample without allelic calls.
 */
public class ChromosomeViewPanel extends JPanel {
    /**
     * The segment lines in the probe plot; SNP_SEGMENT_COLOR is their counterpart in the BAF plot.
     */
    private static final Color SEGMENT_COLOR = new Color(0xCC0000);
    private static final Color SNP_SEGMENT_COLOR = new Color(0x0060C0);
    private static final Color PROBE_COLOR = Color.DARK_GRAY;
    private static final Color THRESHOLD_COLOR = new Color(0x999999);
    /**
     * Alpha out of 255 for the call bands, so they tint the plot behind the probes rather than
     * hide it.
     */
    private static final int SHADE_ALPHA = 40;
    /** The y axis takes the left margin that the other tracks leave beside their content. */
    private static final Insets PLOT_INSETS = new Insets(6, 55, 6, 10);

    /**
     * There is one element per chromosome, indexed like organism.chromosomes(). The ideogram tool
     * shows these upright, and horizontalElements holds the matching horizontal ones for
     * chromPanel.
     */
    public final CalledChromosomeElement[] calledChromElements;
    public final ViewerPanel chromPanel;
    public final ViewerPanel scatterPanel;
    public final ViewerPanel snpPanel;
    public final VerticalChromIdeogramZoomTool vertResizingPanel;

    private final boolean linkedSample;
    private final String dataType;
    private final ProcessingTypesWrapper processingTypes;
    private final TracksController tracksController;
    private final CalledChromosomeElement.Preferences calledChromPrefs;
    private final CalledChromosomeElement[] horizontalElements;
    private final JLabel chromLabel = new JLabel("", SwingConstants.CENTER);
    /**
     * Chromosome indexes whose copy-number shading changed; marks pile up until updateCallShading
     * draws them and clears the set, and invalidZygosityShading does the same for the allelic
     * calls.
     */
    private final BitSet invalidCallShading = new BitSet();
    private final BitSet invalidZygosityShading = new BitSet();

    private Sample sample;
    private OrganismInfo organism;
    private SamplePlotData plotData;
    private ValuedGenome<Double> cnSegments;
    private ValuedGenome<Integer> calls;
    private ValuedGenome<Double> snpSegments;
    private ValuedGenome<Integer> snpCalls;
    private ValuedGenome<Integer> seqVarCalls;
    private CallIndexCache callIndexFilter;
    /**
     * Index of the chromosome in view; every scene, threshold lookup and shading band uses it.
     */
    private int chromosome = 0;
    /**
     * True while chromPanel's listener pushes its range into the zoom interval, so the interval's
     * own listener does not push it back.
     */
    private boolean followingInterval;

    public ChromosomeViewPanel(boolean linkedSample, ViewCoordinator viewCoordinator, Sample sample, String dataType,
                               ProcessingTypesWrapper processingTypes, SamplePlotData plotData,
                               ValuedGenome<Double> cnSegments, ValuedGenome<Integer> calls,
                               ValuedGenome<Double> snpSegments, ValuedGenome<Integer> snpCalls,
                               ValuedGenome<Integer> seqVarCalls, TracksController tracksController,
                               OrganismInfo organism, CalledChromosomeElement.Preferences calledChromPrefs) {
        super(new BorderLayout());
        this.linkedSample = linkedSample;
        this.sample = sample;
        this.dataType = dataType;
        this.processingTypes = processingTypes;
        this.plotData = plotData;
        this.cnSegments = cnSegments;
        this.calls = calls;
        this.snpSegments = snpSegments;
        this.snpCalls = snpCalls;
        this.seqVarCalls = seqVarCalls;
        this.tracksController = tracksController;
        this.organism = organism;
        this.calledChromPrefs = calledChromPrefs;

        // The organism and calls must be set before this loop, because createCallsElement reads
        // the calls for each chromosome name.
        final ChromosomeInfo[] chromosomes = organism.chromosomes();
        calledChromElements = new CalledChromosomeElement[chromosomes.length];
        horizontalElements = new CalledChromosomeElement[chromosomes.length];
        for (int c = 0; c < chromosomes.length; c++) {
            calledChromElements[c] = createCallsElement(chromosomes[c], false);
            horizontalElements[c] = createCallsElement(chromosomes[c], true);
        }

        chromPanel = new ViewerPanel(horizontalElements[0]);
        chromPanel.setBackground(Color.WHITE);
        // The plots start empty; the showChromosome call at the end of the constructor fills them.
        scatterPanel = new ViewerPanel(new EmptyViewElement(), false, true);
        scatterPanel.setBackground(Color.WHITE);
        scatterPanel.setBorder(new BasicYAxisBorder(scatterPanel.getView(), PLOT_INSETS, 30));
        // There is no BAF plot without allelic calls, and every later use of snpPanel checks for
        // null.
        snpPanel = snpCalls == null ? null : new ViewerPanel(new EmptyViewElement(), false, true);
        if (snpPanel != null) {
            snpPanel.setBackground(Color.WHITE);
            snpPanel.setBorder(new BasicYAxisBorder(snpPanel.getView(), PLOT_INSETS, 30));
        }
        viewCoordinator.add(scatterPanel.getView());
        if (snpPanel != null) {
            viewCoordinator.add(snpPanel.getView());
        }

        // Starts on the first chromosome, with the window covering its whole length (low and high
        // equal to the bounds).
        final ContinuousIntervalModel interval = new ContinuousIntervalModel(chromosomes[0].minStart, chromosomes[0].minStart,
                chromosomes[0].maxEnd, chromosomes[0].maxEnd);
        vertResizingPanel = new VerticalChromIdeogramZoomTool(calledChromElements, interval);
        // Dragging the ideogram's zoom window sets chromPanel's x range, unless the change came
        // from chromPanel itself.
        interval.addChangeListener(e -> {
            if (!followingInterval) {
                chromPanel.getView().setGlobalXRange(interval.getLow(), interval.getHigh());
            }
        });
        // A new chromPanel range is clamped into the shown chromosome. With bounds 0 to 1000 and a
        // view of 900 to 1200, the window becomes 900 to 1000.
        chromPanel.getView().addChangeListener(e -> {
            final Rectangle2D r = chromPanel.getView().globalRect();
            final ChromosomeInfo info = organism.chromosomes()[chromosome];
            followingInterval = true;
            try {
                interval.setState(info.minStart, Math.max(info.minStart, r.getMinX()),
                        Math.min(info.maxEnd, r.getMaxX()), info.maxEnd);
            } finally {
                followingInterval = false;
            }
        });

        chromLabel.setFont(chromLabel.getFont().deriveFont(11f));
        add(chromLabel, BorderLayout.NORTH);
        add(vertResizingPanel, BorderLayout.CENTER);
        setBackground(Color.WHITE);
        setPreferredSize(new Dimension(linkedSample ? 40 : 60, 200));
        // Called directly because chromosome already starts at 0, and setState(0) skips a
        // chromosome equal to the current one.
        showChromosome(0);
    }

    /**
     * Each element takes its chromosome's calls by name; the SNP and sequence-variant calls are
     * null when the sample has none. includeEvent is overridden so the element hides the calls the
     * current filter rejects.
     */
    private CalledChromosomeElement createCallsElement(ChromosomeInfo chrom, boolean horizontal) {
        return new CalledEventsChromElement(chrom, calls.get(chrom.name),
                snpCalls == null ? null : snpCalls.get(chrom.name),
                seqVarCalls == null ? null : seqVarCalls.get(chrom.name),
                tracksController, horizontal, true, calledChromPrefs) {
            @Override
            public boolean includeEvent(int callType, int callIndex, ValuedRegion<Integer> call) {
                return isIncluded(callTypeOf(callType), call.chromosome(), callIndex);
            }
        };
    }

    /**
     * Any call type other than CN_CALLS and SNP_CALLS counts as a sequence variant.
     */
    private static CallDetails.CallType callTypeOf(int callType) {
        switch (callType) {
            case CalledChromosomeElement.CN_CALLS:
                return CallDetails.CallType.CN;
            case CalledChromosomeElement.SNP_CALLS:
                return CallDetails.CallType.SNP;
            default:
                return CallDetails.CallType.SEQVAR;
        }
    }

    private boolean isIncluded(CallDetails.CallType callType, int chrom, int callIndex) {
        // With no filter set, every call shows.
        return callIndexFilter == null || callIndexFilter.includeCall(callType, chrom, callIndex);
    }

    public void setCallIndexFilter(CallIndexCache callIndexFilter) {
        this.callIndexFilter = callIndexFilter;
        repaintCalls();
    }

    /** Shows the chromosome; the tracks choose the range within it. */
    public void setState(int chrom) {
        if (chrom != chromosome) {
            showChromosome(chrom);
        }
    }

    /** Shows the region's chromosome, zoomed to the region. */
    public void setState(ChromosomeRegion region) {
        setState(region.chromosome());
        // The range is set after the switch so that it applies to the new chromosome's scene;
        // chromPanel's listener then clamps it into the zoom window.
        chromPanel.getView().setGlobalXRange(region.start(), region.end());
    }

    private void showChromosome(int chrom) {
        chromosome = chrom;
        final ChromosomeInfo info = organism.chromosomes()[chrom];
        chromLabel.setText(info.shortName());
        vertResizingPanel.setChromosome(chrom);
        chromPanel.setScene(horizontalElements[chrom]);
        // The horizontal chromosome fills a fixed height of 0 to 1.
        chromPanel.getView().setGlobalYRange(0, 1);
        // Both plots are rebuilt, since their scenes hold only the shown chromosome's probes,
        // segments and shading.
        updateScatterScene();
        updateSnpScene();
    }

    /** The probes and segments finished loading after the panel was built. */
    public void updateProbes(Sample sample, SamplePlotData plotData, ValuedGenome<Double> cnSegments,
                             ValuedGenome<Integer> calls, ValuedGenome<Double> snpSegments,
                             ValuedGenome<Integer> snpCalls, OrganismInfo organism) {
        // Only the plots are rebuilt here. The call elements keep the calls they were built with,
        // and the shown chromosome and range stay as they are.
        this.sample = sample;
        this.plotData = plotData;
        this.cnSegments = cnSegments;
        this.calls = calls;
        this.snpSegments = snpSegments;
        this.snpCalls = snpCalls;
        this.organism = organism;
        updateScatterScene();
        updateSnpScene();
    }

    /**
     * A sequence variant was added: the chromosomes are built again, in the same array, around the
     * new variant calls.
     */
    public void updateSeqVar(ValuedGenome<Integer> seqVarCalls) {
        this.seqVarCalls = seqVarCalls;
        // Both element arrays are refilled for every chromosome, since each element was built with
        // its chromosome's sequence-variant calls.
        final ChromosomeInfo[] chromosomes = organism.chromosomes();
        for (int c = 0; c < chromosomes.length; c++) {
            calledChromElements[c] = createCallsElement(chromosomes[c], false);
            horizontalElements[c] = createCallsElement(chromosomes[c], true);
        }
        // The range is read before the scene changes and set again afterwards, so the zoom stays
        // where it was.
        final Rectangle2D range = chromPanel.getView().globalRect();
        vertResizingPanel.setChromosome(chromosome);
        chromPanel.setScene(horizontalElements[chromosome]);
        chromPanel.getView().setGlobalXRange(range.getMinX(), range.getMaxX());
    }

    /** Copy numbers (true) or log ratios in the probes plot. */
    public void setCnScaledMode(boolean cnScaled) {
        // The plot data converts its probe values and segments itself and needs the log-ratio
        // thresholds for that; without plot data, only the scene is rebuilt.
        if (plotData != null) {
            plotData.setCnScaledMode(cnScaled, cnSegments, lrCallThresholds());
        }
        updateScatterScene();
    }

    /** Log ratios or copy numbers, whichever the plot data is set to now. */
    public void updateLrMode() {
        updateScatterScene();
    }

    public void setCalledEventSize(CalledChromosomeElement.CalledEventSize eventSize) {
        calledChromPrefs.setEventSize(eventSize);
        repaintCalls();
    }

    public void invalidateCallShading(int chrom) {
        // Only marks the chromosome; nothing is drawn until updateCallShading runs.
        invalidCallShading.set(chrom);
    }

    public void invalidateZygosityShading(int chrom) {
        invalidZygosityShading.set(chrom);
    }

    /** Draws again the chromosomes whose copy-number calls changed since they were invalidated. */
    public void updateCallShading() {
        // Walks the set bits, so each invalidated chromosome is visited once however often it was
        // marked.
        for (int c = invalidCallShading.nextSetBit(0); c >= 0; c = invalidCallShading.nextSetBit(c + 1)) {
            calledChromElements[c].repaint();
            horizontalElements[c].repaint();
        }
        // The probe plot holds only the shown chromosome, so it is redrawn only when that
        // chromosome was marked.
        if (invalidCallShading.get(chromosome)) {
            scatterPanel.hardRepaint();
        }
        invalidCallShading.clear();
    }

    /** Draws again the chromosomes whose allelic calls changed since they were invalidated. */
    public void updateZygosityShading() {
        // Works like updateCallShading, but for the allelic calls, where only the BAF plot (if
        // there is one) holds shading.
        for (int c = invalidZygosityShading.nextSetBit(0); c >= 0; c = invalidZygosityShading.nextSetBit(c + 1)) {
            calledChromElements[c].repaint();
            horizontalElements[c].repaint();
        }
        if (invalidZygosityShading.get(chromosome) && snpPanel != null) {
            snpPanel.hardRepaint();
        }
        invalidZygosityShading.clear();
    }

    /** The filter changed which calls show: the ideogram and the shading follow. */
    @Override
    public void repaint() {
        super.repaint();
        // repaint can run while the constructor is still building the panel. vertResizingPanel is
        // assigned after chromPanel and scatterPanel, so once it is set, all the panels exist.
        if (vertResizingPanel != null) {
            vertResizingPanel.structureChanged();
            chromPanel.hardRepaint();
            scatterPanel.hardRepaint();
            if (snpPanel != null) {
                snpPanel.hardRepaint();
            }
        }
    }

    /**
     * Only the shown chromosome's two elements are redrawn, along with the ideogram tool and both
     * plots.
     */
    private void repaintCalls() {
        calledChromElements[chromosome].repaint();
        horizontalElements[chromosome].repaint();
        vertResizingPanel.structureChanged();
        scatterPanel.hardRepaint();
        if (snpPanel != null) {
            snpPanel.hardRepaint();
        }
    }

    private void updateScatterScene() {
        // The shading is added first so that the bands sit behind the lines and probes added after
        // it.
        final List<ViewElement> elements = new ArrayList<>();
        addCallShading(elements, calls, CallDetails.CallType.CN, CalledChromosomeElement.CN_CALLS);
        final boolean cnScaled = plotData != null && plotData.isCnScaledMode();
        // The neutral level: two copies when plotting copy numbers, and a log ratio of zero
        // otherwise.
        final double base = cnScaled ? 2.0 : 0.0;
        elements.add(new InfiniteLineElement(0, base, 1, base, Color.BLACK, 1f));
        addCallThresholds(elements, cnScaled);
        if (plotData != null && plotData.getCnValues() != null) {
            elements.add(chromosomeScatter(plotData.getCnValues()));
        }
        // cnScaled is true only when there is plot data, so getCnScaledSegments is never reached
        // without it.
        addSegments(elements, cnScaled ? plotData.getCnScaledSegments() : cnSegments, SEGMENT_COLOR);
        scatterPanel.setScene(new SceneElement(elements));
        // Copy numbers, and the OGM VCF CN data type, show 0 to 5; log ratios show -3 to 3.
        final double[] yRange = cnScaled || "OGM VCF CN".equals(dataType) ? new double[]{0, 5} : new double[]{-3, 3};
        scatterPanel.getView().setGlobalYRange(yRange[0], yRange[1]);
    }

    private void updateSnpScene() {
        if (snpPanel == null) {
            return;
        }
        final List<ViewElement> elements = new ArrayList<>();
        addCallShading(elements, snpCalls, CallDetails.CallType.SNP, CalledChromosomeElement.SNP_CALLS);
        // The middle line sits at a BAF of 0.5. Zygosity thresholds are parsed from their stored
        // strings and drawn in THRESHOLD_COLOR, and a value that is not a number makes parseDouble
        // throw.
        elements.add(new InfiniteLineElement(0, 0.5, 1, 0.5, Color.BLACK, 0f));
        final Map<String, String> zygosityThresholds = processingTypes.getZygosityThresholds();
        if (zygosityThresholds != null) {
            for (String value : zygosityThresholds.values()) {
                final double y = Double.parseDouble(value);
                elements.add(new InfiniteLineElement(0, y, 1, y, THRESHOLD_COLOR, 0f));
            }
        }
        // The BAF probes show only when the processing settings allow it; segments and shading
        // show regardless.
        if (plotData != null && plotData.getSnpValues() != null && processingTypes.shouldShowBaf()) {
            elements.add(chromosomeScatter(plotData.getSnpValues()));
        }
        addSegments(elements, snpSegments, SNP_SEGMENT_COLOR);
        snpPanel.setScene(new SceneElement(elements));
        // A small margin beyond 0 and 1 keeps points at the ends visible.
        snpPanel.getView().setGlobalYRange(-0.02, 1.02);
    }

    private void addCallThresholds(List<ViewElement> elements, boolean cnScaled) {
        // The copy-number thresholds from the plot data replace the log-ratio ones only when
        // log-ratio thresholds exist. Either list is indexed by chromosome, and a chromosome past
        // the end of the list gets no lines.
        List<Map<String, String>> thresholds = lrCallThresholds();
        if (thresholds != null && cnScaled) {
            thresholds = plotData.getCnScaledCallThresholds();
        }
        if (thresholds == null || chromosome >= thresholds.size()) {
            return;
        }
        for (String value : thresholds.get(chromosome).values()) {
            final double y = Double.parseDouble(value);
            elements.add(new InfiniteLineElement(0, y, 1, y, THRESHOLD_COLOR, 0f));
        }
    }

    /** The log-ratio call thresholds of each chromosome; null without a DNA setting that has them. */
    private List<Map<String, String>> lrCallThresholds() {
        if (processingTypes.getDnaProcessingType() == null) {
            return null;
        }
        // A gender that is not defined is passed as null.
        return processingTypes.getDnaProcessingType().getCNCallThresholds(
                processingTypes.getFileProcessingType(), organism,
                sample.gender().isDefined() ? sample.gender().get() : null,
                sample.controlGender().isDefined() ? sample.controlGender().get() : null);
    }

    /** The genome-wide probes cut down to the shown chromosome, at their positions on it. */
    private ViewElement chromosomeScatter(SamplePlotData.GenomeValues values) {
        // Each genome-wide buffer array is indexed by chromosome. Only entry c is wrapped in a
        // one-element array, so the element sees a single chromosome spanning 0 to its maxEnd.
        final int c = chromosome;
        final ChromosomeInfo info = organism.chromosomes()[c];
        final ChromosomeScatterPlotPanel.GenomeScatterElement element = new ChromosomeScatterPlotPanel.GenomeScatterElement(
                new double[]{0, info.maxEnd},
                new IntBuffer[]{values.starts()[c]},
                new IntBuffer[]{values.midpoints()[c]},
                new IntBuffer[]{values.ends()[c]},
                new FloatBuffer[]{values.values()[c]},
                values.getParentOfOriginProbeColors() == null ? null
                        : new ParentOfOriginProbeColors[]{values.getParentOfOriginProbeColors()[c]},
                values.channelColors() == null ? null : new Color[][]{values.channelColors()[c]},
                false, true, 2.0);
        // Without per-channel colours the probes take the chromosome's colour, or PROBE_COLOR when
        // there are no chromosome colours either.
        if (values.channelColors() == null) {
            element.setChromosomeColors(new Color[]{values.chromColors() == null ? PROBE_COLOR : values.chromColors()[c]});
        }
        return element;
    }

    private void addSegments(List<ViewElement> elements, ValuedGenome<Double> segments, Color color) {
        if (segments == null) {
            return;
        }
        // Segments are looked up here by chromosome index, while call elements look theirs up by
        // name; a chromosome with no segments draws none.
        final ValuedRegionList<Double> chromSegments = segments.get(chromosome);
        if (chromSegments == null) {
            return;
        }
        for (ValuedRegion<Double> segment : chromSegments) {
            // Each segment is a flat line at its value, running from its start to its end.
            elements.add(new BoundedLineElement(segment.start(), segment.getValue(), segment.end(), segment.getValue(),
                    () -> color, 2f));
        }
    }

    private void addCallShading(List<ViewElement> elements, ValuedGenome<Integer> callGenome,
                                CallDetails.CallType callType, int calledChromCallType) {
        if (callGenome != null && callGenome.get(chromosome) != null) {
            elements.add(new CallShadeElement(callGenome.get(chromosome), callType, calledChromCallType, chromosome));
        }
    }

    /** Bands over the whole height of the plot behind the calls that pass the filters now. */
    private class CallShadeElement extends ViewElementAdapter<Void> {
        /**
         * The chromosome's calls, in the order in which their call indexes are counted.
         */
        private final ValuedRegionList<Integer> chromCalls;
        private final CallDetails.CallType callType;
        private final int calledChromCallType;
        /**
         * The chromosome index is fixed when the scene is built and is passed to the filter with
         * each call index.
         */
        private final int chrom;

        CallShadeElement(ValuedRegionList<Integer> chromCalls, CallDetails.CallType callType, int calledChromCallType, int chrom) {
            this.chromCalls = chromCalls;
            this.callType = callType;
            this.calledChromCallType = calledChromCallType;
            this.chrom = chrom;
        }

        @Override
        public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
            // The index counts every call, shown or not, so it matches the call index used by the
            // filter and the chromosome elements.
            int callIndex = 0;
            for (ValuedRegion<Integer> call : chromCalls) {
                if (isIncluded(callType, chrom, callIndex++)) {
                    final Color c = calledChromPrefs.getCallColor(calledChromCallType, call.getValue());
                    // Genome positions are turned into pixels by the transform's x scale and
                    // shift. With a scale of 0.001 and a shift of 50, a call from 10000 to 10500
                    // spans 60 to 60.5.
                    final double x1 = global2view.getScaleX() * call.start() + global2view.getTranslateX();
                    final double x2 = global2view.getScaleX() * call.end() + global2view.getTranslateX();
                    // Uses the call's own colour from the preferences, made see-through with
                    // SHADE_ALPHA.
                    g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), SHADE_ALPHA));
                    // The band is at least one pixel wide, so the call in the example above still
                    // shows, and min and abs keep it right if the scale is negative; it fills the
                    // whole visible height.
                    g.fill(new Rectangle2D.Double(Math.min(x1, x2), viewRegion.y, Math.max(1, Math.abs(x2 - x1)), viewRegion.height));
                }
            }
        }
    }
}
