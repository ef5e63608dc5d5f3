/*
 * Sets up the shared KB action dialog with an Approve button that is always enabled. Its request
 * is the reviewer's approve, which the parent runs off the JavaFX thread.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.kb.AuditForm;
import bd.nexus.view.cn.drilldown.kb.KbReviewer;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.layout.HBox;

/**
 * Shows a pending KB entry read-only and approves it.
 */
public class JFXReviewDialog extends JFXKbActionDialog {

    public JFXReviewDialog(String title, HBox eventUI, AuditForm auditForm, KbReviewer kbReviewer) {
        super(title, eventUI, auditForm, "Approve", new SimpleBooleanProperty(true), kbReviewer::approve);
    }
}
