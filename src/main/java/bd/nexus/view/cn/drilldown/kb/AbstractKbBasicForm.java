/*
 * Lays out the common part of a KB entry form in a two-column grid of titles and fields, and ties
 * each control to a model property through sync. Subclasses supply the classification choices and
 * insert their own rows. initComponents fixes the row order, and setEditable switches every
 * control between editing and read-only.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.uiutil.fxcomponents.BasicKbFormDelegator;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

/**
 * The KB form shown at the left of a KB pane: the label and classification of the entry, the
 * rows of its kind, and its note and interpretation.
 */
abstract class AbstractKbBasicForm extends AbstractKbForm {
    /**
     * Package-visible so the subclasses can ask it for their option lists.
     */
    final BasicKbFormDelegator delegator;
    private final TextField labelField = new TextField();
    private final ComboBox<String> classificationBox = new ComboBox<>();
    private final TextArea noteArea = new TextArea();
    private final TextArea interpretationArea = new TextArea();
    /**
     * Next free grid row. addRow takes it and moves it on, so rows appear in the order they are
     * added.
     */
    private int rowCount = 0;

    AbstractKbBasicForm(BooleanProperty editableProperty, BasicKbFormDelegator delegator) {
        super(editableProperty);
        this.delegator = delegator;
    }

    /**
     * Called from initComponents rather than the constructor, so a subclass may build the list
     * from its own fields, which are set by then.
     */
    abstract List<String> classificationOptions();

    /**
     * Adds the rows between the classification and the note.
     */
    abstract void addKindRows();

    void connectLabel(StringProperty label) {
        sync(labelField.textProperty(), label);
    }

    void connectClassification(StringProperty classification) {
        sync(classificationBox.valueProperty(), classification);
    }

    void connectNote(StringProperty note) {
        sync(noteArea.textProperty(), note);
    }

    void connectInterpretation(StringProperty interpretation) {
        sync(interpretationArea.textProperty(), interpretation);
    }

    /**
     * True while the entry has a label and a classification and the rows of its kind are valid.
     */
    ObservableBooleanValue canSubmit() {
        // Hands back isValid, so a subclass that overrides isValid also changes what counts as
        // submittable.
        return isValid();
    }

    BooleanExpression isValid() {
        // Recomputed whenever the label text or the classification value changes. For example, a
        // label of only spaces counts as blank and makes the form invalid.
        return Bindings.createBooleanBinding(
                () -> !isBlank(labelField.getText()) && !isBlank(classificationBox.getValue()),
                labelField.textProperty(), classificationBox.valueProperty());
    }

    @Override
    void initComponents() {
        super.initComponents();
        pane.getStyleClass().add("basic-form");
        ColumnConstraints titles = new ColumnConstraints();
        titles.setHalignment(HPos.RIGHT);
        ColumnConstraints fields = new ColumnConstraints();
        fields.setHgrow(Priority.ALWAYS);
        fields.setPrefWidth(280);
        pane.getColumnConstraints().addAll(titles, fields);

        classificationBox.getItems().setAll(classificationOptions());
        classificationBox.setMaxWidth(Double.MAX_VALUE);
        noteArea.setWrapText(true);
        noteArea.setPrefRowCount(4);
        interpretationArea.setWrapText(true);
        interpretationArea.setPrefRowCount(6);

        // With no kind rows, Label lands in row 0, Classification in 1, Note in 2 and
        // Interpretation in 3. Each kind row pushes the last two down by one.
        addRow("Label", labelField);
        addRow("Classification", classificationBox);
        addKindRows();
        addRow("Note", noteArea);
        addRow("Interpretation", interpretationArea);
    }

    void addRow(String title, Node field) {
        Label titleLabel = new Label(title);
        // Titles align to the top so they stay level with the first line of a tall text area.
        GridPane.setValignment(titleLabel, VPos.TOP);
        pane.addRow(rowCount++, titleLabel, field);
    }

    @Override
    void setEditable(boolean editable) {
        super.setEditable(editable);
        labelField.setEditable(editable);
        // A ComboBox's setEditable would allow typing free text rather than block choosing, so the
        // box is locked instead.
        lock(classificationBox, !editable);
        noteArea.setEditable(editable);
        interpretationArea.setEditable(editable);
    }

    static boolean isBlank(String text) {
        // Null and whitespace-only text are both blank.
        return text == null || text.trim().isEmpty();
    }
}
