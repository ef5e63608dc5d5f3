/*
 * Lombok generates a getter and a setter for each of the four text fields, and every field starts
 * as an empty string rather than null.
 */
package legacy.bd.nexus.ui.sampledrilldown;

import lombok.Getter;
import lombok.Setter;

/**
 * The text shown for a call besides its region and value, kept so tables need not render the
 * notes, interpretation and audit log on every read.
 */
@Getter
@Setter
public class CallInfo {
    private String notes = "";
    private String variantInterpretation = "";
    private String auditLogs = "";
    private String classification = "";
}
