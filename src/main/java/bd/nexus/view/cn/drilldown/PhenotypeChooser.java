/*
 * Builds a picker over the ontology rooted at acc.getRoot(). On the left are a tree that expands
 * lazily and a list of search results; both feed the selection list on the right. Every term is
 * gathered once, breadth first, into a list sorted by label, and each keystroke filters that list
 * by substring. A double-click or Add copies the current picks from the tree and the results into
 * the selection model, skipping any already there. Subclasses may seed the list with setSelection
 * and receive it back through onSave, or get onCancel.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.Phenotype;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

/**
 * Picks phenotypes from the ontology, by browsing its tree or searching ids, labels and synonyms.
 * Save hands the chosen phenotypes to onSave, Cancel calls onCancel.
 */
public abstract class PhenotypeChooser extends JPanel {

    /**
     * Once trimmed, a query shorter than this clears the match list instead of filtering it, so
     * one character lists nothing.
     */
    private static final int MIN_SEARCH_LENGTH = 2;
    /**
     * Sorts case-insensitively by label, then by id, so terms with equal labels still get a fixed
     * order; the search list and every level of the tree use it.
     */
    private static final Comparator<Phenotype> BY_LABEL =
            Comparator.comparing(Phenotype::getLabel, String.CASE_INSENSITIVE_ORDER).thenComparing(Phenotype::getId);

    private final HPOAccessor acc;
    /**
     * Every term reachable from the root, built once in the constructor; searches only filter this
     * list and never walk the ontology again.
     */
    private final List<Phenotype> allPhenotypes;
    private final JTextField searchField = new JTextField();
    private final JTree tree;
    private final DefaultListModel<Phenotype> matches = new DefaultListModel<>();
    private final JList<Phenotype> matchList = new JList<>(matches);
    private final DefaultListModel<Phenotype> selection = new DefaultListModel<>();
    private final JList<Phenotype> selectionList = new JList<>(selection);

    public PhenotypeChooser(HPOAccessor acc) {
        super(new MigLayout("fill", "[grow,sg list][][grow,sg list]", "[][grow][grow][]"));
        this.acc = acc;
        this.allPhenotypes = collectAll(acc.getRoot());
        tree = new JTree(new DefaultTreeModel(new PhenotypeNode(acc.getRoot())));
        // Expanding row 0 asks the root node for its children, which makes it build its first
        // level of subtypes.
        tree.expandRow(0);

        // Any text change, including deletions, reruns the whole search.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                search();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                search();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                search();
            }
        });
        // One listener is shared by the tree and the match list, and addChosen reads both
        // selections, so a double-click on either adds whatever is picked in both.
        MouseAdapter addOnDoubleClick = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    addChosen();
                }
            }
        };
        tree.addMouseListener(addOnDoubleClick);
        matchList.addMouseListener(addOnDoubleClick);

        JButton addButton = new JButton("Add >");
        addButton.addActionListener(e -> addChosen());
        JButton removeButton = new JButton("< Remove");
        // Removes by value; the model holds no duplicates, so each picked phenotype goes exactly
        // once.
        removeButton.addActionListener(e -> selectionList.getSelectedValuesList().forEach(selection::removeElement));
        JButton saveButton = new JButton("Save");
        // Collections.list copies the model's elements into a new list, in display order.
        saveButton.addActionListener(e -> onSave(Collections.list(selection.elements())));
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> onCancel());

        add(new JLabel("Search"), "split 2");
        add(searchField, "growx, wrap");
        add(new JScrollPane(tree), "grow");
        add(addButton, "flowy, split 2, sg buttons");
        add(removeButton, "sg buttons");
        add(new JScrollPane(selectionList), "grow, spany 2, wrap");
        add(new JScrollPane(matchList), "grow, wrap");
        add(saveButton, "skip 2, split 2, right, sg actions");
        add(cancelButton, "sg actions");
    }

    public String getOntologyRelease() {
        return acc.getOntologyRelease();
    }

    /** Phenotypes the ontology does not know (null) are left out. */
    public void setSelection(List<Phenotype> phenotypes) {
        // Replaces the list rather than merging; distinct() keeps the first of equal phenotypes,
        // so input order is kept.
        selection.clear();
        phenotypes.stream().filter(Objects::nonNull).distinct().forEach(selection::addElement);
    }

    protected abstract void onSave(List<Phenotype> selection);

    protected abstract void onCancel();

    private void addChosen() {
        // The linked set keeps tree picks ahead of search picks and drops a term picked in both.
        Set<Phenotype> chosen = new LinkedHashSet<>();
        TreePath[] paths = tree.getSelectionPaths();
        if (paths != null) {
            for (TreePath path : paths) {
                // Every node in the tree is a PhenotypeNode, so this cast holds.
                chosen.add(((PhenotypeNode) path.getLastPathComponent()).phenotype());
            }
        }
        chosen.addAll(matchList.getSelectedValuesList());
        for (Phenotype phenotype : chosen) {
            // Skips terms already listed, so adding the same term twice leaves one entry.
            if (!selection.contains(phenotype)) {
                selection.addElement(phenotype);
            }
        }
        // Both selections are cleared, so the next Add works only on new picks.
        tree.clearSelection();
        matchList.clearSelection();
    }

    private void search() {
        // The query is trimmed and lower-cased once, with Locale.ROOT, so matching does not depend
        // on the user's locale.
        String text = searchField.getText().trim().toLowerCase(Locale.ROOT);
        matches.clear();
        if (text.length() >= MIN_SEARCH_LENGTH) {
            // Results keep the label order of allPhenotypes. For example, typing "ab" lists every
            // term whose id, label or any synonym contains "ab" in any case, while typing "a"
            // leaves the list empty.
            matches.addAll(allPhenotypes.stream().filter(p -> matches(p, text)).collect(Collectors.toList()));
        }
    }

    private static boolean matches(Phenotype phenotype, String text) {
        // Substring matching on each field, not prefix matching; every field is lower-cased the
        // same way as the query.
        return phenotype.getId().toLowerCase(Locale.ROOT).contains(text)
                || phenotype.getLabel().toLowerCase(Locale.ROOT).contains(text)
                || phenotype.getSynonyms().stream().anyMatch(s -> s.toLowerCase(Locale.ROOT).contains(text));
    }

    private static List<Phenotype> collectAll(Phenotype root) {
        // The set both marks visited terms and keeps discovery order, so a term reached through
        // several parents is queued and returned once.
        Set<Phenotype> all = new LinkedHashSet<>();
        Deque<Phenotype> queue = new ArrayDeque<>();
        all.add(root);
        queue.add(root);
        while (!queue.isEmpty()) {
            // Breadth first: a subtype is queued only when add() reports it as new, which also
            // stops any cycle.
            for (Phenotype subtype : queue.remove().getSubtypes()) {
                if (all.add(subtype)) {
                    queue.add(subtype);
                }
            }
        }
        List<Phenotype> sorted = new ArrayList<>(all);
        sorted.sort(BY_LABEL);
        return sorted;
    }

    /** A term in the tree; its subtypes become nodes when the tree first asks for them. */
    private static class PhenotypeNode extends DefaultMutableTreeNode {

        /**
         * Set on the first load, so children are never added twice.
         */
        private boolean loaded;

        PhenotypeNode(Phenotype phenotype) {
            super(phenotype);
        }

        Phenotype phenotype() {
            return (Phenotype) getUserObject();
        }

        @Override
        public boolean isLeaf() {
            // Answers straight from the ontology without loading, so the tree can draw an expand
            // handle before any child node exists.
            return phenotype().getSubtypes().isEmpty();
        }

        @Override
        public int getChildCount() {
            // Children are created on first demand, so only branches that get opened cost nodes.
            load();
            return super.getChildCount();
        }

        @Override
        public TreeNode getChildAt(int index) {
            load();
            return super.getChildAt(index);
        }

        /**
         * Each call makes new nodes, so a term under two parents gets a separate node in each
         * branch; siblings are sorted by label.
         */
        private void load() {
            if (!loaded) {
                loaded = true;
                phenotype().getSubtypes().stream().sorted(BY_LABEL).forEach(subtype -> add(new PhenotypeNode(subtype)));
            }
        }
    }
}
