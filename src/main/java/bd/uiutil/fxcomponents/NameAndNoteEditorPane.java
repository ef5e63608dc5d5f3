/*
 * Edits a list of entries through a two-column table of name and note plus a modal entry dialog,
 * and leaves what an entry is to subclasses through the abstract getters and factories. Add, edit
 * and link clicks all lead to showEntryDialog, which on OK calls processEntry to check the name,
 * then makeRowItem or updateRowItem to write the result into the table's list. Button visibility
 * combines the can-flags fixed in the constructor with the changeable editable flag. Dialogs and
 * alerts are owned by the open entry dialog if there is one, otherwise by this pane's window.
 */
package bd.uiutil.fxcomponents;

import bd.uiutil.UIResources;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Window;

import legacy.bd.util.Pair;

/**
 * A table of entries, each a name and a free-text note, with buttons to add, edit and remove
 * entries. Adding and editing open a dialog with a name field and a note area; its OK button runs
 * processEntry on the typed name, which turns it into the name value N or rejects it by
 * consuming the event, leaving the dialog open.
 *
 * @param <T> the entry type
 * @param <N> the name value processEntry makes from the typed name
 */
public abstract class NameAndNoteEditorPane<T, N> extends VBox {

    /**
     * Its items list is the only store of entries; getElements and setItems expose it directly.
     */
    private final TableView<T> table = new TableView<>();
    /**
     * canAdd, canRemove and canEdit are fixed at construction while editable can change later; a
     * button shows only when both its flag and editable are true.
     */
    private final boolean canAdd;
    private final boolean canRemove;
    private final boolean canEdit;
    private final Button addButton = new Button();
    private final Button editButton = new Button();
    private final Button removeButton = new Button();
    /**
     * Starts true, so at first the constructor's flags alone decide which buttons show.
     */
    private boolean editable = true;
    /** The add or edit dialog while it is open, so messages raised from it stay on top of it. */
    private Dialog<ButtonType> openEntryDialog;

    /**
     * @param canAdd    whether entries may be added
     * @param canRemove whether entries may be removed
     * @param canEdit   whether the name and note of an entry may be changed
     * @param header    shown at the left of the button row
     */
    protected NameAndNoteEditorPane(List<T> initialValues, boolean canAdd, boolean canRemove, boolean canEdit, Node header) {
        super(1.0);
        this.canAdd = canAdd;
        this.canRemove = canRemove;
        this.canEdit = canEdit;
        // The initial values are copied into a new observable list, so later changes to
        // initialValues do not reach the table.
        table.setItems(FXCollections.observableArrayList(initialValues));
        // initTable calls getColumnName and itemNamePlural during construction, so overrides must
        // not depend on fields that the subclass constructor assigns.
        initTable();
        initButtons();

        HBox headerRow = new HBox(4, header, addButton, editButton, removeButton);
        headerRow.setPadding(new Insets(3, 0, 4, 0));
        getChildren().addAll(headerRow, table);
        VBox.setVgrow(table, Priority.ALWAYS);
        // Applies the visibility rules once the buttons exist.
        updateButtons();
    }

    public abstract String getDisplayName(T item);

    /**
     * first is the name placed in the dialog's name field; second is the note shown in the Note
     * column and in the note area.
     */
    public abstract Pair<String, String> getNameAndNote(T item);

    public abstract String getColumnName();

    /**
     * Returns the name value for the typed name, or null after consuming e when the name is not
     * accepted. rowIndex is the edited entry's index in getElements(), or -1 for a new entry.
     */
    public abstract N processEntry(TableView<T> table, ActionEvent e, String name, int rowIndex);

    /**
     * Called only after processEntry returned a non-null name and the user confirmed with OK.
     */
    public abstract T makeRowItem(N name, String note);

    /** Returns the entry that replaces item at its place in the list. */
    public abstract T updateRowItem(T item, N name, String note);

    /**
     * A subclass can override this, e.g. to install HyperlinkedNameCell so names become clickable.
     */
    protected void setNameColCellFactory(TableColumn<T, T> col) {
        col.setCellFactory(column -> new WrappingTextCell<>() {
            @Override
            String text(T item) {
                return getDisplayName(item);
            }
        });
    }

    public void addComparator(TableView<T> table, TableColumn<T, T> column) {
        // Compares display names ignoring case; the column's values are whole entries, so the
        // comparator receives entries, not strings.
        column.setComparator(Comparator.comparing(this::getDisplayName, String.CASE_INSENSITIVE_ORDER));
    }

    /**
     * Used in the placeholder of an empty table, e.g. "No entries".
     */
    protected String itemNamePlural() {
        return "entries";
    }

    /** The list is shown and edited as is, so changes reach the caller's list. */
    public void setItems(ObservableList<T> items) {
        // Entries added or removed after this call go to the given list.
        table.setItems(items);
    }

    public ObservableList<T> getElements() {
        return table.getItems();
    }

    /** Turns the add, edit and remove buttons the constructor allowed on or off. */
    public void setEditable(boolean editable) {
        // Only the buttons are refreshed here; links read the flag when clicked, so a link opened
        // after setEditable(false) shows a read-only dialog.
        this.editable = editable;
        updateButtons();
    }

    public Optional<ButtonType> showConfirmationDialog(String message, String title) {
        return showConfirmationDialog(message, title, false);
    }

    /** With withCancel the message can be declined; the answer is the button pressed. */
    public Optional<ButtonType> showConfirmationDialog(String message, String title, boolean withCancel) {
        Alert alert = withCancel
                ? new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.OK, ButtonType.CANCEL)
                : new Alert(Alert.AlertType.NONE, message, ButtonType.OK);
        alert.setTitle(title);
        // A null header text leaves only the message, with no header area.
        alert.setHeaderText(null);
        // Owned by the entry dialog while one is open, so the alert appears above it; it has no
        // owner when the pane is not yet in a window.
        Window owner = dialogOwner();
        if (owner != null) {
            alert.initOwner(owner);
        }
        return alert.showAndWait();
    }

    /**
     * Shows the entry's display name as a link that opens the entry: for editing where editing
     * is on, otherwise to read its name and note.
     */
    public class HyperlinkedNameCell extends TableCell<T, T> {
        @Override
        protected void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setGraphic(null);
            } else {
                // A new link is made on each update, and wrapping lets long names span several
                // lines.
                Hyperlink link = new Hyperlink(getDisplayName(item));
                link.setWrapText(true);
                // The item and its index are read at click time because cells are reused for other
                // rows. The dialog is read-only unless both canEdit and editable are true.
                link.setOnAction(event -> showEntryDialog(getItem(), getElements().indexOf(getItem()),
                        !(canEdit && editable)));
                setGraphic(link);
            }
        }
    }

    private void initTable() {
        TableColumn<T, T> nameCol = new TableColumn<>(getColumnName());
        // The column value is the whole entry, so the cell factory and comparator can reach any
        // part of it.
        nameCol.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue()));
        setNameColCellFactory(nameCol);
        addComparator(table, nameCol);

        TableColumn<T, String> noteCol = new TableColumn<>("Note");
        // The Note column shows the second element of the pair.
        noteCol.setCellValueFactory(c -> new ReadOnlyStringWrapper(getNameAndNote(c.getValue()).second));
        noteCol.setCellFactory(column -> new WrappingTextCell<>() {
            @Override
            String text(String note) {
                return note;
            }
        });

        table.getColumns().add(nameCol);
        table.getColumns().add(noteCol);
        // Extra width goes to the last column, the note.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.setPlaceholder(new Label("No " + itemNamePlural()));
        table.setPrefHeight(150);
    }

    private void initButtons() {
        addButton.setGraphic(UIResources.loadIconFx("plus.png"));
        addButton.setTooltip(new Tooltip("Add"));
        // Index -1 marks a new entry for processEntry.
        addButton.setOnAction(event -> showEntryDialog(null, -1, false));

        editButton.setGraphic(UIResources.loadIconFx("edit.png"));
        editButton.setTooltip(new Tooltip("Edit selected"));
        editButton.setOnAction(event -> editSelected());

        removeButton.setGraphic(UIResources.loadIconFx("minus.png"));
        removeButton.setTooltip(new Tooltip("Remove selected"));
        removeButton.setOnAction(event -> removeSelected());

        for (Button button : new Button[] {addButton, editButton, removeButton}) {
            button.getStyleClass().add("edit-button");
        }
        // Edit and remove act on the single selected item, so both are disabled while nothing is
        // selected.
        editButton.disableProperty().bind(table.getSelectionModel().selectedItemProperty().isNull());
        removeButton.disableProperty().bind(table.getSelectionModel().selectedItemProperty().isNull());
    }

    private void updateButtons() {
        show(addButton, canAdd && editable);
        show(editButton, canEdit && editable);
        show(removeButton, canRemove && editable);
    }

    private static void show(Node node, boolean visible) {
        node.setVisible(visible);
        // Unmanaged as well as invisible, so hidden buttons take no room in the header row.
        node.setManaged(visible);
    }

    private void editSelected() {
        T item = table.getSelectionModel().getSelectedItem();
        // indexOf finds the first equal entry, so when several entries are equal, the first one is
        // the one replaced.
        showEntryDialog(item, getElements().indexOf(item), false);
    }

    private void removeSelected() {
        T item = table.getSelectionModel().getSelectedItem();
        // Removes only after an explicit OK; remove drops the first entry equal to the item.
        Optional<ButtonType> answer = showConfirmationDialog("Remove " + getDisplayName(item) + "?", "Remove", true);
        if (answer.isPresent() && answer.get() == ButtonType.OK) {
            getElements().remove(item);
        }
    }

    /** item is null to add a new entry. */
    private void showEntryDialog(T item, int rowIndex, boolean readOnly) {
        // A new entry starts with an empty name and an empty note.
        Pair<String, String> nameAndNote = item == null ? null : getNameAndNote(item);
        TextField nameField = new TextField(nameAndNote == null ? "" : nameAndNote.first);
        TextArea noteArea = new TextArea(nameAndNote == null ? "" : nameAndNote.second);
        noteArea.setWrapText(true);
        noteArea.setPrefRowCount(6);
        nameField.setEditable(!readOnly);
        noteArea.setEditable(!readOnly);

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        grid.addRow(0, new Label(getColumnName()), nameField);
        grid.addRow(1, new Label("Note"), noteArea);
        GridPane.setHgrow(nameField, Priority.ALWAYS);
        GridPane.setHgrow(noteArea, Priority.ALWAYS);

        Dialog<ButtonType> dialog = new Dialog<>();
        // The title is the column name alone when read-only, otherwise it is prefixed with Add or
        // Edit, e.g. "Edit Name" for a column called Name.
        dialog.setTitle(readOnly ? getColumnName() : (item == null ? "Add " : "Edit ") + getColumnName());
        dialog.getDialogPane().setContent(grid);
        Window owner = dialogOwner();
        if (owner != null) {
            dialog.initOwner(owner);
        }

        // Read-only dialogs offer only Close and return before any checking or write-back.
        if (readOnly) {
            dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
            dialog.showAndWait();
            return;
        }

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        // OK stays disabled while the trimmed name is blank, so processEntry never receives an
        // empty name.
        okButton.disableProperty().bind(Bindings.createBooleanBinding(
                () -> nameField.getText().trim().isEmpty(), nameField.textProperty()));
        // A one-element array because the lambda cannot assign to a local variable; it holds the
        // value from the latest OK press.
        Object[] accepted = new Object[1];
        // An event filter runs before the dialog's own OK handling, so consuming the event here
        // keeps the dialog open when processEntry rejects the name.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            N name = processEntry(table, event, nameField.getText().trim(), rowIndex);
            if (name == null) {
                event.consume();
            }
            // Overwritten on every OK press, so after a rejected try followed by an accepted one,
            // only the accepted value is used.
            accepted[0] = name;
        });

        // Set while the dialog is shown so that dialogOwner gives processEntry's alerts this
        // dialog as owner; finally clears it even if showing throws.
        openEntryDialog = dialog;
        Optional<ButtonType> result;
        try {
            result = dialog.showAndWait();
        } finally {
            openEntryDialog = null;
        }
        // Writes back only on OK with an accepted name; Cancel or closing the window leaves the
        // list untouched.
        if (result.isPresent() && result.get() == ButtonType.OK && accepted[0] != null) {
            @SuppressWarnings("unchecked")
            N name = (N) accepted[0];
            // The note is taken untrimmed, unlike the name.
            String note = noteArea.getText();
            if (item == null) {
                getElements().add(makeRowItem(name, note));
            } else {
                // set at rowIndex keeps the entry in its place in the list.
                getElements().set(rowIndex, updateRowItem(item, name, note));
            }
        }
    }

    private Window dialogOwner() {
        // Uses this pane's window when no entry dialog is open or its pane has no scene, and
        // returns null when the pane itself has no scene.
        if (openEntryDialog != null && openEntryDialog.getDialogPane().getScene() != null) {
            return openEntryDialog.getDialogPane().getScene().getWindow();
        }
        return getScene() == null ? null : getScene().getWindow();
    }

    /** Shows text that wraps to the column width, so long notes make taller rows. */
    private abstract class WrappingTextCell<V> extends TableCell<T, V> {
        /**
         * One Text node per cell is reused; each update changes only its string.
         */
        private final Text text = new Text();

        WrappingTextCell() {
            // Bound, so the text wraps 10 pixels short of the cell width and follows column
            // resizes.
            text.wrappingWidthProperty().bind(widthProperty().subtract(10));
        }

        abstract String text(V value);

        @Override
        protected void updateItem(V value, boolean empty) {
            super.updateItem(value, empty);
            if (empty || value == null) {
                setGraphic(null);
            } else {
                text.setText(text(value));
                setGraphic(text);
            }
        }
    }
}
