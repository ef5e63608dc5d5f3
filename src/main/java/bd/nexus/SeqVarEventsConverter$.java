/*
 * Singleton that converts sequence-variant review data in both directions. mapToIterator turns
 * stored per-chromosome tables into iterators of row tuples. convert builds one row per
 * CallDetails, with empty strings for missing values. It groups the rows by chromosome name into a
 * GenomeData. Rows keep the order of the input within each chromosome.
 */
package bd.nexus;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Tbl;
import bd.collections.tbl.Tuple;
import bd.domainentities.core.Note;
import bd.domainentities.core.SeqVarData;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.NoteElement;
import bd.nexus.view.cn.drilldown.Notes;
import bd.nexus.view.cn.drilldown.PersistenceManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.model.OrganismInfo;

import scala.Tuple2;
import scala.collection.JavaConversions;

/**
 * Converts the stored review data of a sample's sequence variants (notes, classification, audit
 * log, ... per chromosome, one row per variant in the order of the variants).
 */
public final class SeqVarEventsConverter$ {

    /**
     * The single instance; the constructor is private.
     */
    public static final SeqVarEventsConverter$ MODULE$ = new SeqVarEventsConverter$();

    /**
     * The ACMG and preclassification columns use these fixed indexes, while the other columns take
     * theirs from SeqVarData.
     */
    private static final int ACMG_IND = 5;
    private static final int PRECLASSIFICATION_IND = 6;

    private SeqVarEventsConverter$() {
    }

    /** The rows of each chromosome as tuples, in stored order. */
    public scala.collection.Map<String, scala.collection.Iterator<Tuple>> mapToIterator(GenomeData notesAndClassifications) {
        // A LinkedHashMap keeps chromosomes in the order the stored map yields them.
        Map<String, scala.collection.Iterator<Tuple>> byChrom = new LinkedHashMap<>();
        for (Map.Entry<String, Tbl> chrom : JavaConversions.mapAsJavaMap(notesAndClassifications.chroms()).entrySet()) {
            Tbl table = chrom.getValue();
            List<Tuple> tuples = new ArrayList<>(table.length());
            for (int row = 0; row < table.length(); row++) {
                // Width is read per row, so rows of different widths give tuples of matching
                // length.
                Object[] values = new Object[table.width(row)];
                for (int column = 0; column < values.length; column++) {
                    values[column] = table.value(row, column);
                }
                tuples.add(new Tuple(values));
            }
            // Each chromosome's iterator can be walked only once.
            byChrom.put(chrom.getKey(), JavaConversions.asScalaIterator(tuples.iterator()));
        }
        return JavaConversions.mapAsScalaMap(byChrom);
    }

    /**
     * The review data of the variants in the stored form: per chromosome one row per variant, in
     * the order given (the order of the variants in the events file).
     */
    public GenomeData convert(scala.collection.Iterable<CallDetails> seqVarEvents, OrganismInfo organism) {
        Map<String, List<Object[]>> rowsByChrom = new LinkedHashMap<>();
        for (CallDetails details : JavaConversions.asJavaIterable(seqVarEvents)) {
            // Sized so the relevant-genes column is the last one. Any index not filled below stays
            // null.
            Object[] row = new Object[SeqVarData.RELEVANT_GENES_IND() + 1];
            // Empty notes are stored as "", not as a serialized empty list.
            row[SeqVarData.NOTES_IND()] = serialize(details.getNotes(), NoteElement.HTML_VERSION);
            row[SeqVarData.CLASSIFICATION_COL_IND()] = orEmpty(details.getClassification());
            row[SeqVarData.AUDIT_COL_IND()] = serialize(details.getAudit(), Note.PLAINTEXT_VERSION());
            row[SeqVarData.VARIANT_INTERPRETATION_IND()] = serialize(details.getVariantInterpretation(), NoteElement.HTML_VERSION);
            row[SeqVarData.SELECTED_TRANSCRIPT_IND()] = orEmpty(details.selectedTranscriptDet);
            // A missing ACMG interpretation is stored as "".
            row[ACMG_IND] = details.acmgInterpretation == null ? "" : details.acmgInterpretation.serialize();
            row[PRECLASSIFICATION_IND] = orEmpty(details.preclassification);
            row[SeqVarData.MARKED_EVENTS_IND()] = details.eventMarked;
            row[SeqVarData.RELEVANT_GENES_IND()] = orEmpty(details.relevantGenes);
            // Rows go under the chromosome's name. A chromosome's list is created when its first
            // variant appears, and later variants are appended in input order.
            rowsByChrom.computeIfAbsent(organism.getChromosomeByNumber(details.region.chromosome()), chrom -> new ArrayList<>())
                    .add(row);
        }
        scala.collection.immutable.Map<String, Tbl> chroms = scala.collection.immutable.Map$.MODULE$.empty();
        for (Map.Entry<String, List<Object[]>> chrom : rowsByChrom.entrySet()) {
            // Each $plus returns a new immutable map, so the result is reassigned every time.
            chroms = chroms.$plus(new Tuple2<>(chrom.getKey(), new Tbl(chrom.getValue())));
        }
        return new GenomeData(chroms);
    }

    private static String serialize(Notes notes, int version) {
        // Notes are converted to the given version before serializing.
        return notes.isEmpty() ? "" : Note.serializeNotes(PersistenceManager.convertNotes(notes, version));
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
