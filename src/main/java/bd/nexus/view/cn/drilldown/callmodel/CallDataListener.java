/*
 * Callback interface that receives a CallDataChangeEvent for each change.
 */
package bd.nexus.view.cn.drilldown.callmodel;

/**
 * Told after the call data of the sample under review has changed.
 */
public interface CallDataListener {
    void callDataChanged(CallDataChangeEvent event);
}
