/*
 * Builds whole-file depth in one pass: compute streams every record, maps its reference index to a
 * chromosome of the organism, and adds each aligned block's length into per-chromosome arrays of
 * base counts per bin. fromSums then keeps only the non-empty bins as sorted index and mean-depth
 * arrays. getMeanDepth and rebin read those arrays back, both finding their first bin by binary
 * search over the sorted indexes.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.domainentities.core.BAMData;
import bd.nexus.platform.NgsDataProvider;

import htsjdk.samtools.AlignmentBlock;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.seekablestream.SeekableStream;

import java.io.IOException;

import legacy.bd.cgh.model.ChromosomeInfo;

/**
 * The mean read depth of a whole BAM file in bins of BIN_SIZE nucleotides, per chromosome of the
 * organism. Only bins with reads are kept, so a file covering a few regions stays small. The
 * depth track shows these bins while the view is too wide for reads.
 */
public class BAMEntireDepthBins {
    /**
     * Bin b covers positions b*1000 to b*1000+999.
     */
    public static final int BIN_SIZE = 1000;

    /** Per chromosome: the indexes of the bins with reads, ascending, and their mean depths. */
    private final int[][] binIndexes;
    /**
     * Parallel to binIndexes: binDepths[c][i] is the mean depth of bin binIndexes[c][i].
     */
    private final float[][] binDepths;

    private BAMEntireDepthBins(int[][] binIndexes, float[][] binDepths) {
        this.binIndexes = binIndexes;
        this.binDepths = binDepths;
    }

    /**
     * Reads the sample's BAM or CRAM file (through the provider) from end to end. A file that
     * cannot be opened gives no depth; the tracks then ask for a local copy of it.
     */
    public static BAMEntireDepthBins load(BAMData bamData, NgsDataProvider ngsDataProvider, ChromosomeInfo[] chromosomes)
            throws IOException {
        SeekableStream stream;
        try {
            stream = ngsDataProvider.open(bamData.fileDbURI().get());
        } catch (IOException e) {
            // All-null sums give every chromosome empty arrays, so hasDepth is false everywhere.
            return fromSums(new long[chromosomes.length][]);
        }
        return compute(SamInputResource.of(stream), chromosomes);
    }

    /**
     * Counts every aligned base of the mapped, non-duplicate records, as the read tracks do.
     */
    public static BAMEntireDepthBins compute(SamInputResource input, ChromosomeInfo[] chromosomes) throws IOException {
        long[][] sums = new long[chromosomes.length][];
        try (SamReader reader = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT).open(input);
             SAMRecordIterator records = reader.iterator()) {
            int[] bamToNexus = invert(BAMLocalFileSelector.mapChromosomes(reader.getFileHeader().getSequenceDictionary(), chromosomes),
                    reader.getFileHeader().getSequenceDictionary().size());
            while (records.hasNext()) {
                SAMRecord record = records.next();
                // Unmapped, duplicate and unplaced records add nothing.
                if (record.getReadUnmappedFlag() || record.getDuplicateReadFlag() || record.getReferenceIndex() < 0) {
                    continue;
                }
                int chrom = bamToNexus[record.getReferenceIndex()];
                // A BAM sequence with no matching chromosome maps to -1 and is skipped.
                if (chrom < 0) {
                    continue;
                }
                if (sums[chrom] == null) {
                    // Arrays are made only for chromosomes with reads, sized to cover the whole
                    // chromosome: a size of 2500 gives bins 0 to 2.
                    sums[chrom] = new long[chromosomes[chrom].size / BIN_SIZE + 1];
                }
                for (AlignmentBlock block : record.getAlignmentBlocks()) {
                    // Blocks leave out deletions and clips, and the end passed is inclusive.
                    addBlock(sums[chrom], block.getReferenceStart(), block.getReferenceStart() + block.getLength() - 1);
                }
            }
        }
        return fromSums(sums);
    }

    /**
     * Reverses the chromosome-to-sequence map, leaving -1 for sequences no chromosome uses; if two
     * chromosomes map to one sequence, the later one wins.
     */
    private static int[] invert(int[] nexusToBam, int nBamSequences) {
        int[] bamToNexus = new int[nBamSequences];
        java.util.Arrays.fill(bamToNexus, -1);
        for (int c = 0; c < nexusToBam.length; c++) {
            if (nexusToBam[c] >= 0) {
                bamToNexus[nexusToBam[c]] = c;
            }
        }
        return bamToNexus;
    }

    private static void addBlock(long[] sums, int start, int end) {
        // A block 1995..2004 adds 5 to bin 1 (1995..1999) and 5 to bin 2; bins past the array end
        // are dropped.
        for (int b = start / BIN_SIZE; b <= end / BIN_SIZE && b < sums.length; b++) {
            int binStart = b * BIN_SIZE;
            int overlap = Math.min(end, binStart + BIN_SIZE - 1) - Math.max(start, binStart) + 1;
            sums[b] += overlap;
        }
    }

    private static BAMEntireDepthBins fromSums(long[][] sums) {
        int[][] indexes = new int[sums.length][];
        float[][] depths = new float[sums.length][];
        for (int c = 0; c < sums.length; c++) {
            // A first pass counts the non-zero bins to size the arrays, a second fills them in
            // ascending order, which the binary search relies on.
            long[] chromSums = sums[c] == null ? new long[0] : sums[c];
            int n = 0;
            for (long sum : chromSums) {
                if (sum > 0) {
                    n++;
                }
            }
            indexes[c] = new int[n];
            depths[c] = new float[n];
            int i = 0;
            for (int b = 0; b < chromSums.length; b++) {
                if (chromSums[b] > 0) {
                    indexes[c][i] = b;
                    // Aligned bases over the bin width give the mean depth: 30000 bases make 30.0.
                    depths[c][i] = (float) chromSums[b] / BIN_SIZE;
                    i++;
                }
            }
        }
        return new BAMEntireDepthBins(indexes, depths);
    }

    public boolean hasDepth(int chromIndex) {
        return chromIndex < binIndexes.length && binIndexes[chromIndex].length > 0;
    }

    /**
     * The mean depth over start..end (1-based, inclusive), counting the bins it overlaps in part
     * by their overlap.
     */
    public double getMeanDepth(int chromIndex, int start, int end) {
        if (!hasDepth(chromIndex) || end < start) {
            return 0.0;
        }
        double sum = 0.0;
        int[] indexes = binIndexes[chromIndex];
        // Only bins from start/1000 to end/1000 are visited, and missing bins count as zero; for
        // 1500..2499 over bins 1 and 2 of depth 10 and 20, 500 positions of each give
        // (5000+10000)/1000 = 15.
        for (int i = firstBinAtOrAfter(indexes, start / BIN_SIZE); i < indexes.length && indexes[i] <= end / BIN_SIZE; i++) {
            int binStart = indexes[i] * BIN_SIZE;
            int overlap = Math.min(end, binStart + BIN_SIZE - 1) - Math.max(start, binStart) + 1;
            sum += binDepths[chromIndex][i] * overlap;
        }
        return sum / (end - start + 1);
    }

    /**
     * The bins of the view spread over its pixel columns: each column gets the mean depth of the
     * nucleotides it covers; columns without reads stay null.
     */
    PixelDepthBin[] rebin(BAMPainter.View bpv) {
        // At least one column, so an empty view still gets an array.
        int nPixels = Math.max(1, bpv.viewWidth);
        double nucPerPixel = (bpv.chromRight - bpv.chromLeft) / nPixels;
        PixelDepthBin[] pixelBins = new PixelDepthBin[nPixels];
        if (!hasDepth(bpv.chromIndex) || nucPerPixel <= 0.0) {
            return pixelBins;
        }
        int[] indexes = binIndexes[bpv.chromIndex];
        float[] depths = binDepths[bpv.chromIndex];
        int firstBin = (int) Math.floor(bpv.chromLeft / BIN_SIZE);
        // Starts at the bin holding chromLeft and stops at the first bin starting at or past
        // chromRight.
        for (int i = firstBinAtOrAfter(indexes, firstBin); i < indexes.length && indexes[i] * (double) BIN_SIZE < bpv.chromRight; i++) {
            double binLeft = indexes[i] * (double) BIN_SIZE;
            double binRight = binLeft + BIN_SIZE;
            // For chromLeft 0, chromRight 4000 and 2 columns of 2000 nucleotides, bin 1 of depth
            // 10 spans columns 0 to 1; column 0 overlaps it by 1000 and gains 10000, column 1
            // overlaps by 0 and is skipped.
            int firstPixel = Math.max(0, (int) Math.floor((binLeft - bpv.chromLeft) / nucPerPixel));
            int lastPixel = Math.min(nPixels - 1, (int) Math.floor((binRight - bpv.chromLeft) / nucPerPixel));
            for (int p = firstPixel; p <= lastPixel; p++) {
                double pixLeft = bpv.chromLeft + p * nucPerPixel;
                double overlap = Math.min(binRight, pixLeft + nucPerPixel) - Math.max(binLeft, pixLeft);
                if (overlap > 0.0) {
                    if (pixelBins[p] == null) {
                        pixelBins[p] = new PixelDepthBin(0.0, nucPerPixel);
                    }
                    // mappedNucs sums depth times overlapping nucleotides over every bin touching
                    // the column.
                    pixelBins[p].mappedNucs += depths[i] * overlap;
                }
            }
        }
        return pixelBins;
    }

    /**
     * Lower-bound binary search: the index of the first entry not below bin, or indexes.length if
     * none.
     */
    private static int firstBinAtOrAfter(int[] indexes, int bin) {
        int lo = 0;
        int hi = indexes.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (indexes[mid] < bin) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }
}
