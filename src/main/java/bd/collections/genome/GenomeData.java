/*
 * Holds a genome's tables keyed by chromosome name, built from a Scala map or as an empty one, and
 * sums their row counts.
 */
package bd.collections.genome;

import bd.collections.tbl.Tbl;
import scala.collection.immutable.Map;
import scala.collection.immutable.Map$;

/**
 * Tabular data of a genome, one table per chromosome name; a chromosome without data has no
 * entry.
 */
public class GenomeData {

    private final Map<String, Tbl> chroms;

    public GenomeData(Map<String, Tbl> chroms) {
        this.chroms = chroms;
    }

    public static GenomeData empty() {
        return new GenomeData(Map$.MODULE$.empty());
    }

    public Map<String, Tbl> chroms() {
        return chroms;
    }

    /** The number of rows over all chromosomes. */
    public int size() {
        int size = 0;
        // Only the values are iterated, so chromosome names play no part in the count; an empty
        // map gives 0.
        scala.collection.Iterator<Tbl> tables = chroms.valuesIterator();
        while (tables.hasNext()) {
            size += tables.next().length();
        }
        return size;
    }
}
