/*
 * Shows the region lists of one organism and build in a JTree backed by its own TreeModel over
 * RegionsTreeNode objects. A hidden root holds two source folders, user and provided. Folders read
 * their children from the server when the tree is about to expand them. Support announces changes;
 * nodes and NewRegionsPanel call it after inserting, re-reading or editing nodes.
 */
package bd.nexus.admin.region;

import bd.domainentities.newregions.RegionList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/** The region lists of one organism and build: the user lists and the provided lists, by folder. */
public class RegionsTree extends JTree {
    static final String USER_REGIONS = "User Regions";
    static final String PROVIDED_REGIONS = "Provided Regions";

    final Model model;
    final Root root;

    public RegionsTree(String organism, String build) {
        model = new Model();
        root = new Root(model, organism, build);
        // The model's root must be set before setModel, because the tree asks the model for its
        // root straight away.
        model.root = root;
        setModel(model);
        // The root is hidden, so the two source folders appear as top-level entries with expand
        // handles.
        setRootVisible(false);
        setShowsRootHandles(true);
        addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event) {
                ((RegionsTreeNode) event.getPath().getLastPathComponent()).expand();
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) {
            }
        });
    }

    /** Reads every folder again from the server. */
    public void reload() {
        // collapse clears each source folder and re-reads it only if it had been read before.
        root.userRoot.collapse();
        root.bdiRoot.collapse();
    }

    /** The selected node, or null. */
    public RegionsTreeNode getSelectedNode() {
        TreePath selection = getSelectionPath();
        return selection == null ? null : (RegionsTreeNode) selection.getLastPathComponent();
    }

    static final class Root extends RegionsTreeNode {
        private final RegionsTreeNode userRoot;
        private final RegionsTreeNode bdiRoot;

        private Root(Model model, String organism, String build) {
            // The root's path starts as organism and build. The source folders share it, and
            // subfolders extend copies of it.
            super(model, null, organism + "/" + build, null, new ArrayList<>(Arrays.asList(organism, build)));
            // Each source folder gets its own source, which every node below it inherits.
            userRoot = addSource(USER_REGIONS, RegionList.REGION());
            bdiRoot = addSource(PROVIDED_REGIONS, RegionList.BDI_REGION());
        }

        RegionsTreeNode getUserRoot() {
            return userRoot;
        }

        RegionsTreeNode getBdiRoot() {
            return bdiRoot;
        }

        /**
         * The root is never read from the server; its two children are fixed at construction.
         */
        @Override
        public boolean isExpanded() {
            return true;
        }

        @Override
        void expand() {
        }
    }

    static final class Model implements TreeModel {
        private final Support support = new Support();
        private Root root;

        Support getSupport() {
            return support;
        }

        @Override
        public Object getRoot() {
            return root;
        }

        @Override
        public Object getChild(Object parent, int index) {
            return ((RegionsTreeNode) parent).getChildAt(index);
        }

        @Override
        public int getChildCount(Object parent) {
            return ((RegionsTreeNode) parent).getChildCount();
        }

        @Override
        public boolean isLeaf(Object node) {
            return ((RegionsTreeNode) node).isLeaf();
        }

        /**
         * Nodes cannot be edited through the tree; this only reports the path as changed.
         */
        @Override
        public void valueForPathChanged(TreePath path, Object newValue) {
            support.firePathChanged(path);
        }

        @Override
        public int getIndexOfChild(Object parent, Object child) {
            return ((RegionsTreeNode) parent).getIndex((RegionsTreeNode) child);
        }

        @Override
        public void addTreeModelListener(TreeModelListener l) {
            support.listeners.add(l);
        }

        @Override
        public void removeTreeModelListener(TreeModelListener l) {
            support.listeners.remove(l);
        }
    }

    static final class Support {
        private final List<TreeModelListener> listeners = new ArrayList<>();

        void firePathChanged(TreePath path) {
            TreePath parent = path.getParentPath();
            TreeModelEvent event;
            // For the root, which has no parent, the event names only the path. For any other
            // node, it names the parent path and the node's index, as listeners expect.
            if (parent == null) {
                event = new TreeModelEvent(this, path);
            } else {
                RegionsTreeNode node = (RegionsTreeNode) path.getLastPathComponent();
                int idx = ((RegionsTreeNode) parent.getLastPathComponent()).getIndex(node);
                event = new TreeModelEvent(this, parent, new int[] {idx}, new Object[] {node});
            }
            // Listeners are copied before firing, so a listener that adds or removes listeners
            // does not disturb the loop.
            for (TreeModelListener listener : new ArrayList<>(listeners)) {
                listener.treeNodesChanged(event);
            }
        }

        /**
         * index must be the child's position after it was inserted.
         */
        void fireChildAdded(TreePath parent, int index, Object child) {
            TreeModelEvent event = new TreeModelEvent(this, parent, new int[] {index}, new Object[] {child});
            for (TreeModelListener listener : new ArrayList<>(listeners)) {
                listener.treeNodesInserted(event);
            }
        }

        /**
         * Tells listeners that the whole subtree under path was replaced, as after a collapse
         * re-reads a folder.
         */
        void fireStructureChanged(TreePath path) {
            TreeModelEvent event = new TreeModelEvent(this, path);
            for (TreeModelListener listener : new ArrayList<>(listeners)) {
                listener.treeStructureChanged(event);
            }
        }
    }
}
