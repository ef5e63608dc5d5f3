/*
 * Pairs a map of resources keyed by path with an optional release-notes URI. The map is kept as
 * passed, so later changes by the caller show through.
 */
package bd.nexus.admin.region;

import bd.nexus.admin.ResourceTreeItem;

import java.net.URI;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** The newest version of each resource an update store offers, by path, and its release notes. */
public class LatestUpdates {
    private final Map<String, ResourceTreeItem> resources;
    /**
     * Null when there are no release notes, so callers must check.
     */
    @Nullable
    private final URI releaseNotes;

    public LatestUpdates(Map<String, ResourceTreeItem> resources, @Nullable URI releaseNotes) {
        this.resources = resources;
        this.releaseNotes = releaseNotes;
    }

    public Map<String, ResourceTreeItem> getResources() {
        return resources;
    }

    @Nullable
    public URI getReleaseNotes() {
        return releaseNotes;
    }
}
