/*
 * Makes a bar for an optical-mapping molecule that spans its aligned reference start to end and is
 * coloured by mapping quality. Ordering is handed to BAMSimpleRead's compare.
 */
package bd.nexus.view.cn.drilldown.elements;

import htsjdk.samtools.SAMRecord;

import java.awt.Color;

/**
 * An optical-mapping molecule drawn as a bar; molecules that map equally well elsewhere are grey.
 */
class OgmBamSimpleRead extends BAMSimpleRead implements Comparable<OgmBamSimpleRead> {
    static final Color MOLECULE_COLOR = new Color(245, 215, 120);
    private static final Color AMBIGUOUS_MOLECULE_COLOR = new Color(215, 215, 215);

    OgmBamSimpleRead(SAMRecord samRecord) {
        super(samRecord.getAlignmentStart(), samRecord.getAlignmentEnd(), moleculeColorOf(samRecord));
    }

    static Color moleculeColorOf(SAMRecord samRecord) {
        // Only a mapping quality of exactly 0 turns the bar grey; any other quality keeps the
        // molecule colour.
        return samRecord.getMappingQuality() == 0 ? AMBIGUOUS_MOLECULE_COLOR : MOLECULE_COLOR;
    }

    @Override
    public int compareTo(OgmBamSimpleRead other) {
        return compare(this, other);
    }
}
