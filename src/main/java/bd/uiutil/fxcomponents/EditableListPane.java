/*
 * Builds a VBox with a header row (the title, then optional add and remove icon buttons) above a
 * multi-select ListView of strings. The pane keeps no list of its own. setItems swaps in the
 * caller's ObservableList, getElements returns whatever list the view shows, and removals made by
 * the remove button land directly in that list.
 */
package bd.uiutil.fxcomponents;

import bd.uiutil.UIResources;

import java.util.ArrayList;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * A titled list of strings. When editable, the title row has an add button, whose action the
 * owner supplies, and a remove button for the selected entries.
 */
public class EditableListPane extends VBox {

    private final ListView<String> listView = new ListView<>();
    /**
     * Created even when the pane is not editable, so setAddAction always has a target; it is
     * placed in the header only when editable.
     */
    private final Button addButton = new Button();

    public EditableListPane(String title, boolean editable) {
        super(1.0);
        FlowPane header = new FlowPane();
        header.setPadding(new Insets(3, 0, 4, 0));
        header.setHgap(4);
        header.getChildren().add(new Label(title));
        if (editable) {
            addButton.setGraphic(UIResources.loadIconFx("plus.png"));
            addButton.setTooltip(new Tooltip("Add"));
            addButton.getStyleClass().add("edit-button");

            Button removeButton = new Button();
            removeButton.setGraphic(UIResources.loadIconFx("minus.png"));
            removeButton.setTooltip(new Tooltip("Remove selected"));
            removeButton.getStyleClass().add("edit-button");
            // The binding follows the selection, so the button is enabled exactly while something
            // is selected.
            removeButton.disableProperty().bind(listView.getSelectionModel().selectedItemProperty().isNull());
            removeButton.setOnAction(event ->
                    listView.getItems().removeAll(new ArrayList<>(listView.getSelectionModel().getSelectedItems())));

            header.getChildren().addAll(addButton, removeButton);
        }
        // MULTIPLE selection lets the remove button delete several entries at once.
        listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        listView.setPrefHeight(120);
        getChildren().addAll(header, listView);
        // Gives the list all the extra height the parent offers; 120 is only its preferred height.
        VBox.setVgrow(listView, Priority.ALWAYS);
    }

    /** The list is shown and edited as is, so changes reach the caller's list. */
    public void setItems(ObservableList<String> items) {
        listView.setItems(items);
    }

    public ObservableList<String> getElements() {
        return listView.getItems();
    }

    public void setAddAction(EventHandler<ActionEvent> action) {
        addButton.setOnAction(action);
    }
}
