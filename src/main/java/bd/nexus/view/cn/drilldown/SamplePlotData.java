/*
 * Holds a sample's CN and SNP probes as per-chromosome buffers of positions and values for
 * plotting, built once from the organism and the two probe genomes. The nested GenomeValues keeps
 * starts, ends, midpoints and values per chromosome index, and can derive a copy-number copy and a
 * windowed moving average. The outer class switches between the log-ratio and copy-number views.
 * It builds the scaled copy lazily, converts segments and thresholds, and tells "scale" listeners
 * only when the mode really flips. The last moving-average window is remembered, so a scaled copy
 * built later is averaged the same way.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginProbeColors;

import java.awt.Color;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 * The probe values of a sample laid out per chromosome for plotting: the CN probes (log ratios)
 * and the SNP probes (B-allele frequencies). In CN-scaled mode the CN values, segments and call
 * thresholds are shown as copy numbers (2 * 2^log ratio) instead of log ratios.
 */
public class SamplePlotData {

    private static final Color CN_PROBE_COLOR = new Color(0x40, 0x40, 0x40);
    private static final Color SNP_PROBE_COLOR = new Color(0x30, 0x60, 0x90);
    /**
     * chromColors alternates between these two by chromosome index.
     */
    private static final Color[] CHROM_COLORS = {new Color(0x40, 0x40, 0x40), new Color(0x80, 0x80, 0x80)};
    private static final String SCALE_PROPERTY = "scale";

    private final double[] boundaries;
    private final GenomeValues cnValues;
    private final GenomeValues snpValues;
    /**
     * Built on the first switch into CN-scaled mode and kept afterwards; it shares position
     * buffers with cnValues.
     */
    private GenomeValues cnScaledValues;
    /**
     * Last window given to updateMovingAverage, reused when the scaled copy is built after
     * averages already exist; zero until set.
     */
    private double movingAverageWindowSize;
    private ValuedGenome<Double> cnScaledSegments;
    private List<Map<String, String>> cnScaledCallThresholds;
    private boolean cnScaledMode = false;
    private final ParentOfOriginProbeColors[] parentOfOriginProbeColors;
    /**
     * Listener lists are copy-on-write, so a listener that adds listeners while being notified
     * does not break the loop in fireChange.
     */
    private final Map<String, List<ChangeListener>> changeListeners = new LinkedHashMap<>();

    /** Whether any CN probe lies in a pseudo-autosomal region of chromosome Y. */
    public final boolean hasProbesOnYPar;

    public SamplePlotData(OrganismInfo organism, ValuedGenome<ChannelVal> probes, ValuedGenome<ChannelVal> snpProbes)
            throws IOException {
        this.boundaries = organism.boundaries();
        // No probes gives null rather than an empty GenomeValues, so getCnValues and getSnpValues
        // callers must check for null.
        this.cnValues = probes == null || probes.size() == 0 ? null : new GenomeValues(organism, probes, CN_PROBE_COLOR);
        this.snpValues = snpProbes == null || snpProbes.size() == 0 ? null : new GenomeValues(organism, snpProbes, SNP_PROBE_COLOR);
        this.hasProbesOnYPar = cnValues != null && cnValues.hasProbesOnYPar(organism);
        // Without SNP probes an empty colouring sized to the chromosome count is used, so callers
        // always get one entry per chromosome.
        this.parentOfOriginProbeColors = snpValues != null ? snpValues.getParentOfOriginProbeColors()
                : ParentOfOriginProbeColors.createEmptyColoringByChrom(organism.chromosomes().length);
    }

    /** Listens to changes of a property; "scale" changes when CN-scaled mode is switched. */
    public void addChangeListener(ChangeListener listener, String property) {
        // The first listener for a property creates its list; adding the same listener twice
        // notifies it twice.
        changeListeners.computeIfAbsent(property, p -> new CopyOnWriteArrayList<>()).add(listener);
    }

    private void fireChange(String property) {
        ChangeEvent event = new ChangeEvent(this);
        // A property with no listeners falls back to an empty list, so firing it does nothing.
        for (ChangeListener listener : changeListeners.getOrDefault(property, List.of())) {
            listener.stateChanged(event);
        }
    }

    /**
     * Returns the array obtained at construction, not a fresh copy per call.
     */
    public double[] boundries() {
        return boundaries;
    }

    /** The CN probes, as copy numbers in CN-scaled mode; null when the sample has none. */
    public GenomeValues getCnValues() {
        // In scaled mode cnScaledValues is never null, because the mode is only turned on when
        // cnValues exists and the copy has been built.
        return cnScaledMode ? cnScaledValues : cnValues;
    }

    public GenomeValues getSnpValues() {
        return snpValues;
    }

    public boolean hasSnpValues() {
        return snpValues != null;
    }

    /** The parent-of-origin colouring of the SNP probes, per chromosome. */
    public ParentOfOriginProbeColors[] getParentOfOriginProbeColors() {
        return parentOfOriginProbeColors;
    }

    public boolean isCnScaledMode() {
        return cnScaledMode;
    }

    /**
     * Switches between log ratios and copy numbers. Turning CN-scaled mode on converts the CN
     * probes, the given log-ratio segments and the per-chromosome log-ratio call thresholds.
     */
    public void setCnScaledMode(boolean cnScaled, ValuedGenome<Double> lrSegments, List<Map<String, String>> lrThresholds) {
        // The scaled copy is made once and reused, so later calls do not pick up changed CN
        // values.
        if (cnScaled && cnValues != null && cnScaledValues == null) {
            cnScaledValues = cnValues.toCopyNumbers();
            // Averages are recomputed on the copy-number values with the remembered window.
            // Converting averaged log ratios would give different numbers, because the conversion
            // is not linear.
            if (cnValues.averages != null) {
                cnScaledValues.updateMovingAverage(cnValues.values.length, movingAverageWindowSize);
            }
        }
        // Segments and thresholds are reconverted on every call that asks for scaled mode, and
        // null arguments clear them; turning the mode off leaves the last scaled ones in place.
        if (cnScaled) {
            cnScaledSegments = lrSegments == null ? null : lrSegments.transform(SamplePlotData::copyNumber);
            cnScaledCallThresholds = lrThresholds == null ? null : scaleThresholds(lrThresholds);
        }
        // Scaled mode needs CN values. Example: mode off, cnScaled true, cnValues null gives
        // changed = false, so the mode stays off and nothing fires.
        boolean changed = cnScaledMode != (cnScaled && cnValues != null);
        cnScaledMode = cnScaled && cnValues != null;
        if (changed) {
            fireChange(SCALE_PROPERTY);
        }
    }

    public ValuedGenome<Double> getCnScaledSegments() {
        return cnScaledSegments;
    }

    public List<Map<String, String>> getCnScaledCallThresholds() {
        return cnScaledCallThresholds;
    }

    public boolean needsMovingAverage() {
        return cnValues != null && cnValues.averages == null;
    }

    /** Works out each CN probe's average over the probes within windowSize bases centred on it. */
    public void updateMovingAverage(ChromosomeInfo[] chromosomes, double windowSize) {
        // Stored even without CN values, so a scaled copy built later still uses this window.
        movingAverageWindowSize = windowSize;
        if (cnValues != null) {
            cnValues.updateMovingAverage(chromosomes.length, windowSize);
        }
        if (cnScaledValues != null) {
            cnScaledValues.updateMovingAverage(chromosomes.length, windowSize);
        }
    }

    /**
     * Example: log ratio 0 gives 2, 1 gives 4, -1 gives 1.
     */
    private static double copyNumber(double logRatio) {
        return 2 * Math.pow(2, logRatio);
    }

    /**
     * Keeps each chromosome's key order. Every value must parse as a double or
     * NumberFormatException is thrown; for example "-1" becomes "1.0".
     */
    private static List<Map<String, String>> scaleThresholds(List<Map<String, String>> lrThresholds) {
        List<Map<String, String>> result = new ArrayList<>(lrThresholds.size());
        for (Map<String, String> chromThresholds : lrThresholds) {
            Map<String, String> scaled = new LinkedHashMap<>();
            chromThresholds.forEach((name, value) ->
                    scaled.put(name, Double.toString(copyNumber(Double.parseDouble(value)))));
            result.add(scaled);
        }
        return result;
    }

    /**
     * Probe positions and values per chromosome (index as in the organism), sorted by position.
     */
    public static class GenomeValues {

        private final IntBuffer[] starts;
        private final IntBuffer[] midpoints;
        private final IntBuffer[] ends;
        private final FloatBuffer[] values;
        private final Color[][] channelColors;
        private final ParentOfOriginProbeColors[] parentOfOriginProbeColors;
        private FloatBuffer[] averages;
        /**
         * Total probe count over all chromosomes, fixed at construction.
         */
        private final int count;

        /** The colour of all probes when they have no per-probe channel colours. */
        public final Color singleChannelColor;

        /**
         * Rest of the plot data is built on this. A chromosome with no probe list gets zero-length
         * buffers, so every chromosome index stays valid. Absolute puts leave each buffer's limit
         * at n, which getSize relies on.
         */
        GenomeValues(OrganismInfo organism, ValuedGenome<ChannelVal> probes, Color singleChannelColor) {
            int nChroms = organism.chromosomes().length;
            this.starts = new IntBuffer[nChroms];
            this.midpoints = new IntBuffer[nChroms];
            this.ends = new IntBuffer[nChroms];
            this.values = new FloatBuffer[nChroms];
            this.singleChannelColor = singleChannelColor;
            boolean twoChannels = false;
            Color[][] colors = new Color[nChroms][];
            int total = 0;
            for (int chr = 0; chr < nChroms; chr++) {
                ValuedRegionList<ChannelVal> list = probes.get(chr);
                int n = list == null ? 0 : list.size();
                starts[chr] = IntBuffer.allocate(n);
                midpoints[chr] = IntBuffer.allocate(n);
                ends[chr] = IntBuffer.allocate(n);
                values[chr] = FloatBuffer.allocate(n);
                colors[chr] = new Color[n];
                for (int i = 0; i < n; i++) {
                    ValuedRegion<ChannelVal> probe = list.get(i);
                    // The positions are narrowed to int, so values beyond the int range wrap.
                    int start = (int) probe.start();
                    int end = (int) probe.end();
                    starts[chr].put(i, start);
                    ends[chr].put(i, end);
                    // Summing in long keeps large coordinates from overflowing. Example: start
                    // 2,000,000,000 and end 2,000,000,100 give midpoint 2,000,000,050.
                    midpoints[chr].put(i, (int) ((start + (long) end) / 2));
                    values[chr].put(i, (float) probe.getValue().getValue());
                    double[] channels = probe.getValue().getChannels();
                    // A probe with fewer than two channels keeps a null colour. The array is still
                    // kept if any other probe has two channels, so callers may meet null entries.
                    if (channels != null && channels.length >= 2) {
                        twoChannels = true;
                        colors[chr][i] = channelColor(channels[0], channels[1]);
                    }
                }
                total += n;
            }
            this.count = total;
            this.channelColors = twoChannels ? colors : null;
            // Always an empty colouring, one entry per chromosome.
            this.parentOfOriginProbeColors = ParentOfOriginProbeColors.createEmptyColoringByChrom(nChroms);
        }

        /**
         * Shares positions, colours and count with the source and swaps in only the values;
         * averages start as null.
         */
        private GenomeValues(GenomeValues source, FloatBuffer[] values) {
            this.starts = source.starts;
            this.midpoints = source.midpoints;
            this.ends = source.ends;
            this.values = values;
            this.channelColors = source.channelColors;
            this.parentOfOriginProbeColors = source.parentOfOriginProbeColors;
            this.count = source.count;
            this.singleChannelColor = source.singleChannelColor;
        }

        /** Red where the first channel is stronger, green where the second is. */
        private static Color channelColor(double first, double second) {
            // Uses magnitudes, so negative intensities count by size. Example: channels 3 and 1
            // give red 0.75 and green 0.25, and both zero give 0.5 each.
            double sum = Math.abs(first) + Math.abs(second);
            float red = sum == 0 ? 0.5f : (float) (Math.abs(first) / sum);
            return new Color(red, 1 - red, 0f);
        }

        GenomeValues toCopyNumbers() {
            FloatBuffer[] scaled = new FloatBuffer[values.length];
            for (int chr = 0; chr < values.length; chr++) {
                scaled[chr] = FloatBuffer.allocate(values[chr].limit());
                for (int i = 0; i < values[chr].limit(); i++) {
                    scaled[chr].put(i, (float) copyNumber(values[chr].get(i)));
                }
            }
            return new GenomeValues(this, scaled);
        }

        boolean hasProbesOnYPar(OrganismInfo organism) {
            // Checks only chromosomes flagged as Y and stops at the first probe that overlaps a
            // pseudo-autosomal region.
            for (int chr = 0; chr < starts.length; chr++) {
                ChromosomeInfo info = organism.getChromosome(chr);
                if (info.isY()) {
                    for (int i = 0; i < getSize(chr); i++) {
                        if (organism.getPARRegionData().isPARRegion(info.name, getStart(chr, i), getEnd(chr, i))) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Sliding window over midpoints in ascending order: lo and hi only move forward, so each
         * chromosome takes linear time. A probe's window holds midpoints in [mid - half, mid +
         * half]. Non-finite values are skipped, and a window with none gives NaN. Example:
         * midpoints 0, 100, 200 with values 1, 2, NaN and window 200 give averages 1.5, 1.5 and
         * 2.0.
         */
        void updateMovingAverage(int nChroms, double windowSize) {
            FloatBuffer[] result = new FloatBuffer[values.length];
            double half = windowSize / 2;
            for (int chr = 0; chr < values.length; chr++) {
                int n = getSize(chr);
                result[chr] = FloatBuffer.allocate(n);
                int lo = 0;
                int hi = 0;
                double sum = 0;
                int finite = 0;
                for (int i = 0; i < n; i++) {
                    int mid = getMid(chr, i);
                    while (hi < n && getMid(chr, hi) <= mid + half) {
                        float v = values[chr].get(hi++);
                        if (Float.isFinite(v)) {
                            sum += v;
                            finite++;
                        }
                    }
                    // The loop has no bounds check. It relies on half being non-negative, which
                    // keeps lo at or below i because probe i's own midpoint is never below mid -
                    // half.
                    while (getMid(chr, lo) < mid - half) {
                        float v = values[chr].get(lo++);
                        if (Float.isFinite(v)) {
                            sum -= v;
                            finite--;
                        }
                    }
                    result[chr].put(i, finite == 0 ? Float.NaN : (float) (sum / finite));
                }
            }
            // The array is replaced whole, so readers see either the old averages or the new ones.
            averages = result;
        }

        /** The number of probes in the genome. */
        public int cnt() {
            return count;
        }

        public int getSize(int chr) {
            return values[chr].limit();
        }

        public int getStart(int chr, int index) {
            return starts[chr].get(index);
        }

        public int getEnd(int chr, int index) {
            return ends[chr].get(index);
        }

        public int getMid(int chr, int index) {
            return midpoints[chr].get(index);
        }

        public float getValue(int chr, int index) {
            return values[chr].get(index);
        }

        public IntBuffer getMidpoints(int chr) {
            return midpoints[chr];
        }

        /** The number of probes whose midpoint lies in the region (both ends included). */
        public int withMidpointInside(ChromosomeRegion region) {
            int chr = region.chromosome();
            if (chr < 0 || chr >= midpoints.length) {
                return 0;
            }
            int first = firstMidpointAtOrAfter(chr, region.start());
            int n = 0;
            for (int i = first; i < getSize(chr) && getMid(chr, i) <= region.end(); i++) {
                n++;
            }
            return n;
        }

        /**
         * Lower-bound binary search that relies on ascending midpoints; it returns getSize when
         * every midpoint is below pos. The unsigned shift avoids overflow when adding lo and hi.
         */
        private int firstMidpointAtOrAfter(int chr, double pos) {
            int lo = 0;
            int hi = getSize(chr);
            while (lo < hi) {
                int m = (lo + hi) >>> 1;
                if (getMid(chr, m) < pos) {
                    lo = m + 1;
                } else {
                    hi = m;
                }
            }
            return lo;
        }

        /**
         * These accessors return the internal arrays themselves, so changes by callers affect this
         * object and any copy sharing its buffers.
         */
        public IntBuffer[] starts() {
            return starts;
        }

        public IntBuffer[] midpoints() {
            return midpoints;
        }

        public IntBuffer[] ends() {
            return ends;
        }

        public FloatBuffer[] values() {
            return values;
        }

        /** The moving averages of the values; null until the moving average is worked out. */
        public FloatBuffer[] averages() {
            return averages;
        }

        /** Per-probe colours from the two channel intensities; null for single-channel data. */
        public Color[][] channelColors() {
            return channelColors;
        }

        /** Alternating colours per chromosome. */
        public Color[] chromColors() {
            // Chromosome 0 gets the darker grey, 1 the lighter, 2 the darker again, and so on.
            Color[] colors = new Color[values.length];
            for (int chr = 0; chr < colors.length; chr++) {
                colors[chr] = CHROM_COLORS[chr % CHROM_COLORS.length];
            }
            return colors;
        }

        public ParentOfOriginProbeColors[] getParentOfOriginProbeColors() {
            return parentOfOriginProbeColors;
        }
    }
}
