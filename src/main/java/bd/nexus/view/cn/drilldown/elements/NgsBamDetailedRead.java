package bd.nexus.view.cn.drilldown.elements;

import htsjdk.samtools.AlignmentBlock;
import htsjdk.samtools.SAMRecord;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Represents an NGS read from a BAM file together with its mismatches
 * against the reference sequence.
 */
class NgsBamDetailedRead extends BAMDetailedRead implements Comparable<NgsBamDetailedRead> {
    /**
     * Used when a record has no base qualities. At 10 it is not below the painter's `< 10`
     * threshold, so such mismatches keep their upper-case colour.
     */
    private final static int DEFAULT_BASE_QUALITY = 10;
    private final Mismatch[] mismatches;

    private NgsBamDetailedRead(int start,
                               int end,
                               Color color,
                               boolean onNegativeStrand,
                               BAMDetailedRead.ReadQuality readQuality,
                               BAMDetailedRead.Deletion[] deletions,
                               BAMDetailedRead.Insertion[] insertions,
                               Mismatch[] mismatches) {
        super(start, end, color, onNegativeStrand, readQuality, deletions, insertions);
        this.mismatches = mismatches;
    }

    /**
     * Defines a sort order for NGS reads with increasing start, end, and height.
     *
     * @param other the other NGS read
     * @return negative for this NGS read before other NGS read
     *         positive for this NGS read after other NGS read
     *         zero for this NGS read tied with other NGS read
     */
    @Override
    public int compareTo(NgsBamDetailedRead other) {
        // Orders by start, then end, then stacking height. It returns 0 only when all three are
        // equal.
        int cmp = Integer.compare(start, other.start);
        if (cmp == 0) {
            cmp = Integer.compare(end, other.end);
            if (cmp == 0) {
                cmp = Integer.compare(height, other.height);
            }
        }
        return cmp;
    }

    /**
     * Creates an NGS read for a SAM record and the associated read request.
     *
     * @param samRecord    the SAM record
     * @param readsRequest the read request
     * @return the NGS read
     */
    static NgsBamDetailedRead create(SAMRecord samRecord, BAMDetailedReadsRequest readsRequest) {
        // htsjdk gives 1-based, inclusive alignment coordinates.
        int start = samRecord.getAlignmentStart();
        int end = samRecord.getAlignmentEnd();
        int refSubSeqStart = readsRequest.getStart();
        byte[] refSubSeq = readsRequest.getRefSubSeq();
        Color color = colorOf(samRecord);
        boolean onNegativeStrand = samRecord.getReadNegativeStrandFlag();
        BAMDetailedRead.ReadQuality readQuality = BAMDetailedRead.ReadQuality.calc(samRecord);
        BAMDetailedRead.Deletion[] deletions = BAMDetailedRead.Deletion.calcAll(samRecord);
        BAMDetailedRead.Insertion[] insertions = BAMDetailedRead.Insertion.calcAll(samRecord);
        // Mismatches are only found where the read overlaps refSubSeq. Bases outside the requested
        // range are never reported.
        Mismatch[] mismatches = Mismatch.calcAll(samRecord, refSubSeqStart, refSubSeq);
        return new NgsBamDetailedRead(start, end, color, onNegativeStrand, readQuality, deletions, insertions, mismatches);

    }

    /**
     * Gets this read's mismatches, the positions where the read's nucleotide
     * differs from the reference nucleotide.
     *
     * @return this read's mismatches
     */
    public Mismatch[] getMismatches() {
        return mismatches;
    }

    /** A mismatch between the read and the reference at a particular genomic position */
    static class Mismatch {
        /**
         * Shared zero-length array for toArray, so an empty result needs no new array.
         */
        private final static Mismatch[] EMPTY_MISMATCHES = new Mismatch[0];

        final int position;
        final byte base;
        final byte quality;

        private Mismatch(int position, byte base, byte quality) {
            this.position = position;
            this.base = base;
            this.quality = quality;
        }

        /**
         * Walks only the aligned blocks, so inserted and clipped bases are never counted as
         * mismatches. Returns an empty array when the record has no read bases.
         */
        private static Mismatch[] calcAll(SAMRecord samRecord,
                                          int refSubSeqStart,
                                          byte[] refSubSeq) {
            ArrayList<Mismatch> mismatchBuffer = new ArrayList<>();
            byte[] readBases = samRecord.getReadBases();
            byte[] baseQualities = samRecord.getBaseQualities();
            if (readBases.length > 0) {
                for (AlignmentBlock block : samRecord.getAlignmentBlocks()) {
                    int blockLen = block.getLength();
                    // Read coordinates in SAMRecord are 1-based
                    int readOffset = block.getReadStart() - 1;
                    // refSubSeqStart must be in the same 1-based coordinates as this value. For
                    // example, block start 1005 with refSubSeqStart 1000 gives offset 5, so i = 0
                    // compares against refSubSeq[5].
                    int refOffset = block.getReferenceStart();
                    int refSubOffset = refOffset - refSubSeqStart;
                    for (int i = 0; i < blockLen; i++) {
                        int readIndex = i + readOffset;
                        int refSubIndex = i + refSubOffset;
                        byte readNuc = readBases[readIndex];
                        // Skip positions outside the reference subsequence
                        if ((0 <= refSubIndex) && (refSubIndex < refSubSeq.length)) {
                            byte refNuc = refSubSeq[refSubIndex];
                            // Comparison ignores case, so a lower-case reference base matching an
                            // upper-case read base is not a mismatch.
                            if (Character.toUpperCase((char) readNuc) !=
                                    Character.toUpperCase((char) refNuc)) {
                                int refPos = i + refOffset;
                                // An empty quality array means the record carries no qualities. A
                                // non-empty one is indexed in step with readBases.
                                byte readQual = (baseQualities.length == 0)
                                        ? DEFAULT_BASE_QUALITY : baseQualities[readIndex];
                                mismatchBuffer.add(new Mismatch(refPos, readNuc, readQual));
                            }
                        }
                    }
                }
            }
            return mismatchBuffer.toArray(EMPTY_MISMATCHES);
        }
    }
}
