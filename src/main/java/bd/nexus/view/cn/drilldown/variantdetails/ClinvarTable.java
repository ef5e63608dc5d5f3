/*
 * Builds a titled table with one row per ClinVar record of the call's sequence variant. The ID
 * column turns each id into a hyperlink that opens the record's page in the browser. The other
 * columns show significance, review status and phenotype as plain text. When the variant has no
 * records, the table shows a placeholder message instead.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.dbentities.io.iae.gson.IAEClinVar;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.uiutil.fxcomponents.TableViewSkinSizedToRows;

import java.util.List;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

import legacy.bd.ui.BrowserControl;

/**
 * The ClinVar records of a sequence variant, each linked to its ClinVar page.
 */
class ClinvarTable extends VBox {

    /**
     * Base address; the record id is appended directly, so the id must already be in a form usable
     * as a path segment.
     */
    private static final String CLINVAR_URL = "https://www.ncbi.nlm.nih.gov/clinvar/";

    ClinvarTable(CallDetails details) {
        Label header = new Label("ClinVar");
        header.setStyle("-fx-font-weight: bold;");
        TableView<IAEClinVar> table = new TableView<>();
        // This skin sizes the table to its rows, so the whole list shows without its own
        // scrolling.
        table.setSkin(new TableViewSkinSizedToRows<>(table));
        table.setPlaceholder(new Label("No ClinVar records"));
        TableColumn<IAEClinVar, String> idCol = new TableColumn<>("ID");
        // Records without an id yield "", which the cell factory below renders with no link.
        idCol.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().hasId() ? c.getValue().getId() : ""));
        idCol.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(String id, boolean empty) {
                super.updateItem(id, empty);
                // Empty and reused cells must clear their graphic, or a recycled cell would keep
                // showing an earlier row's link.
                if (empty || id == null || id.isEmpty()) {
                    setGraphic(null);
                } else {
                    Hyperlink link = new Hyperlink(id);
                    // The id is captured when the cell is updated, so the link always opens the
                    // row it currently shows.
                    link.setOnAction(e -> BrowserControl.displayURL(CLINVAR_URL + id));
                    setGraphic(link);
                }
            }
        });
        TableColumn<IAEClinVar, String> significanceCol = new TableColumn<>("Significance");
        // Several significance values are shown joined by ", " in one cell.
        significanceCol.setCellValueFactory(c -> new ReadOnlyStringWrapper(join(c.getValue().getSignificance())));
        TableColumn<IAEClinVar, String> reviewCol = new TableColumn<>("Review Status");
        reviewCol.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().hasReviewStatus() ? c.getValue().getReviewStatus() : ""));
        TableColumn<IAEClinVar, String> phenotypeCol = new TableColumn<>("Phenotype");
        phenotypeCol.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().getPhenotype()));
        table.getColumns().add(idCol);
        table.getColumns().add(significanceCol);
        table.getColumns().add(reviewCol);
        table.getColumns().add(phenotypeCol);
        // Columns share the table width, and the last column takes any width left over.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        List<IAEClinVar> records = details.sequenceVariant.getClinVar();
        // A null list leaves the table empty, so the placeholder shows.
        if (records != null) {
            table.getItems().addAll(records);
        }
        getChildren().addAll(header, table);
    }

    private static String join(List<String> values) {
        // Null gives "", and an empty list also gives "".
        return values == null ? "" : String.join(", ", values);
    }
}
