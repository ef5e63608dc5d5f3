/*
 * Builds a JavaFX grid of bold field names and values for one event row. The classification row
 * becomes a combo box when events are editable and the cell allows it. A change to it is passed as
 * a setValueAt action to edtJfxBridge.applyEdit. Every other row reads the call model's value at
 * rowIndex, using the field's ordinal as the column.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.domainentities.core.CNEventClassificationModel;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.uiutil.AsyncCalculation;

import java.awt.Color;
import java.awt.Window;
import java.util.List;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

/**
 * The basic fields of an event as label and value rows. The classification can be changed here
 * while the events are editable; other fields show the events table's values.
 */
abstract class AbstractBasicDetailsPane<T extends EventDetails> extends VBox {

    final List<ColumnIdentifier> includedFields;
    final int rowIndex;
    final T details;
    final CallDataController callDataController;
    final SampleCallModel sampleCallModel;
    final SampleTypeModel sampleTypeModel;
    final Window window;
    final VariantDetailsEditListener editListener;
    final EdtJfxBridge edtJfxBridge;
    final AsyncCalculation parentOfOriginCalculation;

    AbstractBasicDetailsPane(List<ColumnIdentifier> includedFields, int rowIndex, T details,
                             CallDataController callDataController, SampleCallModel sampleCallModel, SampleTypeModel sampleTypeModel,
                             Window window, VariantDetailsEditListener editListener, EdtJfxBridge edtJfxBridge,
                             AsyncCalculation parentOfOriginCalculation) {
        this.includedFields = includedFields;
        this.rowIndex = rowIndex;
        this.details = details;
        this.callDataController = callDataController;
        this.sampleCallModel = sampleCallModel;
        this.sampleTypeModel = sampleTypeModel;
        this.window = window;
        this.editListener = editListener;
        this.edtJfxBridge = edtJfxBridge;
        this.parentOfOriginCalculation = parentOfOriginCalculation;
        // All fields are assigned above because getElementFor, which subclasses may override, runs
        // during construction and reads them. Fields declared in a subclass are still unset at
        // this point.
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(3);
        int row = 0;
        for (ColumnIdentifier field : includedFields) {
            Label name = new Label(field.getName() + ":");
            name.setStyle("-fx-font-weight: bold;");
            // Rows follow the order of includedFields, and an empty list gives an empty grid.
            grid.addRow(row++, name, getElementFor(field));
        }
        getChildren().add(grid);
        setPadding(new Insets(0, 0, 0, 2));
    }

    /** Extra fields shown beside the event type. */
    public abstract List<Node> getEventTypeFields();

    abstract String getEventTypeName();

    abstract Color getEventTypeColor();

    /** A swatch of the event type's colour, its name and the extra event type fields. */
    HBox getEventTypePane() {
        Color color = getEventTypeColor();
        // Converts the AWT colour to a JavaFX one channel by channel. Alpha is dropped, so the
        // swatch is always opaque.
        Rectangle swatch = new Rectangle(12, 12, javafx.scene.paint.Color.rgb(color.getRed(), color.getGreen(), color.getBlue()));
        Label name = new Label(getEventTypeName());
        name.setStyle("-fx-font-weight: bold;");
        HBox pane = new HBox(6, swatch, name);
        // The extra fields come after the swatch and name, in the order the subclass returns them.
        pane.getChildren().addAll(getEventTypeFields());
        pane.setAlignment(Pos.CENTER_LEFT);
        return pane;
    }

    Node getElementFor(ColumnIdentifier colId) {
        switch (colId) {
            case CLASSIFICATION:
                return makeClassificationChooser();
            case PARENT_OF_ORIGIN:
                // A known parent of origin shows its text. Otherwise the row reads N/A when there
                // is no parent-of-origin calculation and Not determined when there is one.
                return new Label(details.getParentOfOrigin().map(Object::toString)
                        .orElse(parentOfOriginCalculation == null ? "N/A" : "Not determined"));
            default:
                // The column index is the identifier's ordinal, so the order of ColumnIdentifier
                // has to match the call model's columns.
                return new Label(AbstractVariantDetails.displayValue(sampleCallModel.getValueAt(rowIndex, colId.ordinal())));
        }
    }

    private Node makeClassificationChooser() {
        String current = details.getClassification();
        // Both the global events-editable switch and the cell's own editability must allow the
        // edit. Otherwise a plain label shows the classification, empty when it is null.
        boolean editable = edtJfxBridge.areEventsEditable()
                && sampleCallModel.isCellEditable(rowIndex, ColumnIdentifier.CLASSIFICATION.ordinal());
        if (!editable) {
            return new Label(current == null ? "" : current);
        }
        ComboBox<String> chooser = new ComboBox<>();
        // The empty first item stands for no classification, which is also how a null
        // classification is shown.
        chooser.getItems().add("");
        for (CNEventClassificationModel classification : sampleTypeModel.getEventClassifications()) {
            chooser.getItems().add(classification.name());
        }
        chooser.setValue(current == null ? "" : current);
        chooser.setOnAction(event -> {
            String chosen = chooser.getValue();
            // current is captured when the pane is built. Choosing that value again does nothing,
            // and every change is compared with the built value, not the latest one.
            if (!Objects.equals(chosen, current == null ? "" : current)) {
                // Choosing the empty item writes an empty string, not null, to the model.
                edtJfxBridge.applyEdit(rowIndex, () ->
                        sampleCallModel.setValueAt(chosen, rowIndex, ColumnIdentifier.CLASSIFICATION.ordinal()));
            }
        });
        return chooser;
    }
}
