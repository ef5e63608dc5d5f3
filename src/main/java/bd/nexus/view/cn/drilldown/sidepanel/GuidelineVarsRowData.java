/*
 * Mutable answer for one guideline variant. The setters keep the two marks from both being true,
 * and they are package-private, so only this package changes answers.
 */
package bd.nexus.view.cn.drilldown.sidepanel;

/**
 * One variant of a guideline with the reviewer's answer: detected, not detected, or not yet
 * answered (both false).
 */
public class GuidelineVarsRowData {

    private final String name;
    private boolean detected;
    private boolean notDetected;

    public GuidelineVarsRowData(String name, boolean detected, boolean notDetected) {
        this.name = name;
        this.detected = detected;
        this.notDetected = notDetected;
    }

    public String getName() {
        return name;
    }

    public boolean isDetected() {
        return detected;
    }

    public boolean isNotDetected() {
        return notDetected;
    }

    /** Marking a variant detected clears its not-detected mark, and the other way round. */
    void setDetected(boolean detected) {
        // Clearing a mark touches only that mark, which is how a variant goes back to unanswered.
        this.detected = detected;
        if (detected) {
            notDetected = false;
        }
    }

    void setNotDetected(boolean notDetected) {
        this.notDetected = notDetected;
        if (notDetected) {
            detected = false;
        }
    }

    /**
     * False for a variant that has neither mark.
     */
    boolean isAnswered() {
        return detected || notDetected;
    }
}
