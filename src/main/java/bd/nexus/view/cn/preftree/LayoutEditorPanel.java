/*
 * Lets the user pick and order a subset of items. The tree on the left lists, by group, every item
 * not in the current layout, and the list on the right holds the layout itself. Double clicks and
 * the four buttons build a new layout list, and store passes it with the derived hidden items to
 * applyLayout. reload then rebuilds both views from getShownItems and getGroups. The widgets never
 * hold the layout themselves, so applyLayout must have updated what getShownItems returns before
 * reload runs.
 */
package bd.nexus.view.cn.preftree;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

/**
 * Edits a layout: the items not shown, grouped in a tree on the left, and the shown items in
 * display order on the right. Subclasses read and write the items of the preferences.
 */
abstract class LayoutEditorPanel<T> extends JPanel {

    /**
     * Invisible root whose children are one node per group name, each with a String user object
     * and the hidden items as leaves; reload replaces all of its children.
     */
    private final DefaultMutableTreeNode hiddenRoot = new DefaultMutableTreeNode();
    private final DefaultTreeModel hiddenModel = new DefaultTreeModel(hiddenRoot);
    private final JTree hiddenTree = new JTree(hiddenModel);
    private final DefaultListModel<T> shownModel = new DefaultListModel<>();
    private final JList<T> shownList = new JList<>(shownModel);
    private final JButton addButton = new JButton("Add >");
    private final JButton removeButton = new JButton("< Remove");
    private final JButton upButton = new JButton("Move Up");
    private final JButton downButton = new JButton("Move Down");

    LayoutEditorPanel(String shownTitle) {
        // Three columns, with the tree and the list sharing the spare width and the buttons
        // between them; the first row holds the titles and the second row takes all extra height.
        super(new MigLayout("fill, insets 8", "[grow,fill]8[]8[grow,fill]", "[][grow,fill]"));

        hiddenTree.setRootVisible(false);
        hiddenTree.setShowsRootHandles(true);
        hiddenTree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                          boolean leaf, int row, boolean hasFocus) {
                // Group rows carry their name as a String and the hidden root carries null, and
                // both are shown as is. Item rows show itemLabel and get itemDescription as their
                // tooltip.
                Object item = ((DefaultMutableTreeNode) value).getUserObject();
                Component c = super.getTreeCellRendererComponent(tree, item == null || item instanceof String ? item : itemLabel(castItem(item)),
                        sel, expanded, leaf, row, hasFocus);
                if (!(item instanceof String) && item != null) {
                    setToolTipText(itemDescription(castItem(item)));
                }
                return c;
            }
        });
        // JTree shows tooltips from its renderer only when it is registered with the shared
        // tooltip manager.
        ToolTipManager.sharedInstance().registerComponent(hiddenTree);

        // Several rows, even ones that are not adjacent, can be removed or moved at once.
        shownList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        shownList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                          boolean cellHasFocus) {
                T item = castItem(value);
                Component c = super.getListCellRendererComponent(list, itemLabel(item), index, isSelected, cellHasFocus);
                setToolTipText(itemDescription(item));
                return c;
            }
        });

        hiddenTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click on a hidden item, or on a group row, adds it the same way the Add
                // button does.
                if (e.getClickCount() == 2) {
                    addSelected();
                }
            }
        });
        shownList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    removeSelected();
                }
            }
        });
        addButton.addActionListener(e -> addSelected());
        removeButton.addActionListener(e -> removeSelected());
        upButton.addActionListener(e -> moveSelected(-1));
        downButton.addActionListener(e -> moveSelected(1));

        // Vertical stack of buttons; the gap separates the add and remove pair from the move pair.
        JPanel buttons = new JPanel(new MigLayout("insets 0, wrap 1", "[fill]"));
        buttons.add(addButton);
        buttons.add(removeButton);
        buttons.add(upButton, "gaptop 16");
        buttons.add(downButton);

        add(new JLabel("Available"));
        // Empty cell above the button column, so the shown title lands in the third column before
        // the row wraps.
        add(new JLabel(""));
        add(new JLabel(shownTitle), "wrap");
        add(new JScrollPane(hiddenTree), "grow");
        add(buttons, "aligny center");
        add(new JScrollPane(shownList), "grow");
    }

    /** Every item that can be shown, by group name, in group order. */
    abstract LinkedHashMap<String, List<T>> getGroups();

    /**
     * The current layout in display order; it is read again after every change, so it must reflect
     * the latest applyLayout.
     */
    abstract List<T> getShownItems();

    /** Stores the new layout, with its items shown and all others hidden, and notifies. */
    abstract void applyLayout(List<T> layout, List<T> hidden);

    abstract String itemLabel(T item);

    abstract String itemDescription(T item);

    /**
     * Read on each reload; false disables the tree, the list and all four buttons.
     */
    abstract boolean isEditable();

    @SuppressWarnings("unchecked")
    private T castItem(Object item) {
        return (T) item;
    }

    /** Rebuilds both sides from the preferences, keeping the expanded groups. */
    void reload() {
        // Expanded groups are remembered by name because the group nodes are rebuilt below, which
        // leaves the old tree paths stale. A group that vanishes because all its items are shown
        // comes back collapsed later.
        List<String> expanded = new ArrayList<>();
        for (int i = 0; i < hiddenRoot.getChildCount(); i++) {
            DefaultMutableTreeNode group = (DefaultMutableTreeNode) hiddenRoot.getChildAt(i);
            if (hiddenTree.isExpanded(new TreePath(group.getPath()))) {
                expanded.add((String) group.getUserObject());
            }
        }

        List<T> layout = getShownItems();
        // Only items missing from the layout go into the tree, and empty groups are not added, so
        // every group node has at least one leaf. An item listed in two groups appears under both.
        hiddenRoot.removeAllChildren();
        for (Map.Entry<String, List<T>> entry : getGroups().entrySet()) {
            DefaultMutableTreeNode group = new DefaultMutableTreeNode(entry.getKey());
            for (T item : entry.getValue()) {
                if (!layout.contains(item)) {
                    group.add(new DefaultMutableTreeNode(item, false));
                }
            }
            if (group.getChildCount() > 0) {
                hiddenRoot.add(group);
            }
        }
        // Reloading the model collapses the tree, so the groups are expanded again by name
        // afterwards.
        hiddenModel.reload();
        for (int i = 0; i < hiddenRoot.getChildCount(); i++) {
            DefaultMutableTreeNode group = (DefaultMutableTreeNode) hiddenRoot.getChildAt(i);
            if (expanded.contains(group.getUserObject())) {
                hiddenTree.expandPath(new TreePath(group.getPath()));
            }
        }

        // Selection is kept by item, not by row. After B moves from row 1 to row 0, B is found at
        // index 0 of the new layout and stays selected; selected items that are no longer shown
        // are dropped.
        List<T> selected = shownList.getSelectedValuesList();
        shownModel.clear();
        for (T item : layout) {
            shownModel.addElement(item);
        }
        List<Integer> indices = new ArrayList<>();
        for (T item : selected) {
            int index = layout.indexOf(item);
            if (index >= 0) {
                indices.add(index);
            }
        }
        shownList.setSelectedIndices(indices.stream().mapToInt(Integer::intValue).toArray());

        boolean editable = isEditable();
        hiddenTree.setEnabled(editable);
        shownList.setEnabled(editable);
        addButton.setEnabled(editable);
        removeButton.setEnabled(editable);
        upButton.setEnabled(editable);
        downButton.setEnabled(editable);
    }

    /**
     * Each item of every group appears once, in group order; an item in two groups is counted
     * once, so it cannot appear twice in the hidden list.
     */
    private List<T> allItems() {
        List<T> all = new ArrayList<>();
        for (List<T> group : getGroups().values()) {
            for (T item : group) {
                if (!all.contains(item)) {
                    all.add(item);
                }
            }
        }
        return all;
    }

    private void addSelected() {
        TreePath[] paths = hiddenTree.getSelectionPaths();
        if (paths == null) {
            return;
        }
        List<T> layout = new ArrayList<>(getShownItems());
        for (TreePath path : paths) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            // An item leaf is appended after the current layout; anything else is a group row, and
            // all its leaves are appended in tree order. Items already shown are skipped, so
            // selecting a group together with one of its leaves adds that leaf once.
            if (node.isLeaf() && node.getUserObject() != null && !(node.getUserObject() instanceof String)) {
                T item = castItem(node.getUserObject());
                if (!layout.contains(item)) {
                    layout.add(item);
                }
            } else {
                for (int i = 0; i < node.getChildCount(); i++) {
                    T item = castItem(((DefaultMutableTreeNode) node.getChildAt(i)).getUserObject());
                    if (!layout.contains(item)) {
                        layout.add(item);
                    }
                }
            }
        }
        store(layout);
    }

    private void removeSelected() {
        List<T> layout = new ArrayList<>(getShownItems());
        layout.removeAll(shownList.getSelectedValuesList());
        // Cleared before storing so that no selection carries over into the rebuilt list.
        shownList.clearSelection();
        store(layout);
    }

    private void moveSelected(int step) {
        // The indices come in increasing order, which the swap loops below rely on.
        int[] selected = shownList.getSelectedIndices();
        if (selected.length == 0) {
            return;
        }
        List<T> layout = new ArrayList<>(getShownItems());
        // When the block would leave the list, for example moving up with row 0 selected, nothing
        // moves at all, so the selected rows keep their spacing.
        if (step < 0 && selected[0] == 0 || step > 0 && selected[selected.length - 1] == layout.size() - 1) {
            return;
        }
        // Swapping starts from the end the rows move towards, so adjacent selected rows move as a
        // block. Example: A,B,C,D with rows 1 and 3 moving up gives B,A,C,D after swapping rows 1
        // and 0, then B,A,D,C. Rows 0 and 1 of A,B,C moving down give A,C,B and then C,A,B.
        if (step > 0) {
            for (int i = selected.length - 1; i >= 0; i--) {
                Collections.swap(layout, selected[i], selected[i] + 1);
            }
        } else {
            for (int index : selected) {
                Collections.swap(layout, index, index - 1);
            }
        }
        store(layout);
    }

    private void store(List<T> layout) {
        // Hidden is every grouped item minus the new layout. applyLayout runs before reload
        // because reload reads the layout back from the subclass.
        List<T> hidden = allItems();
        hidden.removeAll(layout);
        applyLayout(layout, hidden);
        reload();
    }
}
