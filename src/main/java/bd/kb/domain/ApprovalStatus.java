/*
 * Each constant carries its shown label; TO_BE_REVIEWED is shown as "Pending".
 */
package bd.kb.domain;

public enum ApprovalStatus {
    APPROVED("Approved"),
    TO_BE_REVIEWED("Pending");

    public final String displayName;

    ApprovalStatus(String displayName) {
        this.displayName = displayName;
    }
}
