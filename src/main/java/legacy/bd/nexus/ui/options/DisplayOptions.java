/*
 * Holds display defaults in one replaceable shared instance. The drill-down colours are copied
 * from the installed behaviour's defaults when the options are built. The moving-average settings
 * are fixed values with getters only. The constructor and getInstance set the static instance
 * under the same class lock, so the options most recently constructed are the ones getInstance
 * returns.
 */
package legacy.bd.nexus.ui.options;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.ui.DoubleModel;

/**
 * Display defaults of the sample views: the drill-down track colours (from the installed
 * ProgramSpecificBehaviors), the moving average, and the height of the B-allele frequency plot as
 * a percentage of the plots. Creating one makes it the instance that getInstance returns.
 */
public class DisplayOptions {

    private static DisplayOptions instance;

    private final DoubleModel ballPlotPercentModel = new DoubleModel(30, 0, 100);
    private final Map<String, Color> drillDownColors = new HashMap<>();
    private final double movingAverageWindowSize = 25;
    private final int movingAverageLineWidth = 2;

    public DisplayOptions() {
        // The entries are copied once, so later changes to the behaviour's defaults are not seen
        // by this instance.
        drillDownColors.putAll(ProgramSpecificBehaviors.getBehavior().getDefaultDrillDownColors());
        // The class lock is the one the static synchronized getInstance holds, so the two never
        // interleave their reads and writes of instance.
        synchronized (DisplayOptions.class) {
            instance = this;
        }
    }

    public static synchronized DisplayOptions getInstance() {
        if (instance == null) {
            // Creating the instance lazily also installs it through the constructor's own
            // assignment.
            instance = new DisplayOptions();
        }
        return instance;
    }

    public DoubleModel getBallPlotPercentModel() {
        return ballPlotPercentModel;
    }

    /**
     * The colour of a drill-down plot element by its option name, such as "Probe_color"; null for
     * a name that has none.
     */
    public Color getDrillDownColor(String name) {
        return drillDownColors.get(name);
    }

    /** In probes. */
    public double getMovingAverageWindowSize() {
        return movingAverageWindowSize;
    }

    public int getMovingAverageLineWidth() {
        return movingAverageLineWidth;
    }
}
