/*
 * Holds one transcript's annotations as read, with null for each missing field. The has methods
 * test presence before the matching getter is used, and the list getter returns an empty list for
 * null. The FATHMM and Mutation Assessor scores and predictions are the only fields with setters,
 * so they can be filled in after reading.
 */
package bd.dbentities.io.iae.gson;

import java.util.Collections;
import java.util.List;

/**
 * A transcript hit by a variant: its id (with version), gene symbol, HGVS names, consequences
 * (Sequence Ontology terms) and the predictions made for it.
 */
public class IAETranscript {

    /** A transcript with no values, for variants that have none to show. */
    public static final IAETranscript EMPTY = new IAETranscript();

    private String transcript;
    private String hgnc;
    private String hgvsc;
    private String hgvsp;
    private List<String> consequence;
    /**
     * Boxed, so an unknown canonical flag stays null; hasIsCanonical tells that apart from false.
     */
    private Boolean isCanonical;
    private String polyPhenPrediction;
    private String siftPrediction;
    /**
     * Score and prediction are separate fields; hasFathmmPrediction looks only at the prediction,
     * so a score can be present without it.
     */
    private Double fathmmScore;
    private String fathmmPrediction;
    private Double mutationAssessorScore;
    private String mutationAssessorPrediction;

    public String getTranscript() {
        return transcript;
    }

    /** The id without its version: "NM_000546" for "NM_000546.6". */
    public String getTranscriptWithoutVer() {
        // Cuts at the last dot, so an id without a dot comes back whole, while "ABC.1.2" gives
        // "ABC.1".
        int dot = transcript.lastIndexOf('.');
        return dot < 0 ? transcript : transcript.substring(0, dot);
    }

    public boolean hasHgnc() {
        return hgnc != null;
    }

    public String getHgnc() {
        return hgnc;
    }

    public String getHgvsc() {
        return hgvsc;
    }

    public String getHgvsp() {
        return hgvsp;
    }

    public boolean hasConsequence() {
        // An empty list counts as no consequence here, while hasHgnc only tests for null.
        return consequence != null && !consequence.isEmpty();
    }

    public List<String> getConsequence() {
        return consequence == null ? Collections.emptyList() : consequence;
    }

    public boolean hasIsCanonical() {
        return isCanonical != null;
    }

    public Boolean getIsCanonical() {
        return isCanonical;
    }

    public String getPolyPhenPrediction() {
        return polyPhenPrediction;
    }

    public String getSiftPrediction() {
        return siftPrediction;
    }

    public boolean hasFathmmPrediction() {
        return fathmmPrediction != null;
    }

    public Double getFathmmScore() {
        return fathmmScore;
    }

    public void setFathmmScore(Double fathmmScore) {
        this.fathmmScore = fathmmScore;
    }

    public String getFathmmPrediction() {
        return fathmmPrediction;
    }

    public void setFathmmPrediction(String fathmmPrediction) {
        this.fathmmPrediction = fathmmPrediction;
    }

    public boolean hasMutationAssessorPrediction() {
        return mutationAssessorPrediction != null;
    }

    public Double getMutationAssessorScore() {
        return mutationAssessorScore;
    }

    public void setMutationAssessorScore(Double mutationAssessorScore) {
        this.mutationAssessorScore = mutationAssessorScore;
    }

    public String getMutationAssessorPrediction() {
        return mutationAssessorPrediction;
    }

    public void setMutationAssessorPrediction(String mutationAssessorPrediction) {
        this.mutationAssessorPrediction = mutationAssessorPrediction;
    }
}
