/*
 * Called by the coordinator once per preference change, after refiltering and after every
 * filter-change listener has been told.
 */
package bd.nexus.view.cn.drilldown.coordination;

/**
 * Told of a preference change after the event filters have been brought up to date with it.
 */
public interface CoordinatedPreferencesListener {
    void preferencesChanged();
}
