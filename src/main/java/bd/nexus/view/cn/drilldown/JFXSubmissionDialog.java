/*
 * Builds a window-modal dialog owned by the target list's window, holding the given content, a
 * submit button and Cancel. The result converter ties the chooser and the target together when the
 * dialog closes.
 */
package bd.nexus.view.cn.drilldown;

import bd.uiutil.fxcomponents.EditableListPane;

import java.util.Collection;
import java.util.function.Supplier;

import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Modality;

/**
 * Shows a chooser over the list it adds to: its button takes the chosen values from the chooser,
 * adds them to the target list and returns them; Cancel returns nothing.
 */
public class JFXSubmissionDialog<R extends Collection<String>> extends Dialog<R> {

    public JFXSubmissionDialog(String title, String buttonText, Node content, Node graphic,
                               EditableListPane target, Supplier<R> chooser) {
        setTitle(title);
        setGraphic(graphic);
        setResizable(true);
        // The target must already be in a scene with a window; otherwise getScene() returns null
        // and this line throws.
        initOwner(target.getScene().getWindow());
        initModality(Modality.WINDOW_MODAL);

        ButtonType submitType = new ButtonType(buttonText, ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(submitType, ButtonType.CANCEL);
        getDialogPane().setContent(content);

        setResultConverter(buttonType -> {
            // Any button but submit gives null, which showAndWait reports as an empty Optional,
            // and the target is left unchanged.
            if (buttonType != submitType) {
                return null;
            }
            // The chooser is read only on submit. Its values are added to the target before they
            // are returned.
            R chosen = chooser.get();
            target.getElements().addAll(chosen);
            return chosen;
        });
    }
}
