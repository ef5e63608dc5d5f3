/*
 * A holder that cannot be instantiated, kept for the probes plot's saved state type.
 */
package bd.nexus.view.cn.drilldown;

/**
 * The probes plot of the Tracks view; what it keeps between sessions is its ProbesPlotState.
 */
public final class ProbesScatterPanel {

    private ProbesScatterPanel() {
    }

    /**
     * The y range of the probes plot and whether it shows log ratios (true) or copy numbers.
     */
    public static class ProbesPlotState {
        /**
         * Every field is final, so a new mode or range needs a new state object.
         */
        public final boolean lrMode;
        public final double plotMin;
        public final double plotMax;

        public ProbesPlotState(boolean lrMode, double plotMin, double plotMax) {
            this.lrMode = lrMode;
            this.plotMin = plotMin;
            this.plotMax = plotMax;
        }
    }
}
