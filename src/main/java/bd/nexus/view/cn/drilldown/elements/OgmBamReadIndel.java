/*
 * Turns the CIGAR of an aligned optical-mapping record into indel marks and colours each by kind
 * and size. calcAll walks the CIGAR elements while tracking the reference position. It records a
 * deletion as the reference span it skips, and an insertion as the two reference positions on
 * either side of it. calcColor then gives each mark red for a deletion or green for an insertion,
 * more opaque the longer the indel is.
 */
package bd.nexus.view.cn.drilldown.elements;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * A stretch where a molecule's label spacing differs from the reference: the reference span
 * start..end that the molecule lacks (a deletion) or the two positions between which it has extra
 * length (an insertion).
 */
class OgmBamReadIndel {
    private static final OgmBamReadIndel[] EMPTY = new OgmBamReadIndel[0];
    private static final Color DELETION_COLOR = new Color(220, 60, 60);
    private static final Color INSERTION_COLOR = new Color(60, 160, 60);
    /**
     * Indels of this many nucleotides or more are drawn at full strength; smaller ones fade.
     */
    private static final double FULL_COLOR_LENGTH = 5000.0;

    private final int start;
    private final int end;
    private final int length;
    private final boolean deletion;

    OgmBamReadIndel(int start, int end, int length, boolean deletion) {
        this.start = start;
        this.end = end;
        this.length = length;
        this.deletion = deletion;
    }

    int getStart() {
        return start;
    }

    int getEnd() {
        return end;
    }

    Color calcColor() {
        Color base = deletion ? DELETION_COLOR : INSERTION_COLOR;
        // Alpha runs from 80 for a zero-length indel up to 255 at FULL_COLOR_LENGTH or more. For
        // example, 2500 nucleotides gives 80 + 175 × 0.5 = 167.5, which rounds to 168.
        int alpha = (int) Math.round(80 + 175 * Math.min(1.0, length / FULL_COLOR_LENGTH));
        return new Color(base.getRed(), base.getGreen(), base.getBlue(), alpha);
    }

    static OgmBamReadIndel[] calcAll(SAMRecord samRecord) {
        List<OgmBamReadIndel> indels = new ArrayList<>();
        // refPos is the reference position where the next element starts, 1-based as
        // getAlignmentStart gives it.
        int refPos = samRecord.getAlignmentStart();
        for (CigarElement element : samRecord.getCigar().getCigarElements()) {
            CigarOperator op = element.getOperator();
            int length = element.getLength();
            if (op == CigarOperator.D) {
                // A deletion of length 3 at refPos 100 covers reference positions 100..102.
                indels.add(new OgmBamReadIndel(refPos, refPos + length - 1, length, true));
            } else if (op == CigarOperator.I) {
                // An insertion takes no reference span, so it is placed between the base before
                // refPos and refPos itself.
                indels.add(new OgmBamReadIndel(refPos - 1, refPos, length, false));
            }
            // Only elements that consume the reference (M, D, N, =, X) advance refPos. I, S, H and
            // P do not, so an insertion does not shift the marks after it.
            if (op.consumesReferenceBases()) {
                refPos += length;
            }
        }
        return indels.toArray(EMPTY);
    }
}
