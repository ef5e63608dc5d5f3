package bd.nexus.view.cn.drilldown;

/**
 * A track that rebuilds its content when the events or the preferences change.
 */
public interface UpdateableTrack {

    /**
     * The events shown changed (added, removed, filtered, preferences); the content is rebuilt.
     */
    void structureChanged();

    /**
     * Cached data (such as similar-case results) is dropped and fetched again when needed.
     */
    void refresh();
}
