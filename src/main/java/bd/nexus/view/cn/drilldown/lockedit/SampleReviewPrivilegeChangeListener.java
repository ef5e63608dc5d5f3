/*
 * Callback through which the privileges state reports each change; the event gives access back to
 * that state.
 */
package bd.nexus.view.cn.drilldown.lockedit;

/**
 * Told when what the user may do on the sample under review changes: edit mode started or
 * stopped, the sample locked, probes loaded, a save started or finished.
 */
public interface SampleReviewPrivilegeChangeListener {
    void samplePrivilegeChanged(SampleReviewPrivilegeEvent event);
}
