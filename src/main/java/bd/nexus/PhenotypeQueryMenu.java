/*
 * A query filter for phenotypes built on QueryMenuLabel. It keeps the chosen HPO ids in a set
 * shared with a CheckTree over the accessor's ontology, refreshes the label's summary whenever the
 * choices change, and turns the choices into a query string. setHpoAccessor must come first, then
 * updatePhenotypes or loadPhenotypeTree, before the menu opens or getQuery is called.
 */
package bd.nexus;

import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.Phenotype;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * The phenotype filter: HPO terms chosen in the ontology's tree. A sample matches when its
 * phenotype factor holds one of the chosen terms or one of their subtypes. As a query string:
 * "HP:0000001|HP:0000002".
 */
public class PhenotypeQueryMenu extends QueryMenuLabel {

    /**
     * Holds the chosen ids in the order they were chosen. The same set object is passed to each
     * CheckTree that is built, so the tree and this menu share it.
     */
    private final Set<String> chosenIds = new LinkedHashSet<>();
    /**
     * Must be set before updatePhenotypes, loadPhenotypeTree or getQuery is used.
     */
    private HPOAccessor hpoAccessor;
    private CheckTree<Phenotype> tree;

    public PhenotypeQueryMenu(Font font) {
        super("Phenotype", font);
        // usable once its tree is loaded
        setEnabled(false);
    }

    public void setHpoAccessor(HPOAccessor hpoAccessor) {
        this.hpoAccessor = hpoAccessor;
    }

    /** Takes the phenotypes of the accessor's release: chosen terms it does not have are dropped. */
    public void updatePhenotypes() {
        // Ids the new release lacks are dropped first, because choicesChanged and getQuery call
        // methods on whatever get returns for each chosen id.
        chosenIds.removeIf(id -> hpoAccessor.get(id) == null);
        loadPhenotypeTree();
        choicesChanged();
    }

    /** Builds the tree afresh, closed down to the top terms; the chosen terms stay chosen. */
    public void loadPhenotypeTree() {
        // The tree starts at the ontology's root, lists each term's subtypes sorted by label, and
        // shows each node as "label (id)".
        tree = new CheckTree<>(hpoAccessor.getRoot(), PhenotypeQueryMenu::subtypes, Phenotype::getId,
                p -> p.getLabel() + " (" + p.getId() + ")", chosenIds, this::choicesChanged);
        tree.setFont(getFont());
        // Enabling the label here is what lets a mouse press open the menu.
        setEnabled(true);
    }

    public String getQuery() {
        // Each chosen term adds itself and all of its subtypes, transitively; an id reached twice
        // appears once, at the place where it was first reached. For example, choosing A, whose
        // subtypes are B and C, and also choosing B gives "A|B|...|C" with B listed once. No
        // choices give an empty string.
        Set<String> ids = new LinkedHashSet<>();
        for (String id : chosenIds) {
            addWithSubtypes(hpoAccessor.get(id), ids);
        }
        return String.join("|", ids);
    }

    @Override
    protected JComponent createMenuContent() {
        JPanel panel = new JPanel(new MigLayout("wrap 1, ins 6, fill"));
        panel.setBackground(Color.WHITE);
        JTextField find = new JTextField();
        find.setToolTipText("Find a phenotype by name or id; Enter finds the next one");
        // Enter in the field moves the tree to the next match for the typed text.
        find.addActionListener(e -> tree.showNextMatch(find.getText()));
        panel.add(find, "growx");
        JScrollPane scroll = new JScrollPane(tree);
        scroll.setPreferredSize(new Dimension(420, 320));
        panel.add(scroll, "grow");
        // Clearing empties the shared set and updates the title; clearButton then closes the menu.
        panel.add(clearButton(() -> {
            chosenIds.clear();
            choicesChanged();
        }), "align right");
        return panel;
    }

    private static List<Phenotype> subtypes(Phenotype phenotype) {
        // The subtypes are copied into a new list so that the sort leaves the phenotype's own list
        // untouched; the sort ignores case.
        List<Phenotype> subtypes = new ArrayList<>(phenotype.getSubtypes());
        subtypes.sort(Comparator.comparing(Phenotype::getLabel, String.CASE_INSENSITIVE_ORDER));
        return subtypes;
    }

    private static void addWithSubtypes(Phenotype phenotype, Set<String> ids) {
        // add returns false for an id already in the set; that subtree has been added before, so
        // the recursion stops there, which also ends any cycle in the subtype links.
        if (ids.add(phenotype.getId())) {
            for (Phenotype subtype : phenotype.getSubtypes()) {
                addWithSubtypes(subtype, ids);
            }
        }
    }

    private void choicesChanged() {
        // One "label (id)" entry per chosen id, in the order of choice, which QueryMenuLabel
        // counts and lists.
        List<String> summary = new ArrayList<>();
        for (String id : chosenIds) {
            summary.add(hpoAccessor.get(id).getLabel() + " (" + id + ")");
        }
        showChoices(summary);
    }
}
