/*
 * Holds one Mutation Assessor prediction string, built either empty through the package-private
 * constructor or with a given prediction.
 */
package bd.dbentities.io.iae.gson;

/**
 * A Mutation Assessor prediction of a variant as the predictor gives it.
 */
public class BDIMutAssessor {

    private String prediction;

    BDIMutAssessor() {
    }

    public BDIMutAssessor(String prediction) {
        this.prediction = prediction;
    }

    public String getPrediction() {
        return prediction;
    }
}
