/*
 * Keeps a sample's sequence-variant state in two places: flags and names as attributes of the
 * DNASampleData it is built from, and two JSON files in that sample's DataStore. storeEvents and
 * events move the variant events file in and out, and events reads it back whether or not it was
 * gzip-compressed. notesClassif and storeNotesClassif convert the per-chromosome review tables
 * between GenomeData of Tbl rows and a map of row lists. classificationSummary counts the
 * classification column of that same stored data. Nothing is cached: every call reads or writes
 * the attribute or file anew.
 */
package bd.domainentities.core;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Tbl;
import bd.dbentities.core.DataStore;
import bd.dbentities.io.iae.gson.IAEPosition;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import scala.Option;
import scala.Tuple2;
import scala.collection.JavaConversions;

/**
 * The sequence-variant part of a sample's DNA data: its settings among the sample's attributes,
 * the variant events file and the review data of the events (notes, classification, ...) in the
 * sample's data folder. The review data is, per chromosome, one row per variant in the events'
 * order, with the columns given by the *_IND() members; column 5 holds the ACMG interpretation and
 * column 6 the preclassification.
 */
public class SeqVarData {

    /**
     * Attribute names on the DNA sample; an empty value from getAttributeValue counts as unset,
     * which attribute() turns into Option.empty.
     */
    private static final String DATATYPE = "SNV_DATATYPE";
    private static final String SETTING = "SNV_PROCESSING_SETTING";
    private static final String PROC_VERSION = "SNV_PROC_VERSION";
    private static final String DT_NAME = "SNV_DT";
    static final String STATUS = "SNV_STATUS";
    /**
     * File names inside the sample's DataStore: hasEvents checks the first, and notesClassif
     * returns none when reading the second gives null.
     */
    private static final String EVENTS = "seqvar-events.json";
    private static final String NOTES_CLASSIF = "seqvar-notes.json";

    private final DNASampleData dnaData;
    private final DataStore data;

    /**
     * The DataStore is taken once here, so every file call of this object goes to the same store.
     */
    SeqVarData(DNASampleData dnaData) {
        this.dnaData = dnaData;
        data = dnaData.dataStore();
    }

    /**
     * Column indexes of a review row; storeNotesClassif writes columns 0 through
     * RELEVANT_GENES_IND(), nine in all.
     */
    public static int NOTES_IND() {
        return 0;
    }

    public static int CLASSIFICATION_COL_IND() {
        return 1;
    }

    public static int AUDIT_COL_IND() {
        return 2;
    }

    public static int VARIANT_INTERPRETATION_IND() {
        return 3;
    }

    public static int SELECTED_TRANSCRIPT_IND() {
        return 4;
    }

    public static int MARKED_EVENTS_IND() {
        return 7;
    }

    public static int RELEVANT_GENES_IND() {
        return 8;
    }

    /** Whether sequence-variant data was loaded for the sample. */
    public boolean exists() {
        // Setting the data type to "" through updateDataTypeName makes this false again.
        return !dnaData.getAttributeValue(DATATYPE).isEmpty();
    }

    public boolean isSeqVarProcessed() {
        return DNASampleData.PROCESSED().equals(dnaData.getAttributeValue(STATUS));
    }

    public boolean hasEvents() {
        return data.exists(EVENTS);
    }

    public Option<String> settingName() {
        return attribute(SETTING);
    }

    public Option<String> dataTypeName() {
        return attribute(DATATYPE);
    }

    public Option<String> procVersion() {
        return attribute(PROC_VERSION);
    }

    private Option<String> attribute(String name) {
        String value = dnaData.getAttributeValue(name);
        // A stored "" and a missing attribute look the same to callers: both give Option.empty.
        return value.isEmpty() ? Option.empty() : Option.apply(value);
    }

    public String getSeqVarDecisionTreeName() {
        return dnaData.getAttributeValue(DT_NAME);
    }

    public void updateDataTypeName(String dataType) {
        dnaData.setAttribute(DATATYPE, dataType);
    }

    public void updateSettingName(String settingName) {
        dnaData.setAttribute(SETTING, settingName);
    }

    /** Replaces the stored variant events with the contents of that file. */
    public void storeEvents(File events) {
        try {
            // The whole file is read into memory and its bytes are written unchanged, so a gzip
            // file stays compressed in the store and events() undoes that on read.
            data.writeBytes(EVENTS, Files.readAllBytes(events.toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The stored variant positions, a JSON array as IAEWriter writes it; the file may be
     * gzip-compressed or not.
     */
    public List<IAEPosition> events() {
        byte[] bytes = data.readBytes(EVENTS);
        // try-with-resources closes the reader and, with it, the gzip stream.
        try (Reader reader = new InputStreamReader(gunzipped(bytes), StandardCharsets.UTF_8)) {
            // The anonymous TypeToken subclass keeps the generic List<IAEPosition> type, which
            // Gson needs to build IAEPosition elements rather than plain maps.
            return new Gson().fromJson(reader, new TypeToken<List<IAEPosition>>() { }.getType());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static InputStream gunzipped(byte[] bytes) throws IOException {
        InputStream in = new ByteArrayInputStream(bytes);
        // Looks for the two-byte gzip magic header 0x1f 0x8b. Masking with 0xff compares the bytes
        // as unsigned, since Java bytes are signed (0x8b reads as -117). Data shorter than two
        // bytes, an empty file included, passes through as plain text.
        boolean gzip = bytes.length > 1 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b;
        return gzip ? new GZIPInputStream(in) : in;
    }

    public Option<GenomeData> notesClassif() {
        // Each chromosome's rows come back from JSON as List<Object>, and Gson reads any numbers
        // in them as Double.
        Map<String, List<List<Object>>> stored = data.read(NOTES_CLASSIF, new TypeToken<Map<String, List<List<Object>>>>() { }.getType());
        if (stored == null) {
            return Option.empty();
        }
        // Scala's immutable Map returns a new map on each $plus, so chroms must be reassigned
        // inside the loop.
        scala.collection.immutable.Map<String, Tbl> chroms = scala.collection.immutable.Map$.MODULE$.empty();
        for (Map.Entry<String, List<List<Object>>> chrom : stored.entrySet()) {
            List<Object[]> rows = new ArrayList<>();
            for (List<Object> row : chrom.getValue()) {
                // Each row becomes the Object[] that Tbl takes, as long as the stored row was.
                rows.add(row.toArray());
            }
            chroms = chroms.$plus(new Tuple2<>(chrom.getKey(), new Tbl(rows)));
        }
        return Option.apply(new GenomeData(chroms));
    }

    public void storeNotesClassif(GenomeData notesClassif) {
        // LinkedHashMap keeps the chromosomes in the order the GenomeData map iterates them.
        Map<String, List<Object[]>> stored = new LinkedHashMap<>();
        for (Map.Entry<String, Tbl> chrom : JavaConversions.mapAsJavaMap(notesClassif.chroms()).entrySet()) {
            Tbl table = chrom.getValue();
            List<Object[]> rows = new ArrayList<>();
            for (int row = 0; row < table.length(); row++) {
                // Every row is stored with exactly nine values, columns 0 to RELEVANT_GENES_IND()
                // (8), whatever the table's width; for example, a table of 3 rows becomes 3 arrays
                // of 9 values.
                Object[] values = new Object[RELEVANT_GENES_IND() + 1];
                for (int column = 0; column < values.length; column++) {
                    values[column] = table.value(row, column);
                }
                rows.add(values);
            }
            stored.put(chrom.getKey(), rows);
        }
        data.write(NOTES_CLASSIF, stored);
    }

    /** The number of variants with each classification; unclassified variants are not counted. */
    public Map<String, Object> classificationSummary() {
        Map<String, Object> summary = new HashMap<>();
        // Reads the stored file again instead of taking a GenomeData, so the counts follow what
        // was last stored.
        Option<GenomeData> notesClassif = notesClassif();
        if (notesClassif.isDefined()) {
            for (Tbl table : JavaConversions.asJavaIterable(notesClassif.get().chroms().values())) {
                for (int row = 0; row < table.length(); row++) {
                    String classification = (String) table.value(row, CLASSIFICATION_COL_IND());
                    if (!classification.isEmpty()) {
                        // merge puts 1 for a classification's first row and adds 1 for each later
                        // one, so rows A, B, A give {A=2, B=1}. The values are Integers typed as
                        // Object, so the remapping casts them.
                        summary.merge(classification, 1, (a, b) -> (Integer) a + (Integer) b);
                    }
                }
            }
        }
        // The map is empty when nothing is stored or nothing is classified.
        return summary;
    }
}
