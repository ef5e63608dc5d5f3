/*
 * Both default methods post their work to the JavaFX thread and return at once. They act on
 * whatever getDialog returns when the posted task runs, and do nothing when it is null or not
 * showing.
 */
package bd.nexus.view.cn.drilldown;

import javafx.application.Platform;
import javafx.scene.control.Dialog;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Gives callers on any thread a hold on an open KB dialog; the work runs on the JavaFX thread.
 */
public interface KbDialogManipulator {

    /**
     * May return null; the default methods skip a null dialog.
     */
    Dialog<?> getDialog();

    default void dialogToFront() {
        Platform.runLater(() -> {
            Dialog<?> dialog = getDialog();
            if (dialog != null && dialog.isShowing()) {
                Window window = dialog.getDialogPane().getScene().getWindow();
                // Only a Stage can be de-iconified and raised; any other window just gets focus.
                if (window instanceof Stage) {
                    ((Stage) window).setIconified(false);
                    ((Stage) window).toFront();
                }
                window.requestFocus();
            }
        });
    }

    default void closeDialog() {
        Platform.runLater(() -> {
            Dialog<?> dialog = getDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.close();
            }
        });
    }
}
