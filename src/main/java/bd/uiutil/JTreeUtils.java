/*
 * Gives a JTree check boxes whose state lives in the TreeItem user objects rather than in Swing
 * components. CheckboxRenderer draws each row from its TreeItem, and CheckboxEditor turns a mouse
 * click into a toggle. The editor then pushes the new state down to every descendant and up
 * through the ancestors with setParentState. Both use treeItemOf to tell check box nodes from
 * plain ones and showItem to copy the item and the tree's font and colour onto a reused JCheckBox.
 * setParentState is public so other code can update ancestors after changing a node's state
 * itself.
 */
package bd.uiutil;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Check box trees: nodes are DefaultMutableTreeNodes, and those whose user object is a TreeItem
 * show and edit its selection as a check box. Other nodes render as plain labels.
 */
public class JTreeUtils {

    /**
     * Holds the checked state of one node; it starts unchecked, and its label is what the renderer
     * and editor display.
     */
    public static class TreeItem {
        private final String label;
        private boolean selected;

        public TreeItem(String label) {
            this.label = label;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public static class CheckboxRenderer implements TreeCellRenderer {
        /**
         * One check box and one label renderer serve every row; each call restyles them from the
         * current node.
         */
        private final JCheckBox checkBox = new JCheckBox();
        private final DefaultTreeCellRenderer labelRenderer = new DefaultTreeCellRenderer();

        public CheckboxRenderer() {
            // A transparent check box lets the tree's background and selection show through behind
            // it.
            checkBox.setOpaque(false);
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                      boolean leaf, int row, boolean hasFocus) {
            TreeItem item = treeItemOf(value);
            if (item == null) {
                // Nodes without a TreeItem get the standard look, with icons and selection
                // highlight.
                return labelRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            }
            showItem(checkBox, item, tree);
            return checkBox;
        }
    }

    /**
     * A click on a TreeItem node toggles its check box at once. Checking or unchecking a node
     * does the same to everything below it, and updates its ancestors as setParentState does;
     * editing then stops, which tells the cell editor listeners.
     */
    public static class CheckboxEditor extends AbstractCellEditor implements TreeCellEditor {
        /**
         * Needed to find the node under the mouse in isCellEditable and to repaint after a toggle.
         */
        private final JTree tree;
        private final JCheckBox checkBox = new JCheckBox();
        /**
         * The node being edited, set by getTreeCellEditorComponent before any click can reach the
         * check box's action listener.
         */
        private DefaultMutableTreeNode node;

        public CheckboxEditor(JTree tree) {
            this.tree = tree;
            checkBox.setOpaque(false);
            checkBox.addActionListener(e -> {
                // The node's own state is stored first, because setParentState reads its siblings,
                // this node included, to decide each ancestor's state.
                boolean selected = checkBox.isSelected();
                ((TreeItem) node.getUserObject()).setSelected(selected);
                // Children are set before ancestors, though neither depends on the other's result.
                setChildrenState(node, selected);
                setParentState(node, selected);
                // Fires editingStopped, so the tree drops the editor and draws the row with the
                // renderer again.
                stopCellEditing();
                // Descendants and ancestors changed as well, so the whole tree is repainted rather
                // than just the edited row.
                this.tree.repaint();
            });
        }

        @Override
        public boolean isCellEditable(EventObject event) {
            // Only a mouse event starts editing; a keyboard edit key or a null event never does.
            if (!(event instanceof MouseEvent)) {
                return false;
            }
            MouseEvent mouseEvent = (MouseEvent) event;
            TreePath path = tree.getPathForLocation(mouseEvent.getX(), mouseEvent.getY());
            // A click on a plain node or on empty space starts no edit, which keeps the cast in
            // getTreeCellEditorComponent safe.
            return path != null && treeItemOf(path.getLastPathComponent()) != null;
        }

        @Override
        public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded,
                                                    boolean leaf, int row) {
            // JTree asks for the editor only after isCellEditable accepted the node, so value is a
            // DefaultMutableTreeNode holding a TreeItem.
            node = (DefaultMutableTreeNode) value;
            showItem(checkBox, (TreeItem) node.getUserObject(), tree);
            return checkBox;
        }

        @Override
        public Object getCellEditorValue() {
            // The edit's value is the node's own TreeItem, already updated by the action listener,
            // not a new object.
            return node.getUserObject();
        }

        /**
         * Checking a node checks all its TreeItem ancestors; unchecking one unchecks each
         * ancestor that has no checked child left.
         */
        public static void setParentState(DefaultMutableTreeNode node, boolean selected) {
            // Walks from the direct parent up to the root; the node's own state is not changed
            // here.
            for (TreeNode parent = node.getParent(); parent != null; parent = parent.getParent()) {
                TreeItem item = treeItemOf(parent);
                // A plain ancestor ends the walk, so TreeItems above it are left as they are.
                if (item == null) {
                    return;
                }
                // Example: parent P has checked child A and child B. Unchecking B leaves P
                // checked, since hasSelectedChild finds A; unchecking A as well then unchecks P.
                // Checking either child checks P and every TreeItem ancestor above it, whatever
                // their other children are.
                item.setSelected(selected || hasSelectedChild(parent));
            }
        }

        /**
         * Looks only at direct children; plain children count as unchecked.
         */
        private static boolean hasSelectedChild(TreeNode parent) {
            Enumeration<? extends TreeNode> children = parent.children();
            while (children.hasMoreElements()) {
                TreeItem child = treeItemOf(children.nextElement());
                if (child != null && child.isSelected()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Recurses through plain nodes too, so TreeItems below a plain node still follow their
         * ancestor.
         */
        private static void setChildrenState(TreeNode node, boolean selected) {
            Enumeration<? extends TreeNode> children = node.children();
            while (children.hasMoreElements()) {
                TreeNode child = children.nextElement();
                TreeItem item = treeItemOf(child);
                if (item != null) {
                    item.setSelected(selected);
                }
                setChildrenState(child, selected);
            }
        }
    }

    /**
     * Returns null for anything that is not a DefaultMutableTreeNode holding a TreeItem, null
     * included.
     */
    private static TreeItem treeItemOf(Object node) {
        if (node instanceof DefaultMutableTreeNode && ((DefaultMutableTreeNode) node).getUserObject() instanceof TreeItem) {
            return (TreeItem) ((DefaultMutableTreeNode) node).getUserObject();
        }
        return null;
    }

    /**
     * The tree's font and foreground are copied on every call because the check box is shared by
     * all rows.
     */
    private static void showItem(JCheckBox checkBox, TreeItem item, JTree tree) {
        checkBox.setText(item.toString());
        checkBox.setSelected(item.isSelected());
        checkBox.setFont(tree.getFont());
        checkBox.setForeground(tree.getForeground());
    }
}
