/*
 * Counts per-base read depth over a requested region directly from the alignment file and keeps
 * the counts, so repeated requests for the same region are cheap. getMeanDepth asks getDepths,
 * which looks the region up by a chromosome:start-end key and counts it only on a miss. The file
 * input, and the mapping from organism chromosome to file sequence, come from the
 * BAMLocalFileSelector.
 */
package bd.nexus.view.cn.drilldown.elements;

import htsjdk.samtools.AlignmentBlock;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * The read depth of regions of the sample's BAM/CRAM file (such as the genes of a panel), counted
 * from its mapped, non-duplicate reads and kept for the most recent MAX_REGIONS regions. Reading
 * blocks, so callers ask off the event thread.
 */
public class BAMCoverageCache {
    private static final int MAX_REGIONS = 500;

    private final BAMLocalFileSelector localFileSelector;
    private final OrganismInfo organism;
    /**
     * The true access-order flag makes the map least-recently-used: each get moves its key to the
     * end. Once a put takes the size past MAX_REGIONS, removeEldestEntry drops the least recently
     * used region.
     */
    private final Map<String, int[]> depthsByRegion = new LinkedHashMap<String, int[]>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, int[]> eldest) {
            return size() > MAX_REGIONS;
        }
    };

    public BAMCoverageCache(BAMLocalFileSelector localFileSelector, OrganismInfo organism) {
        this.localFileSelector = localFileSelector;
        this.organism = organism;
    }

    /**
     * The mean depth over start..end (1-based, inclusive) of the named chromosome; 0 where the file
     * has no reads.
     */
    public double getMeanDepth(String chromName, int start, int end) {
        int[] depths = getDepths(chromName, start, end);
        long sum = 0;
        for (int depth : depths) {
            sum += depth;
        }
        // A region whose end is before its start has no positions, and it returns 0 rather than
        // dividing by zero.
        return depths.length == 0 ? 0.0 : (double) sum / depths.length;
    }

    /**
     * Synchronised because the access-ordered map is reordered even on get. The lock is also held
     * while the file is read, so callers asking at the same time wait in turn instead of counting
     * the same region twice.
     */
    private synchronized int[] getDepths(String chromName, int start, int end) {
        String key = chromName + ":" + start + "-" + end;
        int[] depths = depthsByRegion.get(key);
        if (depths == null) {
            depths = countDepths(chromName, start, end);
            depthsByRegion.put(key, depths);
        }
        return depths;
    }

    private int[] countDepths(String chromName, int start, int end) {
        // The length is end - start + 1 and never negative, so start 100 and end 109 give ten
        // positions.
        int[] depths = new int[Math.max(0, end - start + 1)];
        int chromIndex = organism.getChromosomeIndex(chromName);
        // The query uses the file's own sequence index, obtained through the selector's mapping
        // from the organism's chromosome index.
        int refIndex = chromIndex < 0 ? -1 : localFileSelector.getBamFileChromIndex(chromIndex);
        SamInputResource input = localFileSelector.getBamInput();
        // With no matching sequence, no input or an empty region, the zero-filled array is
        // returned, and getDepths caches it like a counted result.
        if (refIndex < 0 || input == null || depths.length == 0) {
            return depths;
        }
        try (SamReader reader = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT).open(input);
             SAMRecordIterator records = reader.queryOverlapping(reader.getFileHeader().getSequence(refIndex).getSequenceName(), start, end)) {
            while (records.hasNext()) {
                SAMRecord record = records.next();
                // Unmapped and duplicate reads add no depth.
                if (record.getReadUnmappedFlag() || record.getDuplicateReadFlag()) {
                    continue;
                }
                for (AlignmentBlock block : record.getAlignmentBlocks()) {
                    // Each aligned block is clipped to the region, and deleted or skipped bases
                    // fall between blocks and are not counted. For example, a block over 95..104
                    // in a region starting at 100 adds one to indexes 0 through 4.
                    int from = Math.max(start, block.getReferenceStart());
                    int to = Math.min(end, block.getReferenceStart() + block.getLength() - 1);
                    for (int pos = from; pos <= to; pos++) {
                        depths[pos - start]++;
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return depths;
    }
}
