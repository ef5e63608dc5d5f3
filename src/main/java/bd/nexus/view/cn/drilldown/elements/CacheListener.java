/*
 * Single-method interface, so a lambda or method reference can implement it.
 */
package bd.nexus.view.cn.drilldown.elements;

/**
 * Told on the event thread when a background query of a cache has ended.
 */
public interface CacheListener {

    void onQueryFinished(boolean wasSuccessful);
}
