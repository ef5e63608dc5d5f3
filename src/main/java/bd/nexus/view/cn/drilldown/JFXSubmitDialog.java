/*
 * Sets up the shared KB action dialog with a Submit button bound to the submitter's canSubmit
 * value, so the button follows the forms' state. Its request is the submitter's submit.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.kb.AuditForm;
import bd.nexus.view.cn.drilldown.kb.KbEventSubmitter;

import javafx.scene.layout.HBox;

/**
 * Submits a new or modified KB entry once its forms can be submitted.
 */
public class JFXSubmitDialog extends JFXKbActionDialog {

    public JFXSubmitDialog(String title, HBox eventUI, AuditForm auditForm, KbEventSubmitter<?> kbEventSubmitter) {
        super(title, eventUI, auditForm, "Submit", kbEventSubmitter.canSubmit(), kbEventSubmitter::submit);
    }
}
