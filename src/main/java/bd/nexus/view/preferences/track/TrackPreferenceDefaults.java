/*
 * Builds the default track preferences and their starting view states. Both builders create one
 * TrackPreferenceValue per listed data type and set the fields directly, so no change is marked on
 * the tree. The probe and BAF tracks get plot states with a fixed range. Their colours, moving
 * average window size and line width are read from DisplayOptions when the state is built.
 */
package bd.nexus.view.preferences.track;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.track.PlotTrackState;
import bd.nexus.view.track.TrackState;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.nexus.ui.options.DisplayOptions;

/**
 * The builtin tracks of the review and the state every track starts with. Builtin tracks are
 * stored under their data type, the names the review gives their track views.
 */
public class TrackPreferenceDefaults {

    /**
     * The order of this array is the order of the returned list.
     */
    private static final String[] BUILTIN_TRACKS = {"Sequence", "BAM Depth", "BAM Reads", "Gene", "CNEvent", "SeqVar",
            "SV Events", "Probes", "Zygosity", "BAF", "DGV"};

    private static final String[] OGM_BUILTIN_TRACKS = {"OGM Coverage", "OGM Molecules"};

    /** A height of -1 lets the track view take its own height. */
    private static final double DEFAULT_HEIGHT = -1;

    /**
     * The probe plot runs from -3.0 to 3.0; the BAF plot's range, 0.0 to 1.0, is given inline in
     * defaultTrackState.
     */
    private static final double PROBES_PLOT_MIN = -3.0;
    private static final double PROBES_PLOT_MAX = 3.0;

    private TrackPreferenceDefaults() {
    }

    /**
     * Every builtin track, shown, in the order of the default layout.
     */
    public static List<TrackPreferenceValue> getBuiltins(PrefTree prefTree) {
        List<TrackPreferenceValue> result = new ArrayList<>();
        for (String dataType : BUILTIN_TRACKS) {
            TrackPreferenceValue pref = new TrackPreferenceValue(prefTree, dataType);
            // Set on the field rather than through setIsShowing, which would mark the tree's
            // tracks category changed.
            pref.showing = true;
            setDefaultTrackState(pref);
            result.add(pref);
        }
        return result;
    }

    /**
     * The tracks of the optical genome mapping data, not shown until chosen.
     */
    public static List<TrackPreferenceValue> getOgmBuiltins(PrefTree prefTree) {
        List<TrackPreferenceValue> result = new ArrayList<>();
        for (String dataType : OGM_BUILTIN_TRACKS) {
            TrackPreferenceValue pref = new TrackPreferenceValue(prefTree, dataType);
            // showing keeps its default of false, so these tracks start hidden.
            setDefaultTrackState(pref);
            result.add(pref);
        }
        return result;
    }

    /**
     * Gives the track its starting state without marking the tracks changed: open at its own
     * height, and for the probe and B-allele plots the default range and display options' colours.
     */
    public static void setDefaultTrackState(TrackPreferenceValue pref) {
        pref.trackState = defaultTrackState(pref.getDataType());
    }

    private static TrackState defaultTrackState(String dataType) {
        // Data types match by exact string; every other type, the OGM tracks included, gets a
        // plain TrackState.
        if (dataType.equals("Probes")) {
            return defaultPlotTrackState(PROBES_PLOT_MIN, PROBES_PLOT_MAX);
        } else if (dataType.equals("BAF")) {
            return defaultPlotTrackState(0.0, 1.0);
        }
        return new TrackState(true, true, DEFAULT_HEIGHT);
    }

    private static PlotTrackState defaultPlotTrackState(double plotMin, double plotMax) {
        // Read on every call, so each new state takes the options current at that moment.
        DisplayOptions options = DisplayOptions.getInstance();
        return new PlotTrackState(true, true, DEFAULT_HEIGHT, plotMin, plotMax, true,
                true, options.getDrillDownColor("Probe_color"),
                true, options.getDrillDownColor("Segment_color"),
                true, options.getDrillDownColor("Moving_average_line"),
                options.getMovingAverageWindowSize(), options.getMovingAverageLineWidth());
    }
}
