/*
 * Turns a SAM record into a stackable read: its span comes from the alignment start and end, its
 * colour from colorOf, and it sorts by start, then end.
 */
package bd.nexus.view.cn.drilldown.elements;

import htsjdk.samtools.SAMRecord;

/**
 * A sequencing read drawn as a bar coloured by strand.
 */
class NgsBamSimpleRead extends BAMSimpleRead implements Comparable<NgsBamSimpleRead> {

    NgsBamSimpleRead(SAMRecord samRecord) {
        super(samRecord.getAlignmentStart(), samRecord.getAlignmentEnd(), colorOf(samRecord));
    }

    @Override
    public int compareTo(NgsBamSimpleRead other) {
        return compare(this, other);
    }
}
