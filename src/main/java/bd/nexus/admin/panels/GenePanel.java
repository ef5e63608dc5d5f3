/*
 * Holds a panel name and an ordered gene set without repeats. Subclasses replace the genes through
 * setGenes, while callers get a read-only view or a newline-joined string.
 */
package bd.nexus.admin.panels;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A named set of gene symbols; events are reviewed against the genes of the selected panel.
 */
public class GenePanel {

    private final String name;
    /**
     * LinkedHashSet keeps genes in the order added and drops repeats, so getGenes and serialize
     * list them in that order.
     */
    private final Set<String> genes = new LinkedHashSet<>();

    public GenePanel(String name, Collection<String> genes) {
        this.name = name;
        this.genes.addAll(genes);
    }

    public String getName() {
        return name;
    }

    public Set<String> getGenes() {
        // The view wraps the live set, so it shows later setGenes changes.
        return Collections.unmodifiableSet(genes);
    }

    public boolean isEmpty() {
        return genes.isEmpty();
    }

    protected void setGenes(Collection<String> newGenes) {
        genes.clear();
        genes.addAll(newGenes);
    }

    /** The genes one per line, the form a panel is stored in with a sample. */
    public String serialize() {
        return String.join("\n", genes);
    }

    @Override
    public String toString() {
        return name;
    }
}
