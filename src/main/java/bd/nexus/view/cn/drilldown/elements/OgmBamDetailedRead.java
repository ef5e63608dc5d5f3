/*
 * Builds the drawable form of one optical-mapping molecule from a SAM record. create derives the
 * labels and indels once. The constructor passes span, colour, strand, quality, deletions and
 * insertions on to BAMDetailedRead, and the getters hand out the stored arrays.
 */
package bd.nexus.view.cn.drilldown.elements;

import htsjdk.samtools.AlignmentBlock;
import htsjdk.samtools.SAMRecord;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * An optical-mapping molecule with its labels and indels. The molecule is stored as a read whose
 * bases are N except at its label sites, so each run of other bases aligned to the reference is
 * one label; a label whose bases have a mean quality of LABEL_RESOLVED_QUALITY or more was
 * resolved from its neighbours.
 */
class OgmBamDetailedRead extends BAMDetailedRead implements Comparable<OgmBamDetailedRead> {
    /**
     * Compared against the mean base quality of a label run, so a run is resolved when its quality
     * sum reaches this value times its length.
     */
    private static final int LABEL_RESOLVED_QUALITY = 20;
    /**
     * Shared empty result, also used as the element type for toArray.
     */
    private static final OgmLabel[] EMPTY_LABELS = new OgmLabel[0];

    private final OgmLabel[] ogmLabels;
    private final OgmBamReadIndel[] ogmIndels;

    private OgmBamDetailedRead(SAMRecord samRecord, OgmLabel[] ogmLabels, OgmBamReadIndel[] ogmIndels) {
        super(samRecord.getAlignmentStart(), samRecord.getAlignmentEnd(), OgmBamSimpleRead.moleculeColorOf(samRecord),
                samRecord.getReadNegativeStrandFlag(), ReadQuality.calc(samRecord), Deletion.calcAll(samRecord),
                Insertion.calcAll(samRecord));
        this.ogmLabels = ogmLabels;
        this.ogmIndels = ogmIndels;
    }

    static OgmBamDetailedRead create(SAMRecord samRecord) {
        return new OgmBamDetailedRead(samRecord, OgmLabel.calcAll(samRecord), OgmBamReadIndel.calcAll(samRecord));
    }

    OgmLabel[] getOgmLabels() {
        return ogmLabels;
    }

    OgmBamReadIndel[] getOgmIndels() {
        return ogmIndels;
    }

    @Override
    public int compareTo(OgmBamDetailedRead other) {
        return compare(this, other);
    }

    static class OgmLabel {
        private static final Color RESOLVED_COLOR = new Color(0, 90, 200);
        private static final Color UNRESOLVED_COLOR = new Color(120, 170, 230);

        private final int start;
        private final int end;
        private final boolean resolved;

        OgmLabel(int start, int end, boolean resolved) {
            this.start = start;
            this.end = end;
            this.resolved = resolved;
        }

        int getStart() {
            return start;
        }

        int getEnd() {
            return end;
        }

        boolean isResolved() {
            return resolved;
        }

        Color getColor() {
            // Same colours as the label layers in OgmBamDetailedDepthBin.
            return resolved ? RESOLVED_COLOR : UNRESOLVED_COLOR;
        }

        private static OgmLabel[] calcAll(SAMRecord samRecord) {
            byte[] bases = samRecord.getReadBases();
            // A record without stored bases yields no labels.
            if (bases.length == 0) {
                return EMPTY_LABELS;
            }
            byte[] qualities = samRecord.getBaseQualities();
            List<OgmLabel> labels = new ArrayList<>();
            // Runs are found per alignment block, so a run never spans a gap between blocks, and
            // bases outside aligned blocks never form labels.
            for (AlignmentBlock block : samRecord.getAlignmentBlocks()) {
                // getReadStart is 1-based; subtracting 1 makes it an index into bases and
                // qualities.
                int readOffset = block.getReadStart() - 1;
                int refStart = block.getReferenceStart();
                int runStart = -1;
                int qualitySum = 0;
                // The loop goes one past the block end so that a run reaching the end is closed in
                // the else branch.
                for (int i = 0; i <= block.getLength(); i++) {
                    boolean isLabelBase = i < block.getLength() && Character.toUpperCase((char) bases[readOffset + i]) != 'N';
                    if (isLabelBase) {
                        if (runStart < 0) {
                            runStart = i;
                            qualitySum = 0;
                        }
                        // Without stored qualities each base counts exactly the threshold, so
                        // every label is resolved.
                        qualitySum += qualities.length == 0 ? LABEL_RESOLVED_QUALITY : qualities[readOffset + i];
                    } else if (runStart >= 0) {
                        // Example: bases N A C G N from reference 500 give a run at i 1..3 and so
                        // a label 501..503, resolved when the three qualities add up to 60 or
                        // more, as 25, 18 and 20 (63) do.
                        int runLength = i - runStart;
                        labels.add(new OgmLabel(refStart + runStart, refStart + i - 1,
                                qualitySum >= LABEL_RESOLVED_QUALITY * runLength));
                        runStart = -1;
                    }
                }
            }
            return labels.toArray(EMPTY_LABELS);
        }
    }
}
