package bd.nexus;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Tuple;

/**
 * Static forwarders of {@link SeqVarEventsConverter$}.
 */
public final class SeqVarEventsConverter {

    private SeqVarEventsConverter() {
    }

    public static scala.collection.Map<String, scala.collection.Iterator<Tuple>> mapToIterator(GenomeData notesAndClassifications) {
        return SeqVarEventsConverter$.MODULE$.mapToIterator(notesAndClassifications);
    }
}
