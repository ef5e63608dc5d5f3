/*
 * Holds one transcript consequence or prediction key with its interest level, rank, a flag for a
 * canonical transcript, and a tie count. Labels order by rank, then by the canonical flag, then by
 * count, and equality follows that order. Display name and source are looked up from
 * SeqVarInterestLevels by the key.
 */
package bd.nexus.view.cn.drilldown.seqvar.predconseq;

import bd.nexus.transcripts.InterestLevel;
import bd.nexus.transcripts.SeqVarInterestLevels;

/**
 * A container-class for identifying the most interesting transcript associated
 * with a sequence variant. A TranscriptLabel is bold if it is associated with a
 * canonical transcript.
 */
public class TranscriptLabel implements Comparable<TranscriptLabel> {

    public final InterestLevel interestLevel;
    public final int ordinal;
    public final boolean isBold;
    public final String transcriptKey;
    /**
     * Package-visible and mutable; SeqVarTranscriptLabels sets it after picking the best label,
     * and it stays 0 otherwise.
     */
    int count = 0;

    TranscriptLabel(InterestLevel interestLevel, int ordinal, boolean isBold, String transcriptKey) {
        super();
        this.interestLevel = interestLevel;
        this.ordinal = ordinal;
        this.isBold = isBold;
        this.transcriptKey = transcriptKey;
    }

    @Override
    public int compareTo(TranscriptLabel that) {
        int cmp = this.ordinal - that.ordinal;
        if (cmp == 0) {
            // Breaks rank ties in favour of canonical transcripts: ordinal 5 bold against ordinal
            // 5 not bold gives 1.
            cmp = (this.isBold ? 1 : 0) - (that.isBold ? 1 : 0);
        }
        if (cmp == 0) {
            cmp = count - that.count;
        }
        return cmp;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TranscriptLabel) {
            TranscriptLabel other = (TranscriptLabel) obj;
            return this.compareTo(other) == 0;
        }
        return false;
    }

    public String getDisplayName() {
        return SeqVarInterestLevels.predictionOrConsequenceName(transcriptKey, true);
    }

    public String getSource() {
        return SeqVarInterestLevels.predictionOrConsequenceSource(transcriptKey, true);
    }
}
