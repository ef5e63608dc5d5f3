/*
 * Holds one MetaSVM prediction string, with a getter and no setter.
 */
package bd.dbentities.io.iae.gson;

/**
 * A MetaSVM prediction of a variant as the predictor gives it.
 */
public class BDIMetaSVM {

    private String prediction;

    public String getPrediction() {
        return prediction;
    }
}
