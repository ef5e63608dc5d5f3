/*
 * Holds one MetaLR prediction string, with a getter and no setter.
 */
package bd.dbentities.io.iae.gson;

/**
 * A MetaLR prediction of a variant as the predictor gives it.
 */
public class BDIMetaLR {

    private String prediction;

    public String getPrediction() {
        return prediction;
    }
}
