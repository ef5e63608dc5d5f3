/*
 * Holds a read's span and colour and assigns reads to stack rows for drawing; compare orders reads
 * by start, then end, which is the order calcStacking needs.
 */
package bd.nexus.view.cn.drilldown.elements;

import htsjdk.samtools.SAMRecord;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * One aligned read: its reference span start..end (1-based, inclusive), its colour, and the row
 * of the read stack it was put in.
 */
class BAMSimpleRead {
    private static final Color FORWARD_COLOR = new Color(230, 150, 150);
    private static final Color REVERSE_COLOR = new Color(150, 150, 230);
    private static final Color AMBIGUOUS_COLOR = new Color(215, 215, 215);
    /**
     * Reads on one row keep at least this many nucleotides between them, so neighbours stay
     * apart on screen.
     */
    private static final int STACK_GAP = 2;

    final int start;
    final int end;
    final Color color;
    /**
     * Holds the stack row that calcStacking sets, counting from 0.
     */
    int height;

    BAMSimpleRead(int start, int end, Color color) {
        this.start = start;
        this.end = end;
        this.color = color;
    }

    /**
     * Reads that map equally well elsewhere (mapping quality 0) are grey; others follow their
     * strand.
     */
    static Color colorOf(SAMRecord samRecord) {
        if (samRecord.getMappingQuality() == 0) {
            return AMBIGUOUS_COLOR;
        }
        return samRecord.getReadNegativeStrandFlag() ? REVERSE_COLOR : FORWARD_COLOR;
    }

    /**
     * Puts each read, in order of start, on the lowest row whose last read ends before it, and
     * returns the number of rows used.
     */
    static int calcStacking(BAMSimpleRead[] sortedReads) {
        // rowEnds[r] is the end of the last read placed on row r.
        List<Integer> rowEnds = new ArrayList<>();
        for (BAMSimpleRead read : sortedReads) {
            int row = 0;
            // Example with a gap of 2: after a read 1..10 on row 0, a read starting at 12 is too
            // close (10 + 2 >= 12) and goes to row 1, while a read starting at 13 fits on row 0.
            while (row < rowEnds.size() && rowEnds.get(row) + STACK_GAP >= read.start) {
                row++;
            }
            if (row == rowEnds.size()) {
                rowEnds.add(read.end);
            } else {
                rowEnds.set(row, read.end);
            }
            read.height = row;
        }
        // An empty array gives 0 rows.
        return rowEnds.size();
    }

    static int compare(BAMSimpleRead a, BAMSimpleRead b) {
        int cmp = Integer.compare(a.start, b.start);
        return cmp != 0 ? cmp : Integer.compare(a.end, b.end);
    }
}
