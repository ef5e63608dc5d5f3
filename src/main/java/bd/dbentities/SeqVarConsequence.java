/*
 * An immutable pair of a consequence term and its default filter state. The package-private
 * constructor keeps creation inside this package, and toString gives the bare term.
 */
package bd.dbentities;

/**
 * A transcript consequence of sequence variants (a Sequence Ontology term) and whether event
 * filters show it by default.
 */
public final class SeqVarConsequence {

    private final String name;
    private final boolean filterDefault;

    SeqVarConsequence(String name, boolean filterDefault) {
        this.name = name;
        this.filterDefault = filterDefault;
    }

    public String name() {
        return name;
    }

    public boolean filterDefault() {
        return filterDefault;
    }

    @Override
    public String toString() {
        return name;
    }
}
