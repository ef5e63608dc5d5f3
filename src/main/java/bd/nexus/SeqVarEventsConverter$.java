package bd.nexus;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Tbl;
import bd.collections.tbl.Tuple;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import scala.collection.JavaConversions;

/**
 * Converts the stored review data of a sample's sequence variants (notes, classification, audit
 * log, ... per chromosome, one row per variant in the order of the variants).
 */
public final class SeqVarEventsConverter$ {

    public static final SeqVarEventsConverter$ MODULE$ = new SeqVarEventsConverter$();

    private SeqVarEventsConverter$() {
    }

    /** The rows of each chromosome as tuples, in stored order. */
    public scala.collection.Map<String, scala.collection.Iterator<Tuple>> mapToIterator(GenomeData notesAndClassifications) {
        Map<String, scala.collection.Iterator<Tuple>> byChrom = new LinkedHashMap<>();
        for (Map.Entry<String, Tbl> chrom : JavaConversions.mapAsJavaMap(notesAndClassifications.chroms()).entrySet()) {
            Tbl table = chrom.getValue();
            List<Tuple> tuples = new ArrayList<>(table.length());
            for (int row = 0; row < table.length(); row++) {
                Object[] values = new Object[table.width(row)];
                for (int column = 0; column < values.length; column++) {
                    values[column] = table.value(row, column);
                }
                tuples.add(new Tuple(values));
            }
            byChrom.put(chrom.getKey(), JavaConversions.asScalaIterator(tuples.iterator()));
        }
        return JavaConversions.mapAsScalaMap(byChrom);
    }
}
