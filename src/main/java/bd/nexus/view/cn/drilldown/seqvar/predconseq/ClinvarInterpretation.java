/*
 * Maps a ClinVar review status text to its star count by looking for key phrases in it, after its
 * word separators are made uniform and the text is lower-cased. The order of the checks decides
 * which phrase wins.
 */
package bd.nexus.view.cn.drilldown.seqvar.predconseq;

import bd.nexus.transcripts.SeqVarInterestLevels;

/**
 * Reads the authority of a ClinVar record from its review status.
 */
public class ClinvarInterpretation {

    /**
     * ClinVar's star rating of a review status: practice guideline 4, expert panel 3, multiple
     * submitters without conflicts 2, a single submitter or conflicting interpretations 1, and 0
     * when no assertion criteria were given or the status is not recognised.
     */
    public static int computeNStars(String reviewStatus) {
        String status = SeqVarInterestLevels.uniformWordSeparators(reviewStatus).toLowerCase();
        if (status.contains("practice_guideline")) {
            return 4;
        }
        if (status.contains("expert_panel")) {
            return 3;
        }
        // This check comes before criteria_provided because a status such as no assertion criteria
        // provided also contains that phrase and must give 0, not one of the starred results.
        if (status.contains("no_assertion") || status.contains("no_interpretation")
                || status.contains("no_classification")) {
            return 0;
        }
        if (status.contains("criteria_provided")) {
            if (status.contains("multiple_submitters") && status.contains("no_conflicts")) {
                return 2;
            }
            if (status.contains("single_submitter") || status.contains("conflicting")) {
                return 1;
            }
        }
        return 0;
    }
}
