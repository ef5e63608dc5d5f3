/*
 * Holds the answers of the structural-variant similar-case queries in two parallel shapes, one for
 * dosage-effect events and one for gene-disruption events. Each map-data object pairs a ranked
 * list of sample names with a map from sample name to that sample's data. Each sample's data holds
 * its factors, processing time, sample type and the list of its matching events. Fields are final,
 * but the lists and maps are returned as held, so changes made through the getters reach the
 * result. The gene-disruption form can also absorb another result through mergeIn, which joins
 * event lists per sample.
 */
package bd.dbentities.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Results of the similar-case queries for structural variants: per matching sample its facts and
 * its matching events, with the samples in rank order.
 */
public final class SimilarCaseSvResult {

    /**
     * The private constructor keeps this a holder of nested types.
     */
    private SimilarCaseSvResult() {
    }

    /**
     * Shared shape of one matching sample; E is the event type, so the two subclasses differ only
     * in the events they carry.
     */
    public abstract static class SimilarCaseSvSampleData<E> {
        /**
         * Per-sample facts keyed by name, with values of any type.
         */
        private final Map<String, Object> factors;
        private final long processedTimeStamp;
        private final String sampleType;
        private final List<E> eventDataList;

        /**
         * Stores the given map and list as they are, without copies.
         */
        protected SimilarCaseSvSampleData(Map<String, Object> factors, long processedTimeStamp, String sampleType, List<E> eventDataList) {
            this.factors = factors;
            this.processedTimeStamp = processedTimeStamp;
            this.sampleType = sampleType;
            this.eventDataList = eventDataList;
        }

        public Map<String, Object> getFactors() {
            return factors;
        }

        /** Milliseconds since the epoch. */
        public long getProcessedTimeStamp() {
            return processedTimeStamp;
        }

        public String getSampleType() {
            return sampleType;
        }

        public List<E> getEventDataList() {
            return eventDataList;
        }
    }

    public static final class SimilarCaseSvDeSampleData extends SimilarCaseSvSampleData<SvSimilarCaseDeEventData> {
        public SimilarCaseSvDeSampleData(Map<String, Object> factors, long processedTimeStamp, String sampleType,
                List<SvSimilarCaseDeEventData> eventDataList) {
            super(factors, processedTimeStamp, sampleType, eventDataList);
        }
    }

    public static final class SimilarCaseSvGdSampleData extends SimilarCaseSvSampleData<SvSimilarCaseGdEventData> {
        public SimilarCaseSvGdSampleData(Map<String, Object> factors, long processedTimeStamp, String sampleType,
                List<SvSimilarCaseGdEventData> eventDataList) {
            super(factors, processedTimeStamp, sampleType, eventDataList);
        }
    }

    /** A dosage-effect event (deletion, duplication, insertion, inversion) on the query's chromosome. */
    public static final class SvSimilarCaseDeEventData {
        private final String uuid;
        private final int start;
        private final int end;
        private final String classification;
        private final String notes;

        public SvSimilarCaseDeEventData(String uuid, int start, int end, String classification, String notes) {
            this.uuid = uuid;
            this.start = start;
            this.end = end;
            this.classification = classification;
            this.notes = notes;
        }

        public String getUuid() {
            return uuid;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public String getClassification() {
            return classification;
        }

        public String getNotes() {
            return notes;
        }
    }

    /** A gene-disruption event: its two breakend regions. */
    public static final class SvSimilarCaseGdEventData {
        private final String uuid;
        /**
         * Breakend one is chr1:start1-end1 and breakend two is chr2:start2-end2; the two
         * chromosomes may differ.
         */
        private final String chr1;
        private final int start1;
        private final int end1;
        private final String chr2;
        private final int start2;
        private final int end2;
        private final String classification;
        private final String notes;

        public SvSimilarCaseGdEventData(String uuid, String chr1, int start1, int end1, String chr2, int start2, int end2,
                String classification, String notes) {
            this.uuid = uuid;
            this.chr1 = chr1;
            this.start1 = start1;
            this.end1 = end1;
            this.chr2 = chr2;
            this.start2 = start2;
            this.end2 = end2;
            this.classification = classification;
            this.notes = notes;
        }

        public String getUuid() {
            return uuid;
        }

        public String getChr1() {
            return chr1;
        }

        public int getStart1() {
            return start1;
        }

        public int getEnd1() {
            return end1;
        }

        public String getChr2() {
            return chr2;
        }

        public int getStart2() {
            return start2;
        }

        public int getEnd2() {
            return end2;
        }

        public String getClassification() {
            return classification;
        }

        public String getNotes() {
            return notes;
        }
    }

    /**
     * Dosage-effect results: samplesByRankOrder lists the sample names in rank order and data maps
     * each name to its sample data. Both are kept as passed, so the caller's map is the one
     * returned.
     */
    public static final class SimilarCaseSvDeMapData {
        private final List<String> samplesByRankOrder;
        private final Map<String, SimilarCaseSvDeSampleData> data;

        public SimilarCaseSvDeMapData(List<String> samplesByRankOrder, Map<String, SimilarCaseSvDeSampleData> data) {
            this.samplesByRankOrder = samplesByRankOrder;
            this.data = data;
        }

        public List<String> getSamplesByRankOrder() {
            return samplesByRankOrder;
        }

        public Map<String, SimilarCaseSvDeSampleData> getData() {
            return data;
        }
    }

    public static final class SimilarCaseSvGdMapData {
        private final List<String> samplesByRankOrder;
        private final Map<String, SimilarCaseSvGdSampleData> data;

        public SimilarCaseSvGdMapData(List<String> samplesByRankOrder, Map<String, SimilarCaseSvGdSampleData> data) {
            this.samplesByRankOrder = samplesByRankOrder;
            // Copied into a LinkedHashMap, which keeps the given map's iteration order. mergeIn
            // can then add to it even when the given map is unmodifiable, and merging never
            // changes the caller's map.
            this.data = new LinkedHashMap<>(data);
        }

        /** The list itself, not a copy. */
        public List<String> getSamplesByRankOrder() {
            return samplesByRankOrder;
        }

        public Map<String, SimilarCaseSvGdSampleData> getData() {
            return data;
        }

        /**
         * Adds the other result's events to this one's samples, and its samples that this one
         * lacks. The rank order is left as it is.
         */
        public void mergeIn(SimilarCaseSvGdMapData other) {
            // Walks the other result's samples in its map's order; each sample either joins this
            // map as the other's own object or has its event list combined with this one's.
            for (Map.Entry<String, SimilarCaseSvGdSampleData> e : other.data.entrySet()) {
                SimilarCaseSvGdSampleData mine = data.get(e.getKey());
                if (mine == null) {
                    // A sample added here is not put into samplesByRankOrder, so code that walks
                    // only the rank list will not see it.
                    data.put(e.getKey(), e.getValue());
                } else {
                    // A new list, since the existing one may be shared or unmodifiable. This
                    // sample's events come first, then the other's, so events [a] here and [b]
                    // there become [a, b]; duplicates are kept.
                    List<SvSimilarCaseGdEventData> events = new ArrayList<>(mine.getEventDataList());
                    events.addAll(e.getValue().getEventDataList());
                    // A new sample object replaces the old one, keeping this side's factors,
                    // timestamp and type and ignoring the other's.
                    data.put(e.getKey(), new SimilarCaseSvGdSampleData(mine.getFactors(), mine.getProcessedTimeStamp(),
                            mine.getSampleType(), events));
                }
            }
        }
    }
}
