/*
 * Holds the current display mode and zygosity toggle and derives the y-axis range and midline from
 * them.
 */
package bd.nexus.view.cn.aggview;

class AggViewRenderOptions {

    AggViewDisplayMode currentDisplayMode = AggViewDisplayMode.CALLS;
    boolean showZygosityCalls = true;

    double getPreferredLowYRange() {

        if (currentDisplayMode == AggViewDisplayMode.CALLS) {

            // For calls, hiding zygosity sets the lower bound to a fixed -2.5 instead of the
            // mode's own low value.
            return showZygosityCalls ? AggViewDisplayMode.CALLS.getLow() : -2.5;

        } else {
            return currentDisplayMode.getLow();
        }

    }

    double getPreferredMidLine() {
        return currentDisplayMode.getMid();
    }

    double getPreferredHighYRange() {
        return currentDisplayMode.getHigh();
    }
}
