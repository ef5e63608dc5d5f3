package bd.nexus.view.cn.drilldown.seqvar.predconseq;

import bd.dbentities.io.iae.gson.IAEClinVar;
import bd.dbentities.io.iae.gson.IAECosmic;
import bd.dbentities.io.iae.gson.IAETranscript;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.transcripts.InterestLevel;
import bd.nexus.transcripts.SeqVarInterestLevels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Calculates labels for consequences, predictions, and similar annotations.
 * <p>
 * The transcript labels are ranked by the degree to which they inform us
 * about the pathogenicity of the sequence variant.
 *
 */
public class SeqVarTranscriptLabels {

    /**
     * Both placeholders are below every ranked ordinal, which start at 0. NO_TRANSCRIPT_ORDINAL is
     * lower still, so "no_transcripts" ranks under "no_consequences".
     */
    private static final int NO_CONSEQUENCE_ORDINAL = -1;
    private static final int NO_TRANSCRIPT_ORDINAL = -2;

    /**
     * @return the ranked labels that are not in-silico prediction labels
     */
    public static Set<String> getAllConsequenceNames() {
        // The key set is copied so the removals below leave the shared rank map untouched.
        Set<String> consequences = new HashSet<>(SeqVarInterestLevels.getLabelRankMap().keySet());
        for (ArrayList<String> interestList : SeqVarInterestLevels.IN_SILICO_INTEREST_LEVELS.values()) {
            interestList.forEach(consequences::remove);
        }
        return consequences;
    }

    /**
     * Calculate ordinal.
     *
     * @param prediction a string that may be a consequence or a prediction
     * @return the ordinal of the prediction or, if the string does not correspond
     * to a prediction, -1
     */
    public static int getPredictionRankOrdinal(String prediction) {
        // The label is normalised to lower case with uniform separators before lookup. An
        // unrecognised label returns -1 and logs a warning.
        String uniformLabel = SeqVarInterestLevels.uniformWordSeparators(prediction).toLowerCase();
        return getTranscriptRankOrdinal(uniformLabel);
    }

    /**
     * Returns the order to use by whatever is sorting transcript metadata from
     * most interesting to least interesting.
     *
     * @param transcriptLabel the label of transcript metadata, which may be a
     * transcript consequence or prediction
     * @return the ordinal of the label, a sequential integer starting from 0,
     * or -1 if the label is not recognized
     */
    public static int getTranscriptRankOrdinal(String transcriptLabel) {
        int result;
        SeqVarInterestLevels.LabelRank labelRank = SeqVarInterestLevels.getLabelRankMap().get(transcriptLabel);
        if (labelRank == null) {
            result = NO_CONSEQUENCE_ORDINAL;
            String msg = "Unrecognized transcript: " + transcriptLabel;
            Logger.getLogger(SeqVarTranscriptLabels.class.getPackage().getName()).log(Level.WARNING, msg);
        } else {
            result = labelRank.ordinal;
        }
        return result;
    }

    public static TranscriptLabel calcLabelForAllTranscripts(IAEVariant variant) {
        // start with the assumption that the highest scoring transcript
        // consequence is "no_transcripts" or "no_consequences"
        TranscriptLabel highestTranscriptLabel;
        if (variant.getAllTranscripts().isEmpty()) {
            highestTranscriptLabel = new TranscriptLabel(InterestLevel.NOT_INTERESTING, NO_TRANSCRIPT_ORDINAL, false, "no_transcripts");
        } else {
            highestTranscriptLabel = new TranscriptLabel(InterestLevel.NOT_INTERESTING, NO_CONSEQUENCE_ORDINAL, false, "no_consequences");
        }
        HashMap<String, Integer> labelCounts = new HashMap<>();
        ArrayList<String> bareLabels = new ArrayList<>();
        // find the most interesting transcript label and count ties on it
        for (IAETranscript transcript : variant.getAllTranscripts()) {
            // A label is bold only when the canonical flag is present and true.
            boolean isBold = transcript.hasIsCanonical() && transcript.getIsCanonical();
            bareLabels.clear();
            bareLabels.addAll(transcript.getConsequence());
            for (String bareLabel : bareLabels) {
                SeqVarInterestLevels.LabelRank labelRank = SeqVarInterestLevels.getLabelRankMap().get(bareLabel);
                if (labelRank == null) {
                    String msg = "Unrecognized transcript label (" + bareLabel + ")";
                    Logger.getLogger(InterestLevel.class.getPackage().getName()).log(Level.WARNING, msg);
                    continue;
                }
                TranscriptLabel transcriptLabel = new TranscriptLabel(labelRank.interestLevel, labelRank.ordinal, isBold, bareLabel);
                // During this loop every candidate has count 0, so only the ordinal and boldness
                // decide. The comparison is strictly greater, so among equal labels the first one
                // seen is kept.
                if (transcriptLabel.compareTo(highestTranscriptLabel) > 0) {
                    highestTranscriptLabel = transcriptLabel;
                }
                // Every recognised occurrence is counted across all transcripts, whether or not it
                // becomes the winner.
                labelCounts.merge(bareLabel, 1, Integer::sum);
            }
        }
        // Placeholder keys never enter labelCounts, so their count stays 0.
        Integer labelCount = labelCounts.get(highestTranscriptLabel.transcriptKey);
        if (labelCount != null) {
            highestTranscriptLabel.count = labelCount;
        }
        return highestTranscriptLabel;
    }

    /**
     *
     * @param variant variant record from the IAE. It contains a list of the
     * genetically associated conditions sourced from the NCBI Clinvar system.
     * Each such condition is assigned a clinical significance category string.
     * The rank of the variant corresponds to the rank of its most interesting
     * clinical significance category.
     * @return the rank associated with the most interesting clinical
     * significamce category.
     */
    public static InterestLevel calcInterestLevelOfClinVarRecords(IAEVariant variant) {
        // An empty ClinVar list yields UNKNOWN. Records are compared by enum ordinal here, whereas
        // ClinvarLabel uses InterestLevel.compare.
        InterestLevel highestInterestLevel = InterestLevel.UNKNOWN;
        // TODO: should combine significances rather than choosing max from bin?
        for (IAEClinVar clinVarRecord : variant.getClinVar()) {
            InterestLevel interestLevel = ClinvarLabel.calcInterestLevel(clinVarRecord);
            if (interestLevel.ordinal() > highestInterestLevel.ordinal()) {
                highestInterestLevel = interestLevel;
            }
        }
        return highestInterestLevel;
    }

    /**
     * Summarize the COSMIC records of a variant.
     *
     * @param variant variant record from the IAE. It contains a list of
     * records from the COSMIC system.
     * @return label containing count of records, the maximum sample count, the
     * maximum number of studies, and whether this variant is listed as
     * allele-specific
     */
    public static CosmicLabel calcLabelForAllCosmic(IAEVariant variant) {
        // A null COSMIC list gives 0 records and leaves both maxima at -1.
        int nRecords = variant.getCosmic() == null ? 0 : variant.getCosmic().size();
        // A value of -1 means no record supplied a sample count, or there were no records.
        long maxSampleCount = -1;
        long maxStudies = -1;
        boolean isAlleleSpecific = false;
        if (variant.getCosmic() != null) {
            for (IAECosmic record : variant.getCosmic()) {
                if (record.hasSampleCount()) {
                    long sampleCount = record.getSampleCount();
                    if (sampleCount > maxSampleCount) {
                        maxSampleCount = sampleCount;
                        // The allele-specific flag follows the record with the highest sample
                        // count.
                        isAlleleSpecific = record.hasIsAlleleSpecific() && record.getIsAlleleSpecific();
                    }
                }
                int nStudies = record.getStudies().size();
                if (nStudies > maxStudies) {
                    maxStudies = nStudies;
                    // Until any sample count is seen, the flag follows the record with the most
                    // studies instead. For example, A has 3 studies and no count, so A's flag is
                    // used; then B has count 10, so B's flag is used from then on.
                    if (maxSampleCount == -1) {
                        isAlleleSpecific = record.hasIsAlleleSpecific() && record.getIsAlleleSpecific();
                    }
                }
            }
        }
        CosmicLabel result = new CosmicLabel(nRecords, maxSampleCount, maxStudies, isAlleleSpecific);
        return result;
    }

}
