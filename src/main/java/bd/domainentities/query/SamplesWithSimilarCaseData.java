/*
 * Maps each similar sample's name to a SampleData that holds its type, processing date, factors
 * and list of events. getSamples gives the names in the LinkedHashMap's insertion order, and the
 * per-sample getters look up that map by name. Events are handed out through a wrapping iterator,
 * and nothing is copied on construction.
 */
package bd.domainentities.query;

import bd.domainentities.core.Note;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import scala.Option;
import scala.collection.JavaConverters;
import scala.collection.Seq;

/**
 * The samples with events similar to a queried one, in the query's order, with each sample's facts
 * and its similar events.
 */
public final class SamplesWithSimilarCaseData {

    private final LinkedHashMap<String, SampleData> samples;

    public SamplesWithSimilarCaseData(LinkedHashMap<String, SampleData> samples) {
        this.samples = samples;
    }

    public Seq<String> getSamples() {
        // The keys are copied into a new list, so the returned Seq keeps insertion order and does
        // not change with later changes to the map.
        return JavaConverters.asScalaBufferConverter(new ArrayList<>(samples.keySet())).asScala();
    }

    public Option<DataIterator> getDataIterator(String sample) {
        SampleData data = samples.get(sample);
        return data == null ? Option.empty() : Option.apply(new DataIterator(data.events.iterator()));
    }

    public String getSampleType(String sample) {
        // These getters expect a name from getSamples: for an unknown one, samples.get returns
        // null and the field access throws NullPointerException.
        return samples.get(sample).sampleType;
    }

    public Date getProcessedDate(String sample) {
        return samples.get(sample).processedDate;
    }

    public scala.collection.Map<String, String> getFactors(String sample) {
        // asScala wraps the factors map, so the Scala map shows that same map.
        return JavaConverters.mapAsScalaMapConverter(samples.get(sample).factors).asScala();
    }

    /**
     * Per-sample values read only by the outer class's getters; the events list is iterated as
     * given.
     */
    public static final class SampleData {
        private final String sampleType;
        private final Date processedDate;
        private final Map<String, String> factors;
        private final List<RegClsNotesData> events;

        public SampleData(String sampleType, Date processedDate, Map<String, String> factors, List<RegClsNotesData> events) {
            this.sampleType = sampleType;
            this.processedDate = processedDate;
            this.factors = factors;
            this.events = events;
        }
    }

    /** One similar event: its region, call value, classification and notes. */
    public static final class RegClsNotesData {
        private final int start;
        private final int end;
        private final int call;
        private final String classification;
        private final Note[] notes;

        /**
         * notes is kept as the caller's array, and notes() returns that same array.
         */
        public RegClsNotesData(int start, int end, int call, String classification, Note[] notes) {
            this.start = start;
            this.end = end;
            this.call = call;
            this.classification = classification;
            this.notes = notes;
        }

        public int start() {
            return start;
        }

        public int end() {
            return end;
        }

        public int call() {
            return call;
        }

        public String classification() {
            return classification;
        }

        public Note[] notes() {
            return notes;
        }
    }

    /**
     * Thin iterator over one sample's events; remove() keeps Iterator's default and throws
     * UnsupportedOperationException.
     */
    public static final class DataIterator implements Iterator<RegClsNotesData> {
        private final Iterator<RegClsNotesData> it;

        private DataIterator(Iterator<RegClsNotesData> it) {
            this.it = it;
        }

        @Override
        public boolean hasNext() {
            return it.hasNext();
        }

        @Override
        public RegClsNotesData next() {
            return it.next();
        }
    }
}
