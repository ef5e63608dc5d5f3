/*
 * Holds one entry of the resource tree: its label (kept by the base tree item and read back
 * through toString), its path, an optional version and a flag for whether it is a new download.
 * Items sort by path alone.
 */
package bd.nexus.admin;

import bd.uiutil.JTreeUtils;

/**
 * A resource offered by the update check: a region list (path "BDI/organism/build/folders/name"
 * with the offered version) or an annotation path.
 */
public class ResourceTreeItem extends JTreeUtils.TreeItem implements Comparable<ResourceTreeItem> {
    private final String path;
    private final String version;
    private boolean newDownload;

    public ResourceTreeItem(String label, String path) {
        super(label);
        this.path = path;
        this.version = null;
    }

    public ResourceTreeItem(String label, String path, String version) {
        super(label);
        this.path = path;
        this.version = version;
    }

    public String getLabel() {
        return toString();
    }

    public String getPath() {
        return path;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The version decides the kind of item: the two-argument constructor leaves it null, so only
     * items built with a version count as regions.
     */
    public boolean isRegion() {
        return version != null;
    }

    public boolean isNewDownload() {
        return newDownload;
    }

    public void setNewDownload(boolean newDownload) {
        this.newDownload = newDownload;
    }

    @Override
    public int compareTo(ResourceTreeItem other) {
        return path.compareTo(other.path);
    }
}
