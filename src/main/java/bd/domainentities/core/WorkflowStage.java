/*
 * Holds the name of the stage an item has before any review.
 */
package bd.domainentities.core;

public final class WorkflowStage {

    private WorkflowStage() {
    }

    public static String NOT_REVIEWED() {
        return "Not Reviewed";
    }
}
