/*
 * Provides the tree's nodes. Folders load their children lazily from the server's stored region
 * lists; list nodes hold a RegionList and its attributes. Children are kept sorted by label,
 * ignoring case, and a folder reads its children once until collapse clears and re-reads them.
 * addFolder and addRegionList notify the model after inserting; the private insert does not, and
 * is used while a folder is being read or built.
 */
package bd.nexus.admin.region;

import bd.domainentities.regions.RegionList;
import bd.domainentities.regions.RegionList$;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A folder or a region list in a RegionsTree. A folder reads its children from the server when it
 * is first expanded; a list node holds the list and its attributes.
 */
public class RegionsTreeNode implements TreeNode {
    private final RegionsTree.Model model;
    private final RegionsTreeNode parent;
    private final String label;
    private final String regionSource;
    private final List<String> path;
    private final boolean folder;
    private final List<RegionsTreeNode> children = new ArrayList<>();
    private boolean expanded;
    private RegionList regionList;
    private Map<String, String> attributes;

    /**
     * Folder constructor: path holds the organism, the build and the folder names below the
     * source.
     */
    RegionsTreeNode(RegionsTree.Model model, RegionsTreeNode parent, String label, String regionSource, List<String> path) {
        this.model = model;
        this.parent = parent;
        this.label = label;
        this.regionSource = regionSource;
        this.path = path;
        this.folder = true;
    }

    /**
     * List constructor: the list shares its parent folder's source and path, so getPath of a list
     * names its folder.
     */
    private RegionsTreeNode(RegionsTreeNode parent, RegionList regionList, Map<String, String> attributes) {
        this.model = parent.model;
        this.parent = parent;
        this.label = regionList.name();
        this.regionSource = parent.regionSource;
        this.path = parent.path;
        this.folder = false;
        this.regionList = regionList;
        this.attributes = attributes;
    }

    public String getLabel() {
        return label;
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public String getRegionSource() {
        return regionSource;
    }

    /** The organism, the build and the folders of this folder, or of the folder holding this list. */
    public List<String> getPath() {
        return path;
    }

    public RegionList getRegionList() {
        return regionList;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setRegionList(RegionList regionList, Map<String, String> attributes) {
        this.regionList = regionList;
        // Replaces the list and its attributes; the label stays the same.
        this.attributes = attributes;
    }

    /** Reads the folders and lists of this folder from the server, once. */
    void expand() {
        if (expanded) {
            return;
        }
        expanded = true;
        // Stored full names have the form source/organism/build/folders/name, and only names under
        // this folder's prefix belong here. For example, with prefix S/org/b/, the name
        // S/org/b/panels/x gives folder panels and S/org/b/y gives list y.
        String prefix = regionSource + "/" + String.join("/", path) + "/";
        for (bd.domainentities.newregions.RegionList stored
                : bd.domainentities.newregions.RegionList.listRegionLists(path.get(0), path.get(1))) {
            if (!stored.fullName().startsWith(prefix)) {
                continue;
            }
            String[] rest = stored.fullName().substring(prefix.length()).split("/");
            // One remaining segment is a list in this folder. More segments mean a subfolder,
            // which childNamed ensures is created only once, however many lists lie beneath it.
            if (rest.length == 1) {
                if (childNamed(rest[0]) == null) {
                    RegionList list = RegionList$.MODULE$.apply(regionSource, path.toArray(new String[0]), rest[0]);
                    // Each list's attributes are read from the server while the folder is being
                    // expanded.
                    insert(new RegionsTreeNode(this, list, list.retrieveAttributes()));
                }
            } else if (childNamed(rest[0]) == null) {
                insert(folderNode(rest[0]));
            }
        }
    }

    /** Forgets the children, and reads them again at once when they had been read. */
    void collapse() {
        // Only a folder that had been read is read again. Nested folders are rebuilt unread and
        // load again when they are next expanded.
        boolean reread = expanded;
        children.clear();
        expanded = false;
        if (reread) {
            expand();
        }
        // The structure event fires after the re-read, so the tree redraws with the new children.
        model.getSupport().fireStructureChanged(new TreePath(getPathToRoot()));
    }

    public void addFolder(String name) {
        fireInserted(insert(folderNode(name)));
    }

    public void addRegionList(RegionList regionList, Map<String, String> attributes) {
        fireInserted(insert(new RegionsTreeNode(this, regionList, attributes)));
    }

    private RegionsTreeNode folderNode(String name) {
        List<String> childPath = new ArrayList<>(path);
        childPath.add(name);
        return new RegionsTreeNode(model, this, name, regionSource, childPath);
    }

    private RegionsTreeNode childNamed(String name) {
        for (RegionsTreeNode child : children) {
            if (child.label.equals(name)) {
                return child;
            }
        }
        return null;
    }

    private RegionsTreeNode insert(RegionsTreeNode child) {
        int idx = 0;
        // Finds the first child whose label is not below the new one, ignoring case. For example,
        // inserting "beta" into [alpha, Gamma] stops at 1, giving [alpha, beta, Gamma].
        while (idx < children.size() && children.get(idx).label.compareToIgnoreCase(child.label) < 0) {
            idx++;
        }
        children.add(idx, child);
        return child;
    }

    private void fireInserted(RegionsTreeNode child) {
        // The index is looked up after insertion, which is the position listeners need.
        model.getSupport().fireChildAdded(new TreePath(getPathToRoot()), children.indexOf(child), child);
    }

    public TreeNode[] getPathToRoot() {
        List<TreeNode> nodes = new ArrayList<>();
        // Collects nodes from this one up to the root, then reverses them, giving the root-first
        // order TreePath expects.
        for (RegionsTreeNode node = this; node != null; node = node.parent) {
            nodes.add(node);
        }
        Collections.reverse(nodes);
        return nodes.toArray(new TreeNode[0]);
    }

    @Override
    public RegionsTreeNode getChildAt(int childIndex) {
        return children.get(childIndex);
    }

    @Override
    public int getChildCount() {
        return children.size();
    }

    @Override
    public RegionsTreeNode getParent() {
        return parent;
    }

    @Override
    public int getIndex(TreeNode node) {
        return children.indexOf(node);
    }

    @Override
    public boolean getAllowsChildren() {
        return folder;
    }

    @Override
    public boolean isLeaf() {
        return !folder;
    }

    @Override
    public Enumeration<RegionsTreeNode> children() {
        // Enumerates a copy, so later changes to the children do not affect an enumeration already
        // in use.
        return Collections.enumeration(new ArrayList<>(children));
    }

    @Override
    public String toString() {
        return label;
    }

    /** A folder of the lists of another source at the same organism and build. */
    RegionsTreeNode addSource(String sourceLabel, String source) {
        // The source folder shares this node's path list itself; folderNode copies it before
        // appending a name.
        return insert(new RegionsTreeNode(model, this, sourceLabel, source, path));
    }
}
