/*
 * Turns the action button into an asynchronous request driven by one working flag. The flag is set
 * on click and cleared on the JavaFX thread when the request ends. It drives the disabled state of
 * both buttons and of the content, and the wait cursor. Subclasses supply only the button text, an
 * enabled value and the request.
 */
package bd.nexus.view.cn.drilldown;

import bd.common.util.BdExecutorUtils;
import bd.dbentities.io.UserInputException;
import bd.nexus.view.cn.drilldown.kb.AuditForm;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.event.ActionEvent;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.HBox;

/**
 * A KB entry window whose action button sends a request to the KB. The request runs off the
 * JavaFX thread while the buttons wait; the window closes when it succeeds, and shows the error
 * and stays open when it fails.
 */
abstract class JFXKbActionDialog extends JFXViewOnlyDialog<ButtonType> {

    /**
     * True from the click until the outcome is handled on the JavaFX thread; every binding in the
     * constructor reads it.
     */
    private final SimpleBooleanProperty working = new SimpleBooleanProperty(false);

    JFXKbActionDialog(String title, HBox eventUI, AuditForm auditForm,
                      String actionText, ObservableBooleanValue enabled, Runnable request) {
        super(title, eventUI, auditForm, new ButtonType(actionText, ButtonBar.ButtonData.OK_DONE), ButtonType.CANCEL);
        // The action type is passed first, and the parent adds button types in the given order, so
        // index 0 is always it.
        ButtonType actionType = getDialogPane().getButtonTypes().get(0);

        Node actionButton = getDialogPane().lookupButton(actionType);
        // Enabled only while the subclass condition holds and no request is running.
        actionButton.disableProperty().bind(Bindings.not(enabled).or(working));
        // Cancel is disabled too, so the window cannot be dismissed through it while a request is
        // running.
        getDialogPane().lookupButton(ButtonType.CANCEL).disableProperty().bind(working);
        // The request reads the entry on another thread, so the forms wait too.
        getDialogPane().getContent().disableProperty().bind(working);
        getDialogPane().cursorProperty().bind(Bindings.when(working).then(Cursor.WAIT).otherwise(Cursor.DEFAULT));

        actionButton.addEventFilter(ActionEvent.ACTION, event -> {
            // Consuming the action stops the dialog's own button handling, which would close the
            // dialog at once; here the dialog closes only after the request succeeds.
            event.consume();
            working.set(true);
            // Runs on the shared pool so a slow KB call does not freeze the JavaFX thread.
            BdExecutorUtils.threadPool.execute(() -> {
                try {
                    request.run();
                    Platform.runLater(() -> {
                        // working is cleared on the JavaFX thread before closing or showing the
                        // error, so the bindings release where they are observed.
                        working.set(false);
                        setResult(actionType);
                        close();
                    });
                } catch (RuntimeException e) {
                    Platform.runLater(() -> {
                        working.set(false);
                        showError(e);
                    });
                }
            });
        });
    }

    private void showError(RuntimeException e) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.initOwner(getDialogPane().getScene().getWindow());
        alert.setTitle(getTitle());
        // UserInputException gets its own header. The text falls back to toString when the message
        // is null. The alert is owned by this dialog's window, so it shows over it and blocks
        // until dismissed.
        alert.setHeaderText(e instanceof UserInputException ? "The KB refused the request." : "The request to the KB failed.");
        alert.setContentText(e.getMessage() == null ? e.toString() : e.getMessage());
        alert.showAndWait();
    }
}
