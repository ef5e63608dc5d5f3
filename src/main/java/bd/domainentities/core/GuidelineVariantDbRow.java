/*
 * Holds one immutable guideline-variant row that can only be built through apply, which passes its
 * arguments unchanged to the private constructor.
 */
package bd.domainentities.core;

/**
 * One stored row of a sample's guideline variants: the variant's name and whether it was marked
 * detected or not detected.
 */
public class GuidelineVariantDbRow {

    private final String name;
    /**
     * The two flags are stored independently, so a row can carry both, either or neither of them
     * as given to apply.
     */
    private final boolean detected;
    private final boolean notDetected;

    private GuidelineVariantDbRow(String name, boolean detected, boolean notDetected) {
        this.name = name;
        this.detected = detected;
        this.notDetected = notDetected;
    }

    public String name() {
        return name;
    }

    public boolean detected() {
        return detected;
    }

    public boolean notDetected() {
        return notDetected;
    }

    public static GuidelineVariantDbRow apply(String name, boolean detected, boolean notDetected) {
        return new GuidelineVariantDbRow(name, detected, notDetected);
    }
}
