/*
 * Keeps a sample's structural-variant state as attributes of its DNASampleData and as two files in
 * the sample's DataStore. The events file is handed out only as a raw stream, and the review file
 * is a JSON array of rows. storeSvExtension flattens SvTuple objects into those rows and
 * storedExtension rebuilds them, so retrieveSvExtension and classificationSummary both see what
 * was last stored. Both directions rely on the *_IND constants for column positions, which
 * SvTuple's accessors also read.
 */
package bd.domainentities.core;

import bd.collections.tbl.Tuple;
import bd.dbentities.core.DataStore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.google.gson.reflect.TypeToken;

/**
 * The structural-variant part of a sample's DNA data: its settings among the sample's attributes,
 * the events file and the review data of the events (one SvTuple per reviewed event) in the
 * sample's data folder.
 */
public class SvData {

    private static final String DATATYPE = "SV_DATATYPE";
    private static final String DT_NAME = "SV_DT";
    static final String STATUS = "SV_STATUS";
    private static final String EVENTS = "sv-events.json";
    private static final String EXTENSION = "sv-extension.json";

    /**
     * Row positions after the uid at 0. storeSvExtension writes the values in exactly this order,
     * so moving a column means changing both its array and these constants.
     */
    private static final int NOTES_IND = 1;
    private static final int AUDITS_IND = 2;
    private static final int CLASSIFICATION_IND = 3;
    private static final int PRECLASSIFICATION_IND = 4;
    private static final int MARK_IND = 5;
    private static final int VARIANT_INTERPRETATION_IND = 6;

    private final DNASampleData dnaData;
    private final DataStore data;

    SvData(DNASampleData dnaData) {
        this.dnaData = dnaData;
        data = dnaData.dataStore();
    }

    /** The column of an SvTuple holding the event's uid. */
    public static int UUID_IND() {
        return 0;
    }

    /** Whether structural-variant data was loaded for the sample. */
    public boolean exists() {
        return !dnaData.getAttributeValue(DATATYPE).isEmpty();
    }

    public boolean isSvProcessed() {
        return DNASampleData.PROCESSED().equals(dnaData.getAttributeValue(STATUS));
    }

    public String getSvDecisionTreeName() {
        return dnaData.getAttributeValue(DT_NAME);
    }

    /** The stored events; the caller closes the stream. */
    public InputStream eventsStream() throws IOException {
        // Opens the file through its Path; Files.newInputStream throws if the file does not exist
        // instead of giving an empty stream.
        return Files.newInputStream(data.file(EVENTS));
    }

    public SvTupleIterator retrieveSvExtension() {
        // All rows are read and converted up front, and the iterator then walks that list.
        return new SvTupleIterator(storedExtension().iterator());
    }

    /** Replaces the stored review data of the events. */
    public void storeSvExtension(scala.collection.Iterator<SvTuple> extension) {
        List<Object[]> rows = new ArrayList<>();
        // Drains the Scala iterator, so the caller cannot reuse it afterwards.
        while (extension.hasNext()) {
            SvTuple tuple = extension.next();
            // Seven values per row, uid first, in index order 0 to 6.
            rows.add(new Object[] {tuple.s(UUID_IND()), tuple.notes(), tuple.audits(), tuple.classification(),
                    tuple.preClassificationNote(), tuple.mark(), tuple.variantInterpretation()});
        }
        data.write(EXTENSION, rows);
    }

    /** The number of events with each classification; unclassified events are not counted. */
    public Map<String, Object> classificationSummary() {
        Map<String, Object> summary = new HashMap<>();
        // Events classified A, A and B give {A=2, B=1}; an empty classification is skipped.
        for (SvTuple tuple : storedExtension()) {
            if (!tuple.classification().isEmpty()) {
                summary.merge(tuple.classification(), 1, (a, b) -> (Integer) a + (Integer) b);
            }
        }
        return summary;
    }

    private List<SvTuple> storedExtension() {
        List<List<Object>> rows = data.read(EXTENSION, new TypeToken<List<List<Object>>>() { }.getType());
        // A null read result gives an empty list, so the summary comes out empty and the iterator
        // has no elements.
        if (rows == null) {
            return Collections.emptyList();
        }
        List<SvTuple> tuples = new ArrayList<>(rows.size());
        for (List<Object> row : rows) {
            // The stored values become the tuple's values in their stored order, which matches the
            // *_IND positions.
            tuples.add(new SvTuple(row.toArray()));
        }
        return tuples;
    }

    /**
     * The review data of one event: uid, notes, audit log, classification, preclassification,
     * mark and variant interpretation (notes and audit log as Note texts).
     */
    public static class SvTuple extends Tuple {

        public SvTuple(Object... values) {
            super(values);
        }

        public String notes() {
            return s(NOTES_IND);
        }

        public String audits() {
            return s(AUDITS_IND);
        }

        public String classification() {
            return s(CLASSIFICATION_IND);
        }

        public String preClassificationNote() {
            return s(PRECLASSIFICATION_IND);
        }

        public boolean mark() {
            return b(MARK_IND);
        }

        public String variantInterpretation() {
            return s(VARIANT_INTERPRETATION_IND);
        }
    }

    /**
     * Plain Java iterator over the already built list; remove() keeps Iterator's default, which
     * throws UnsupportedOperationException.
     */
    public static class SvTupleIterator implements Iterator<SvTuple> {

        private final Iterator<SvTuple> tuples;

        SvTupleIterator(Iterator<SvTuple> tuples) {
            this.tuples = tuples;
        }

        @Override
        public boolean hasNext() {
            return tuples.hasNext();
        }

        @Override
        public SvTuple next() {
            return tuples.next();
        }
    }
}
