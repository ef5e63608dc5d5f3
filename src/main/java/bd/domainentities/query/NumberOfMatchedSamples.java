/*
 * Holds match counts in two maps keyed by event type: one of plain regions, and one of
 * sequence-variant positions that also carry an alternate sequence. getEventTypes merges the keys
 * of both maps. The two iterator getters hand out walks over one type's list, or none when that
 * map lacks the type. The maps and lists are kept as given and are not copied.
 */
package bd.domainentities.query;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scala.Option;
import scala.collection.JavaConverters;

/**
 * For each event type, the events of one sample's chromosome with how many other samples have a
 * matching event.
 */
public final class NumberOfMatchedSamples {

    private final Map<String, List<RegionWithMatches>> regions;
    private final Map<String, List<SeqvarRegionWithMatches>> seqvarRegions;

    public NumberOfMatchedSamples(Map<String, List<RegionWithMatches>> regions,
            Map<String, List<SeqvarRegionWithMatches>> seqvarRegions) {
        this.regions = regions;
        this.seqvarRegions = seqvarRegions;
    }

    public scala.collection.Set<String> getEventTypes() {
        // Types from regions come first, in that map's iteration order, then seqvar types not yet
        // seen; a type in both maps appears once.
        Set<String> types = new LinkedHashSet<>(regions.keySet());
        types.addAll(seqvarRegions.keySet());
        // The Scala set is a view over this new LinkedHashSet, not over the constructor's maps.
        return JavaConverters.asScalaSetConverter(types).asScala();
    }

    public Option<DataIterator> getDataIterator(String eventType) {
        List<RegionWithMatches> list = regions.get(eventType);
        // A type listed by getEventTypes may be in only one of the maps, so callers must check
        // each Option.
        return list == null ? Option.empty() : Option.apply(new DataIterator(list.iterator()));
    }

    public Option<SeqvarDataIterator> getSeqvarDataIterator(String eventType) {
        List<SeqvarRegionWithMatches> list = seqvarRegions.get(eventType);
        return list == null ? Option.empty() : Option.apply(new SeqvarDataIterator(list.iterator()));
    }

    /**
     * A region from start to end, with count holding how many other samples have a matching event
     * there; SeqvarRegionWithMatches adds the alternate sequence alt.
     */
    public static final class RegionWithMatches {
        private final int start;
        private final int end;
        private final int count;

        public RegionWithMatches(int start, int end, int count) {
            this.start = start;
            this.end = end;
            this.count = count;
        }

        public int start() {
            return start;
        }

        public int end() {
            return end;
        }

        public int count() {
            return count;
        }
    }

    public static final class SeqvarRegionWithMatches {
        private final int start;
        private final int end;
        private final String alt;
        private final int count;

        public SeqvarRegionWithMatches(int start, int end, String alt, int count) {
            this.start = start;
            this.end = end;
            this.alt = alt;
            this.count = count;
        }

        public int start() {
            return start;
        }

        public int end() {
            return end;
        }

        public String alt() {
            return alt;
        }

        public int count() {
            return count;
        }
    }

    /**
     * Thin wrapper over one list's iterator, created only by getDataIterator; remove() keeps
     * Iterator's default and throws UnsupportedOperationException.
     */
    public static final class DataIterator implements Iterator<RegionWithMatches> {
        private final Iterator<RegionWithMatches> it;

        private DataIterator(Iterator<RegionWithMatches> it) {
            this.it = it;
        }

        @Override
        public boolean hasNext() {
            return it.hasNext();
        }

        @Override
        public RegionWithMatches next() {
            return it.next();
        }
    }

    /**
     * The same wrapper for seqvar lists, created only by getSeqvarDataIterator.
     */
    public static final class SeqvarDataIterator implements Iterator<SeqvarRegionWithMatches> {
        private final Iterator<SeqvarRegionWithMatches> it;

        private SeqvarDataIterator(Iterator<SeqvarRegionWithMatches> it) {
            this.it = it;
        }

        @Override
        public boolean hasNext() {
            return it.hasNext();
        }

        @Override
        public SeqvarRegionWithMatches next() {
            return it.next();
        }
    }
}
