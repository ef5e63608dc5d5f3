/*
 * Shows a title over a table of KB entries of type T. Subclasses decide which event kind is
 * searched, which found entries belong to the event, and how an entry is opened. The rows are
 * sized to their content by TableViewSkinSizedToRows.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.kb.domain.EventKind;
import bd.uiutil.fxcomponents.TableViewSkinSizedToRows;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Label;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

/**
 * The KB entries that match the shown event, one per row; double-clicking a row opens the entry.
 * The table starts out loading until setEntries gives it the entries found.
 */
abstract class AbstractKBTable<T> extends VBox {

    final TableView<T> table = new TableView<>();

    AbstractKBTable(String title) {
        Label header = new Label(title);
        header.setStyle("-fx-font-weight: bold;");
        table.setSkin(new TableViewSkinSizedToRows<>(table));
        table.setPlaceholder(new Label("Searching the Knowledge Base..."));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.setRowFactory(t -> {
            TableRow<T> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Clicks on empty filler rows are ignored, since they have no item to open.
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    openEntry(row.getItem());
                }
            });
            return row;
        });
        getChildren().addAll(header, table);
    }

    abstract EventKind getEventKind();

    /** Whether an entry found for the event's region is about this very event. */
    abstract boolean matches(T entry);

    abstract void openEntry(T entry);

    void setEntries(List<T> entries) {
        // The placeholder changes before the rows are filled, so an empty result reads as no
        // matches rather than still searching.
        table.setPlaceholder(new Label("No matching Knowledge Base entries"));
        // Only entries that pass matches are kept, and setAll replaces any earlier rows instead of
        // adding to them.
        table.getItems().setAll(entries.stream().filter(this::matches).collect(Collectors.toList()));
    }
}
