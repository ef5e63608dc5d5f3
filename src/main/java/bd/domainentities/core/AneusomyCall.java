/*
 * Read-only view of one aneusomy call; with no setters, its fields come from the stored document
 * it is read from.
 */
package bd.domainentities.core;

/**
 * The aneusomy call of one chromosome or arm: 1 gain, -1 loss, 0 none, UNDEFINED_CALL() when it
 * could not be computed; with the copy-number estimate and the confidence of the call.
 */
public class AneusomyCall {

    private int aneusomy;
    private double estimateCopyNum;
    private double confidence;

    public static int UNDEFINED_CALL() {
        // Integer.MIN_VALUE lies outside 1, 0 and -1, so it cannot be mistaken for a call.
        return Integer.MIN_VALUE;
    }

    public int aneusomy() {
        return aneusomy;
    }

    public double estimateCopyNum() {
        return estimateCopyNum;
    }

    public double confidence() {
        return confidence;
    }
}
