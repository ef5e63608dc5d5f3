/*
 * Holds an immutable snapshot of a plot track's settings on top of the open, visible and height
 * values in TrackState. Changes go through copy methods that build a new instance. setLrCnMode
 * swaps the mode and the y range, and withOpenAndHeight keeps every plot field while replacing the
 * open flag and the height. Holders of an old instance never see later changes, and callers must
 * store the returned copy.
 */
package bd.nexus.view.track;

import java.awt.Color;

/**
 * The state of a probe plot track (Probes or BAF): its y range, log-ratio or copy-number mode, and
 * how probes, segments and the moving average are drawn.
 */
public class PlotTrackState extends TrackState {
    public final double plotMin;
    public final double plotMax;
    public final boolean lrMode;
    public final boolean probesVisible;
    public final Color probeColor;
    public final boolean segmentsVisible;
    public final Color segmentColor;
    public final boolean movingAverageLineVisible;
    public final Color movingAverageLineColor;
    public final double movingAverageWindowSize;
    public final int movingAverageLineWidth;

    public PlotTrackState(boolean open, boolean visible, double height, double plotMin, double plotMax, boolean lrMode,
                          boolean probesVisible, Color probeColor, boolean segmentsVisible, Color segmentColor,
                          boolean movingAverageLineVisible, Color movingAverageLineColor,
                          double movingAverageWindowSize, int movingAverageLineWidth) {
        super(open, visible, height);
        this.plotMin = plotMin;
        this.plotMax = plotMax;
        this.lrMode = lrMode;
        this.probesVisible = probesVisible;
        this.probeColor = probeColor;
        this.segmentsVisible = segmentsVisible;
        this.segmentColor = segmentColor;
        this.movingAverageLineVisible = movingAverageLineVisible;
        this.movingAverageLineColor = movingAverageLineColor;
        this.movingAverageWindowSize = movingAverageWindowSize;
        this.movingAverageLineWidth = movingAverageLineWidth;
    }

    /**
     * A copy in the given mode and y range; everything else is kept.
     */
    public PlotTrackState setLrCnMode(boolean lrMode, double plotMin, double plotMax) {
        // Only the three given values change; all the other fields come from this instance, so the
        // copy keeps its colours, visibility flags and moving-average settings.
        return new PlotTrackState(open, visible, height, plotMin, plotMax, lrMode, probesVisible, probeColor,
                segmentsVisible, segmentColor, movingAverageLineVisible, movingAverageLineColor,
                movingAverageWindowSize, movingAverageLineWidth);
    }

    /**
     * Overridden so that opening, closing or resizing a plot track yields a PlotTrackState again;
     * the base version builds a plain TrackState and would drop every plot field.
     */
    @Override
    TrackState withOpenAndHeight(boolean open, double height) {
        return new PlotTrackState(open, visible, height, plotMin, plotMax, lrMode, probesVisible, probeColor,
                segmentsVisible, segmentColor, movingAverageLineVisible, movingAverageLineColor,
                movingAverageWindowSize, movingAverageLineWidth);
    }
}
