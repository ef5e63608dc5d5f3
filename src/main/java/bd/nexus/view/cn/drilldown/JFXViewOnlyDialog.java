/*
 * Lays out the event forms above the audit form in a resizable, modeless dialog. Subclasses pass
 * their own buttons through the package-private constructor, which adds them in the order given.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.kb.AuditForm;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

/**
 * A window showing a KB entry: the pane's forms above its audit form. It does not block the
 * sample review, so the tracks stay usable while it is open. This one only has Close.
 */
public class JFXViewOnlyDialog<R> extends Dialog<R> {

    public JFXViewOnlyDialog(String title, HBox eventUI, AuditForm auditForm) {
        this(title, eventUI, auditForm, ButtonType.CLOSE);
    }

    JFXViewOnlyDialog(String title, HBox eventUI, AuditForm auditForm, ButtonType... buttonTypes) {
        setTitle(title);
        setResizable(true);
        // JavaFX allows modality to be set only before the dialog is first shown, hence in the
        // constructor.
        initModality(Modality.NONE);

        VBox content = new VBox(10, eventUI, auditForm);
        // Only the event forms grow with the window; the audit form keeps its height, 10 pixels
        // below.
        VBox.setVgrow(eventUI, Priority.ALWAYS);
        getDialogPane().setContent(content);
        getDialogPane().getButtonTypes().addAll(buttonTypes);
    }
}
