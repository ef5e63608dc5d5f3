/*
 * Sets up the shared KB action dialog with a Delete button that is always enabled. Its request is
 * the deleter's delete, which the parent runs off the JavaFX thread.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.kb.AuditForm;
import bd.nexus.view.cn.drilldown.kb.KbDeleter;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.layout.HBox;

/**
 * Shows an approved KB entry read-only and deletes it, with all its revisions.
 */
public class JFXDeleteDialog extends JFXKbActionDialog {

    public JFXDeleteDialog(String title, HBox eventUI, AuditForm auditForm, KbDeleter kbDeleter) {
        super(title, eventUI, auditForm, "Delete", new SimpleBooleanProperty(true), kbDeleter::delete);
        setHeaderText("Delete this entry and all its revisions from the KB?");
    }
}
