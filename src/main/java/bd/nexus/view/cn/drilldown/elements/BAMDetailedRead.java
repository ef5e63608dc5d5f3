/*
 * Extends the simple read with strand, quality details and the reference ranges of its deletions
 * and insertions. Each is worked out from a SAMRecord's CIGAR by walking its elements while a
 * reference cursor advances from the alignment start. ReadQuality also advances a read cursor to
 * place each base quality at its reference position, and the depth bins use the deletions.
 */
package bd.nexus.view.cn.drilldown.elements;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A read with what its detailed drawing needs: strand, deletions, insertions and the qualities
 * shown in its tooltip.
 */
class BAMDetailedRead extends BAMSimpleRead {
    private final boolean onNegativeStrand;
    private final ReadQuality quality;
    private final Deletion[] deletions;
    private final Insertion[] insertions;

    BAMDetailedRead(int start, int end, Color color, boolean onNegativeStrand, ReadQuality quality,
                    Deletion[] deletions, Insertion[] insertions) {
        super(start, end, color);
        this.onNegativeStrand = onNegativeStrand;
        this.quality = quality;
        this.deletions = deletions;
        this.insertions = insertions;
    }

    boolean isOnNegativeStrand() {
        return onNegativeStrand;
    }

    ReadQuality getQuality() {
        return quality;
    }

    Deletion[] getDeletions() {
        return deletions;
    }

    Insertion[] getInsertions() {
        return insertions;
    }

    /**
     * The name, CIGAR and mapping quality of the read, and the base quality at each reference
     * position from its start to its end (-1 where the read has a deletion or skip).
     */
    static class ReadQuality {
        final String readName;
        final String cigarString;
        final int mapQuality;
        /**
         * Entry i belongs to reference position start+i of the read.
         */
        final byte[] baseQuality;

        ReadQuality(String readName, String cigarString, int mapQuality, byte[] baseQuality) {
            this.readName = readName;
            this.cigarString = cigarString;
            this.mapQuality = mapQuality;
            this.baseQuality = baseQuality;
        }

        /**
         * For a record at 100 with CIGAR 3M2D4M, the array has 9 entries: entries 0 to 2 take
         * qualities 0 to 2, entries 3 and 4 stay -1, and entries 5 to 8 take qualities 3 to 6.
         */
        static ReadQuality calc(SAMRecord samRecord) {
            int start = samRecord.getAlignmentStart();
            // Sized by the inclusive alignment span, so every reference-consuming element fits
            // inside it.
            byte[] byRefPos = new byte[samRecord.getAlignmentEnd() - start + 1];
            Arrays.fill(byRefPos, (byte) -1);
            byte[] baseQualities = samRecord.getBaseQualities();
            // An empty quality array leaves every position at -1.
            if (baseQualities.length > 0) {
                int readPos = 0;
                int refPos = start;
                for (CigarElement element : samRecord.getCigar().getCigarElements()) {
                    CigarOperator op = element.getOperator();
                    int length = element.getLength();
                    // Only elements consuming both read and reference (such as M, = and X) place
                    // qualities; insertions and soft clips advance the read cursor alone,
                    // deletions and skips the reference cursor alone.
                    if (op.consumesReadBases() && op.consumesReferenceBases()) {
                        for (int i = 0; i < length; i++) {
                            byRefPos[refPos - start + i] = baseQualities[readPos + i];
                        }
                    }
                    if (op.consumesReadBases()) {
                        readPos += length;
                    }
                    if (op.consumesReferenceBases()) {
                        refPos += length;
                    }
                }
            }
            return new ReadQuality(samRecord.getReadName(), samRecord.getCigarString(),
                    samRecord.getMappingQuality(), byRefPos);
        }
    }

    /**
     * Reference positions start..end (inclusive) that the read skips.
     */
    static class Deletion {
        /**
         * A record without deletions gets this shared empty array back from toArray.
         */
        private static final Deletion[] EMPTY = new Deletion[0];
        final int start;
        final int end;

        Deletion(int start, int end) {
            this.start = start;
            this.end = end;
        }

        static Deletion[] calcAll(SAMRecord samRecord) {
            List<Deletion> deletions = new ArrayList<>();
            int refPos = samRecord.getAlignmentStart();
            for (CigarElement element : samRecord.getCigar().getCigarElements()) {
                CigarOperator op = element.getOperator();
                // D and N both count as deletions: 5M3D2M starting at 100 gives one deletion
                // 105..107.
                if (op == CigarOperator.D || op == CigarOperator.N) {
                    deletions.add(new Deletion(refPos, refPos + element.getLength() - 1));
                }
                // Clips and insertions do not move the reference cursor.
                if (op.consumesReferenceBases()) {
                    refPos += element.getLength();
                }
            }
            return deletions.toArray(EMPTY);
        }
    }

    /**
     * Bases the read has between the reference positions leftNeighbor and rightNeighbor.
     */
    static class Insertion {
        private static final Insertion[] EMPTY = new Insertion[0];
        final int leftNeighbor;
        final int rightNeighbor;

        Insertion(int leftNeighbor, int rightNeighbor) {
            this.leftNeighbor = leftNeighbor;
            this.rightNeighbor = rightNeighbor;
        }

        static Insertion[] calcAll(SAMRecord samRecord) {
            List<Insertion> insertions = new ArrayList<>();
            int refPos = samRecord.getAlignmentStart();
            for (CigarElement element : samRecord.getCigar().getCigarElements()) {
                CigarOperator op = element.getOperator();
                if (op == CigarOperator.I) {
                    // An insertion sits between the position before refPos and refPos itself:
                    // 5M2I3M starting at 100 gives neighbours 104 and 105.
                    insertions.add(new Insertion(refPos - 1, refPos));
                }
                if (op.consumesReferenceBases()) {
                    refPos += element.getLength();
                }
            }
            return insertions.toArray(EMPTY);
        }
    }
}
