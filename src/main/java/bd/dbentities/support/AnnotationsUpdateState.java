/*
 * Tracks three flags per resource path, in insertion order: whether an update exists, whether the
 * resource is new, and whether the user accepted it. Queries on unknown paths answer false.
 */
package bd.dbentities.support;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The annotation resources (by path) that the server has newer or new files for, and which of them
 * the user accepted.
 */
public class AnnotationsUpdateState {

    private Map<String, PathState> paths = new LinkedHashMap<>();

    public Iterator<String> pathIterator() {
        // Removing through this iterator also removes the path's state.
        return paths.keySet().iterator();
    }

    public boolean hasPath(String path) {
        return paths.containsKey(path);
    }

    public boolean hasUpdate(String path) {
        PathState state = paths.get(path);
        return state != null && state.hasUpdate;
    }

    public boolean isNew(String path) {
        PathState state = paths.get(path);
        return state != null && state.isNew;
    }

    public boolean isAccepted(String path) {
        PathState state = paths.get(path);
        return state != null && state.accepted;
    }

    public void setAccepted(String path) {
        // The path must be present: for an unknown path get returns null and the assignment throws
        // NullPointerException.
        paths.get(path).accepted = true;
    }

    public void removePath(String path) {
        paths.remove(path);
    }

    private static final class PathState {
        private boolean hasUpdate;
        private boolean isNew;
        private boolean accepted;
    }
}
