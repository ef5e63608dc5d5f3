/*
 * A listener acts only while modelListenersNotMuted holds; code changing the model itself mutes
 * first, then unmutes.
 */
package bd.nexus.view.cn.drilldown;

/**
 * The shared switch that keeps the similar-cases query menus from reacting to model changes they
 * make themselves.
 */
public interface PreviousSimilarQueryListenerState {

    void muteModelListeners(boolean muted);

    boolean modelListenersNotMuted();
}
