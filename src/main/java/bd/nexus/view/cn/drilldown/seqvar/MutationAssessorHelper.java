/*
 * Builds the list of Mutation Assessor predictions for one variant on one transcript. The
 * transcript's own prediction, when it has one, is wrapped and placed first, and the in silico
 * block's entries follow in their own order. The result is always a new list that the caller may
 * change.
 */
package bd.nexus.view.cn.drilldown.seqvar;

import bd.dbentities.io.iae.gson.BDIInSilico;
import bd.dbentities.io.iae.gson.BDIMutAssessor;
import bd.dbentities.io.iae.gson.IAETranscript;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Gathers the Mutation Assessor predictions of a variant: the prediction made for the transcript
 * shown, followed by those of the variant's in silico block.
 */
public class MutationAssessorHelper {

    public static List<BDIMutAssessor> getMutationAssessors(@Nullable BDIInSilico inSilico, IAETranscript transcript) {
        List<BDIMutAssessor> result = new ArrayList<>();
        if (transcript.hasMutationAssessorPrediction()) {
            result.add(new BDIMutAssessor(transcript.getMutationAssessorPrediction()));
        }
        // A null in silico block is allowed and leaves either the transcript's single entry or an
        // empty list.
        if (inSilico != null) {
            result.addAll(inSilico.getMutAssessors());
        }
        return result;
    }
}
