/*
 * Counts of informative probes and of those giving full maternal or paternal evidence, with a
 * one-line text form.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import lombok.Value;

@Value
class ProbesSummary {
    int informativeProbesCount;
    int momFullProbesCount;
    int dadFullProbesCount;

    String describe() {
        return informativeProbesCount + " informative probes: " + momFullProbesCount + " clearly maternal, "
                + dadFullProbesCount + " clearly paternal";
    }
}
