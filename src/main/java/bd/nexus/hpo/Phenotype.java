/*
 * A node of the ontology graph that keeps its subtype and supertype links in step. addSubtype,
 * callable only within the package, writes both sides, and the public getters return read-only
 * views. Identity is the id alone, so sets and maps of terms merge objects with the same id.
 */
package bd.nexus.hpo;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A term of the Human Phenotype Ontology. Terms form a graph in which a term may have several
 * supertypes.
 */
public class Phenotype {

    private final String id;
    private final String label;
    private final List<String> synonyms;
    /**
     * Linked sets keep insertion order, so subtypes iterate in the order added, and adding the
     * same term twice leaves one entry.
     */
    private final Set<Phenotype> subtypes = new LinkedHashSet<>();
    private final Set<Phenotype> supertypes = new LinkedHashSet<>();

    Phenotype(String id, String label, List<String> synonyms) {
        this.id = id;
        this.label = label;
        this.synonyms = synonyms;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public List<String> getSynonyms() {
        return Collections.unmodifiableList(synonyms);
    }

    public Set<Phenotype> getSubtypes() {
        return Collections.unmodifiableSet(subtypes);
    }

    public Set<Phenotype> getSupertypes() {
        return Collections.unmodifiableSet(supertypes);
    }

    void addSubtype(Phenotype subtype) {
        subtypes.add(subtype);
        subtype.supertypes.add(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Phenotype && ((Phenotype) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id + " " + label;
    }
}
