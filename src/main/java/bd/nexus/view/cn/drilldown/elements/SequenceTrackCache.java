/*
 * Serves reference bases for a chromosome range from FASTA records in a resource folder, and keeps
 * each chromosome's records in memory once they are read. getNonBlocking starts a background read
 * on the first request and returns an empty array. Its listeners wait under pending until
 * finishLoading moves the records into loaded and calls them back. getBlocking reads on the
 * calling thread instead. Both then go through basesOf, which fills the range with N and copies in
 * the overlapping bases of every record. The message field holds the reason for the latest empty
 * result, and all map and message access happens under the instance lock.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.dbentities.core.ResourceStore;
import bd.uiutil.BdProgresslessWorker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * The reference sequence of the organism's chromosomes, from the FASTA files among the
 * resources (REFERENCE_FOLDER). A record named "chr7" holds a chromosome from position 1; one
 * named "chr7:55170001-55180000" holds that stretch of it. A chromosome's records are read in the
 * background the first time it is asked for; positions that no record covers read as N.
 */
public class SequenceTrackCache {
    static final String REFERENCE_FOLDER = "reference";
    /**
     * One shared empty array is returned for every "no bases" case, so callers tell the cases
     * apart through getMessage.
     */
    private static final byte[] NO_BASES = new byte[0];
    /**
     * Group 1 is the name up to a colon or whitespace. Groups 2 and 3 are an optional start and
     * end, which may contain commas, so "chr7:55,170,001-55,180,000" gives a start of 55170001.
     */
    private static final Pattern RECORD_NAME = Pattern.compile("([^:\\s]+)(?::(\\d[\\d,]*)-(\\d[\\d,]*))?");

    private final OrganismInfo organism;
    private final ResourceStore resourceStore;
    /** Per chromosome index; an empty list when the resources hold nothing of it. */
    private final Map<Integer, List<Segment>> loaded = new HashMap<>();
    /**
     * Holds the listeners waiting for each chromosome whose read is running. A key being present
     * means a read has already started, so a repeated request does not start another.
     */
    private final Map<Integer, List<CacheListener>> pending = new HashMap<>();
    private String message;

    public SequenceTrackCache(OrganismInfo organism, ResourceStore resourceStore) {
        this.organism = organism;
        this.resourceStore = resourceStore;
    }

    /**
     * The bases start..end (1-based, inclusive), or an empty array while they are being read (the
     * listener, if any, is told when they are there) or when there are none.
     */
    public synchronized byte[] getNonBlocking(int chromIndex, int start, int end, CacheListener listener) {
        List<Segment> segments = loaded.get(chromIndex);
        if (segments != null) {
            return basesOf(chromIndex, segments, start, end);
        }
        // This is set before the pending check, so every request made during a load reports that
        // loading is under way.
        message = "Loading reference sequence...";
        List<CacheListener> listeners = pending.get(chromIndex);
        if (listeners == null) {
            listeners = new ArrayList<>();
            pending.put(chromIndex, listeners);
            // Only the first request for a chromosome starts a worker; later requests only add
            // their listener.
            startLoading(chromIndex);
        }
        // A listener is kept at most once per chromosome, so it is told only once when the read
        // ends.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
        return NO_BASES;
    }

    /**
     * When the chromosome is not yet loaded, it is read on the calling thread, and the lock is not
     * held during the read. The lock is taken only around map and message access.
     */
    public byte[] getBlocking(int chromIndex, int start, int end) {
        List<Segment> segments;
        synchronized (this) {
            segments = loaded.get(chromIndex);
        }
        if (segments == null) {
            try {
                segments = readSegments(organism.getChromosome(chromIndex));
            } catch (IOException e) {
                synchronized (this) {
                    message = "Unable to read reference sequence (" + e.getMessage() + ")";
                }
                // A failed read is not stored, so the next call tries to read again.
                return NO_BASES;
            }
            synchronized (this) {
                loaded.put(chromIndex, segments);
            }
        }
        synchronized (this) {
            // basesOf writes message, so it runs under the lock.
            return basesOf(chromIndex, segments, start, end);
        }
    }

    /** Why the last request gave no bases; null when it gave some. */
    public synchronized String getMessage() {
        return message;
    }

    private void startLoading(int chromIndex) {
        ChromosomeInfo chromosome = organism.getChromosome(chromIndex);
        new BdProgresslessWorker<List<Segment>>() {
            @Override
            protected List<Segment> build() {
                try {
                    return readSegments(chromosome);
                } catch (IOException e) {
                    // The exception is wrapped so that it can leave build, which declares no
                    // checked exceptions.
                    throw new java.io.UncheckedIOException(e);
                }
            }

            @Override
            protected void use(List<Segment> segments) {
                finishLoading(chromIndex, segments, null);
            }

            @Override
            protected void failed(RuntimeException rte) {
                finishLoading(chromIndex, null, "Unable to read reference sequence (" + rte.getMessage() + ")");
            }

            @Override
            protected boolean shouldThrow(RuntimeException rte) {
                return false;
            }
        }.start();
    }

    /**
     * Stores the records, or only the failure message, and takes the listener list under the lock.
     * It then calls the listeners outside the lock, so a listener that calls getNonBlocking again
     * finds the chromosome already loaded. On failure nothing goes into loaded, so the next
     * getNonBlocking starts a new read, and the listeners are told false.
     */
    private void finishLoading(int chromIndex, List<Segment> segments, String failure) {
        List<CacheListener> listeners;
        synchronized (this) {
            if (segments != null) {
                loaded.put(chromIndex, segments);
                message = null;
            } else {
                message = failure;
            }
            listeners = pending.remove(chromIndex);
        }
        if (listeners != null) {
            for (CacheListener listener : listeners) {
                listener.onQueryFinished(segments != null);
            }
        }
    }

    /**
     * Builds the range from all of a chromosome's records. Every position starts as N, and each
     * record that overlaps start..end copies its part in; a later record overwrites an earlier one
     * where they overlap. For example, with start 100, end 109 and a record of 20 bases starting
     * at 105, from is 105 and to is 109. Record offsets 0..4 are copied to result offsets 5..9, so
     * positions 100..104 stay N.
     */
    private byte[] basesOf(int chromIndex, List<Segment> segments, int start, int end) {
        // An empty list means no FASTA record matched this chromosome, which is reported
        // differently from an empty range.
        if (segments.isEmpty()) {
            message = "No reference sequence for " + organism.getChromosome(chromIndex).name;
            return NO_BASES;
        }
        // An empty range is a valid request, so message is cleared rather than set.
        if (end < start) {
            message = null;
            return NO_BASES;
        }
        byte[] bases = new byte[end - start + 1];
        Arrays.fill(bases, (byte) 'N');
        for (Segment segment : segments) {
            int from = Math.max(start, segment.start);
            int to = Math.min(end, segment.start + segment.bases.length - 1);
            if (from <= to) {
                System.arraycopy(segment.bases, from - segment.start, bases, from - start, to - from + 1);
            }
        }
        message = null;
        return bases;
    }

    /**
     * Scans every file in the folder whose suffix is a FASTA one, in any case, and gathers
     * matching records from all of them. A folder with no matches gives an empty list, which is
     * then kept as "no sequence" for the chromosome.
     */
    private List<Segment> readSegments(ChromosomeInfo chromosome) throws IOException {
        List<Segment> segments = new ArrayList<>();
        for (String name : resourceStore.list(REFERENCE_FOLDER)) {
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.endsWith(".fa") || lower.endsWith(".fasta") || lower.endsWith(".fna")) {
                readSegments(REFERENCE_FOLDER + "/" + name, chromosome, segments);
            }
        }
        return segments;
    }

    private void readSegments(String resource, ChromosomeInfo chromosome, List<Segment> segments) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(resourceStore.open(resource), StandardCharsets.US_ASCII))) {
            SegmentBuilder current = null;
            String line;
            while ((line = reader.readLine()) != null) {
                // Each header closes the record being built. A null builder means the record
                // belongs to another chromosome, so its sequence lines are skipped.
                if (line.startsWith(">")) {
                    if (current != null) {
                        segments.add(current.build());
                    }
                    current = SegmentBuilder.forHeader(line.substring(1).trim(), chromosome);
                } else if (current != null) {
                    // Trimming drops surrounding whitespace. Letter case is kept, so lower-case
                    // bases stay lower case for colouring.
                    current.append(line.trim());
                }
            }
            if (current != null) {
                segments.add(current.build());
            }
        }
    }

    /**
     * Compares names without regard to case and with any CHR prefix removed, and treats M and MT
     * as the same. So "chrM" matches "MT" and "7" matches "chr7".
     */
    private static boolean isSameChromosome(String name, ChromosomeInfo chromosome) {
        String a = name.toUpperCase(Locale.ROOT);
        String b = chromosome.name.toUpperCase(Locale.ROOT);
        a = a.startsWith("CHR") ? a.substring(3) : a;
        b = b.startsWith("CHR") ? b.substring(3) : b;
        return a.equals(b) || (a.equals("MT") && b.equals("M")) || (a.equals("M") && b.equals("MT"));
    }

    private static final class Segment {
        final int start;
        final byte[] bases;

        Segment(int start, byte[] bases) {
            this.start = start;
            this.bases = bases;
        }
    }

    private static final class SegmentBuilder {
        final int start;
        final StringBuilder bases = new StringBuilder();

        private SegmentBuilder(int start) {
            this.start = start;
        }

        /** Null when the record is of another chromosome. */
        static SegmentBuilder forHeader(String header, ChromosomeInfo chromosome) {
            // Only the first whitespace-separated word of the header is matched as the name. The
            // end group is never read, because a record's length comes from its bases.
            Matcher m = RECORD_NAME.matcher(header.split("\\s+")[0]);
            if (!m.matches() || !isSameChromosome(m.group(1), chromosome)) {
                return null;
            }
            // Without a range the record starts at position 1. Commas are removed before the start
            // is parsed.
            int start = m.group(2) == null ? 1 : Integer.parseInt(m.group(2).replace(",", ""));
            return new SegmentBuilder(start);
        }

        void append(String line) {
            bases.append(line);
        }

        Segment build() {
            // US_ASCII matches the reader's charset, so each character becomes one byte and byte
            // offsets line up with positions from start.
            return new Segment(start, bases.toString().getBytes(StandardCharsets.US_ASCII));
        }
    }
}
