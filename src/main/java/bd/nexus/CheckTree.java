/*
 * Shows a term hierarchy as a Swing tree of check boxes whose nodes fetch their children through
 * childrenOf the first time they are asked. The check state lives only in the caller's key set.
 * The renderer reads that set for every painted row, and a click toggles the clicked term's key in
 * it and then calls onChange. showNextMatch searches the whole hierarchy through childrenOf rather
 * than through the loaded nodes, recording each term's parent. It hands that map to show, which
 * walks down the loaded nodes from the root to select the match.
 */
package bd.nexus;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A tree of terms (cancer types, phenotypes) with a check box on each. The checked terms are the
 * keys in the given set, which the tree changes when a term is clicked. Children are read when
 * their parent is first opened, so large ontologies cost only what is shown.
 */
final class CheckTree<T> extends JTree {

    private final Function<T, List<T>> childrenOf;
    private final Function<T, String> keyOf;
    private final Function<T, String> labelOf;
    /**
     * Shared with the caller and changed in place. Keys come from keyOf, so two terms with the
     * same key are always checked or unchecked together.
     */
    private final Set<String> checked;

    CheckTree(T root, Function<T, List<T>> childrenOf, Function<T, String> keyOf, Function<T, String> labelOf,
              Set<String> checked, Runnable onChange) {
        this.childrenOf = childrenOf;
        this.keyOf = keyOf;
        this.labelOf = labelOf;
        this.checked = checked;
        // The root term is wrapped in a lazy Node and hidden, so its children form the top level
        // and their handles let them be opened.
        setModel(new DefaultTreeModel(new Node(root)));
        setRootVisible(false);
        setShowsRootHandles(true);
        // With a toggle count of zero, clicks never expand or collapse a row, so a click on a
        // label only toggles its check; rows open by their handles.
        setToggleClickCount(0);

        // One check box paints every row, so the renderer must reset its text, state, font and
        // colour on each call. It is not opaque, so the tree's own background shows behind it.
        JCheckBox renderer = new JCheckBox();
        renderer.setOpaque(false);
        setCellRenderer(new TreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                          boolean leaf, int row, boolean hasFocus) {
                T term = term(value);
                renderer.setText(labelOf.apply(term));
                renderer.setSelected(checked.contains(keyOf.apply(term)));
                renderer.setFont(tree.getFont());
                // The selected row is marked only by blue text, since the transparent box paints
                // no selection background.
                renderer.setForeground(selected ? Color.BLUE : tree.getForeground());
                return renderer;
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                TreePath path = getPathForLocation(e.getX(), e.getY());
                if (path != null) {
                    String key = keyOf.apply(term(path.getLastPathComponent()));
                    // remove returns false when the key was absent, so this one step both unchecks
                    // a checked key and, failing that, checks it.
                    if (!checked.remove(key)) {
                        checked.add(key);
                    }
                    // The renderer reads the set only when painting, so the tree is repainted
                    // before the caller is told of the change.
                    repaint();
                    onChange.run();
                }
            }
        });
    }

    /**
     * Selects and shows the next term (in breadth-first order after the selected one) whose label
     * holds the text, ignoring case; false when none does.
     */
    boolean showNextMatch(String text) {
        // Blank or whitespace-only text matches nothing and returns false at once.
        String wanted = text.trim().toLowerCase();
        if (wanted.isEmpty()) {
            return false;
        }
        T root = term(getModel().getRoot());
        // Without a selection, afterCurrent starts true and the first match in breadth-first order
        // is taken.
        Object current = getSelectionPath() == null ? null : term(getSelectionPath().getLastPathComponent());
        // Maps each reached term to the first parent it was reached from. It doubles as the
        // visited set, so a term listed under several parents is queued once.
        Map<T, T> parents = new HashMap<>();
        Deque<T> queue = new ArrayDeque<>(childrenOf.apply(root));
        for (T child : queue) {
            parents.put(child, root);
        }
        T first = null;
        boolean afterCurrent = current == null;
        while (!queue.isEmpty()) {
            T term = queue.poll();
            // A match before or at the selected term is kept in first, so when nothing follows the
            // selection the search wraps round to it. The selected term is tested before
            // afterCurrent turns true, so it is chosen again only when it is the sole match.
            if (labelOf.apply(term).toLowerCase().contains(wanted)) {
                if (afterCurrent) {
                    show(term, parents);
                    return true;
                }
                if (first == null) {
                    first = term;
                }
            }
            if (term.equals(current)) {
                afterCurrent = true;
            }
            for (T child : childrenOf.apply(term)) {
                // Skipping the root keeps a hierarchy that lists the root under a descendant from
                // queuing it again.
                if (!parents.containsKey(child) && !child.equals(root)) {
                    parents.put(child, term);
                    queue.add(child);
                }
            }
        }
        if (first != null) {
            show(first, parents);
            return true;
        }
        return false;
    }

    private void show(T term, Map<T, T> parents) {
        LinkedList<T> terms = new LinkedList<>();
        // The root term has no entry in parents, so the chain stops just below it; e.g. parents
        // {C→B, B→root} for C gives [B, C].
        for (T t = term; parents.containsKey(t); t = parents.get(t)) {
            terms.addFirst(t);
        }
        Node node = (Node) getModel().getRoot();
        TreePath path = new TreePath(node);
        for (T t : terms) {
            // getChildCount and getChildAt load each node's children as the walk goes down, so a
            // match deep in an unopened branch still gets its nodes.
            for (int i = 0; i < node.getChildCount(); i++) {
                Node child = (Node) node.getChildAt(i);
                if (child.getUserObject().equals(t)) {
                    node = child;
                    break;
                }
            }
            path = path.pathByAddingChild(node);
        }
        // Expanding the parent path opens every ancestor, so the matched row is showing before it
        // is selected and scrolled to.
        expandPath(path.getParentPath());
        setSelectionPath(path);
        scrollPathToVisible(path);
    }

    @SuppressWarnings("unchecked")
    private T term(Object node) {
        // Every node in the model is a Node holding a T, so the unchecked cast holds for any value
        // the tree hands back.
        return (T) ((Node) node).getUserObject();
    }

    private final class Node extends DefaultMutableTreeNode {
        /**
         * Set once and never cleared, so children are read at most once per node, and later
         * changes behind childrenOf are not picked up.
         */
        private boolean loaded;

        Node(T term) {
            super(term);
        }

        private void load() {
            if (!loaded) {
                // Set before adding because DefaultMutableTreeNode.add calls getChildCount, which
                // would otherwise re-enter load endlessly.
                loaded = true;
                @SuppressWarnings("unchecked")
                List<T> children = new ArrayList<>(childrenOf.apply((T) getUserObject()));
                for (T child : children) {
                    add(new Node(child));
                }
            }
        }

        /**
         * Each of the three child accessors loads first, so whichever one JTree calls first fills
         * the node.
         */
        @Override
        public int getChildCount() {
            load();
            return super.getChildCount();
        }

        @Override
        public TreeNode getChildAt(int index) {
            load();
            return super.getChildAt(index);
        }

        @Override
        public Enumeration<TreeNode> children() {
            load();
            return super.children();
        }
    }
}
