/*
 * Shows the interpretation HTML in one of two ways. While editable, an HTMLEditor's Save button
 * hands the current HTML to onSave; otherwise a WebView only displays it. Both take EDITOR_HEIGHT
 * as preferred height and grow to fill the box.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.web.HTMLEditor;
import javafx.scene.web.WebView;

/**
 * The variant interpretation of an event as formatted text: an editor with a Save button while it
 * may be changed, otherwise a read-only view.
 */
class VariantInterpretationEditCell extends VBox {

    /**
     * Also the minimum height of the notes wrapper in SvVariantDetails, and the base of the
     * standalone dialog height in VariantTabsPane.
     */
    static final double EDITOR_HEIGHT = 250;

    VariantInterpretationEditCell(String html, boolean editable, Consumer<String> onSave) {
        setSpacing(4);
        if (editable) {
            HTMLEditor editor = new HTMLEditor();
            editor.setHtmlText(html);
            editor.setPrefHeight(EDITOR_HEIGHT);
            VBox.setVgrow(editor, Priority.ALWAYS);
            Button save = new Button("Save");
            // The text is read at click time, so onSave gets the edited HTML rather than the
            // initial one. Each click calls onSave again.
            save.setOnAction(event -> onSave.accept(editor.getHtmlText()));
            HBox buttons = new HBox(save);
            buttons.setAlignment(Pos.CENTER_RIGHT);
            getChildren().addAll(editor, buttons);
        } else {
            WebView view = new WebView();
            // loadContent renders the string as a page in the WebView's engine.
            view.getEngine().loadContent(html);
            view.setPrefHeight(EDITOR_HEIGHT);
            VBox.setVgrow(view, Priority.ALWAYS);
            getChildren().add(view);
        }
    }
}
