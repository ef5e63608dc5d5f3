/*
 * Keeps the chosen OncoTree and WHO codes in two sets that outlive the trees. loadCancerTrees
 * fetches both trees from CancerOntologies and wraps each in a CheckTree that shares the matching
 * set and calls choicesChanged. Queries expand each chosen code to its subtree's codes before
 * joining them. The trees are null until loadCancerTrees runs, so the query getters and
 * createMenuContent need it first.
 */
package bd.nexus;

import bd.nexus.canceront.CancerOntologies;
import bd.nexus.canceront.TumorType;
import bd.nexus.canceront.TumorTypeCore;
import bd.nexus.canceront.TumorTypeTree;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import net.miginfocom.swing.MigLayout;

/**
 * The cancer type filter: types chosen in the OncoTree and WHO trees. A sample matches when its
 * OncoTree or WHO cancer type factor holds one of the chosen types or one below it. As a query
 * string: the codes, "code1|code2".
 */
public class CancerTypeQueryMenu extends QueryMenuLabel {

    /**
     * Only the codes picked, without expansion; each CheckTree gets the matching set as its
     * selection.
     */
    private final Set<String> oncoTreeCodes = new LinkedHashSet<>();
    private final Set<String> whoCodes = new LinkedHashSet<>();
    private TumorTypeTree<TumorType> oncoTree;
    private TumorTypeTree<TumorTypeCore> whoTree;
    private CheckTree<TumorType> oncoCheckTree;
    private CheckTree<TumorTypeCore> whoCheckTree;

    public CancerTypeQueryMenu(Font font) {
        super("Cancer Type", font);
        // usable once its tree is loaded
        setEnabled(false);
    }

    /** Reads both trees and builds them afresh, closed; the chosen types stay chosen. */
    public void loadCancerTrees() {
        oncoTree = CancerOntologies.getOncoTree();
        whoTree = CancerOntologies.getWHOTree();
        // Each CheckTree reads a node's children from its tree, using the code as key and toString
        // as label. TumorTypeCore's methods serve both trees.
        oncoCheckTree = new CheckTree<>(oncoTree.getRoot(), oncoTree::getChildren, TumorTypeCore::getCode,
                TumorTypeCore::toString, oncoTreeCodes, this::choicesChanged);
        whoCheckTree = new CheckTree<>(whoTree.getRoot(), whoTree::getChildren, TumorTypeCore::getCode,
                TumorTypeCore::toString, whoCodes, this::choicesChanged);
        oncoCheckTree.setFont(getFont());
        whoCheckTree.setFont(getFont());
        // Enabled only here, once both trees and check trees exist.
        setEnabled(true);
    }

    /** The chosen OncoTree codes with the codes below them. */
    public List<String> getOncoTreeListForQuery() {
        return withSubTrees(oncoTree, oncoTreeCodes);
    }

    /** The chosen WHO codes with the codes below them. */
    public List<String> getWhoListForQuery() {
        return withSubTrees(whoTree, whoCodes);
    }

    public String getQuery() {
        return getQuery(getOncoTreeListForQuery(), getWhoListForQuery());
    }

    /** For example [HGSOC, LGSOC] and [8461/3] give "HGSOC|LGSOC|8461/3". */
    public static String getQuery(List<String> oncoTreeTypes, List<String> whoTypes) {
        // A code in both lists appears once, at its first place; two empty lists give the empty
        // string.
        return Stream.concat(oncoTreeTypes.stream(), whoTypes.stream()).distinct().collect(Collectors.joining("|"));
    }

    @Override
    protected JComponent createMenuContent() {
        JPanel panel = new JPanel(new MigLayout("wrap 1, ins 6, fill"));
        panel.setBackground(Color.WHITE);
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(oncoTree.getName(), new JScrollPane(oncoCheckTree));
        tabs.addTab(whoTree.getName(), new JScrollPane(whoCheckTree));
        tabs.setPreferredSize(new Dimension(420, 320));
        panel.add(tabs, "grow");
        // Empties both sets and refreshes the summary; the check trees hold these same sets.
        panel.add(clearButton(() -> {
            oncoTreeCodes.clear();
            whoCodes.clear();
            choicesChanged();
        }), "align right");
        return panel;
    }

    /**
     * Union of each chosen code's subtree codes in first-seen order. A code reached from two
     * chosen parents appears once, and an empty choice gives an empty list.
     */
    private static List<String> withSubTrees(TumorTypeTree<?> tree, Set<String> codes) {
        Set<String> result = new LinkedHashSet<>();
        for (String code : codes) {
            result.addAll(tree.getSubTreeCodes(code));
        }
        return new ArrayList<>(result);
    }

    private void choicesChanged() {
        List<String> summary = new ArrayList<>();
        for (String code : oncoTreeCodes) {
            // Each line is the tree's name followed by the text of whatever the tree's get returns
            // for the code.
            summary.add(oncoTree.getName() + " " + oncoTree.get(code));
        }
        for (String code : whoCodes) {
            summary.add(whoTree.getName() + " " + whoTree.get(code));
        }
        // Only the shown summary is updated; this class has no listeners to notify.
        showChoices(summary);
    }
}
