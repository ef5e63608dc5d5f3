/*
 * Lets one listener receive both kinds of notice from the coordinator, in the order the
 * coordinator keeps.
 */
package bd.nexus.view.cn.drilldown.coordination;

import bd.nexus.view.cn.drilldown.callmodel.CallDataListener;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import javax.swing.RowFilter;

/**
 * Told when the call data has changed and when the filter over the events has changed. Both come
 * after the filter has been worked out again for the change.
 */
public interface ModelFilterChangeListener extends CallDataListener {
    /**
     * Receives the combined filter: the event filter, joined by AND with the text search when one
     * is set.
     */
    void filterChanged(RowFilter<SampleCallModel, Integer> rowFilter);
}
