/*
 * Provides an editable table of example cases for a knowledge-base entry, where each row is a
 * sample name with a note. NameAndNoteEditorPane drives the table and calls back here to display,
 * create and update ExampleCaseInfo rows, and entered names pass through unchanged. The name
 * column renders each sample as a wrapping hyperlink. Clicking it hands the injected handler a
 * SampleEventLink for that sample with no event attached.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.ExampleCaseInfo;
import bd.nexus.view.cn.drilldown.SampleEventLink;
import bd.uiutil.fxcomponents.NameAndNoteEditorPane;

import java.util.Collections;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

import legacy.bd.util.Pair;

public class ExampleCasesEditorPane extends NameAndNoteEditorPane<ExampleCaseInfo, String> {
    private final SampleEventLink.Handler sampleLinkHandler;

    ExampleCasesEditorPane(boolean canEdit, SampleEventLink.Handler sampleLinkHandler) {
        // Starts from an empty list of rows, under a fixed "Example Cases" header label.
        super(Collections.emptyList(), false, false, canEdit, new Label("Example Cases"));
        this.sampleLinkHandler = sampleLinkHandler;
    }

    @Override
    public String getDisplayName(ExampleCaseInfo item) {
        return item.getName();
    }

    @Override
    public Pair<String, String> getNameAndNote(ExampleCaseInfo item) {
        return new Pair<>(item.getName(), item.getNote());
    }

    @Override
    public String getColumnName() {
        return "Sample";
    }

    @Override
    public String processEntry(
            TableView<ExampleCaseInfo> table,
            ActionEvent e,
            String name,
            int rowIndex) {
        // Accepts the typed name as it is, with no lookup or validation.
        return name;
    }

    @Override
    public ExampleCaseInfo makeRowItem(String name, String note) {
        return ExampleCaseInfo.builder()
            .name(name)
            .note(note)
            .build();
    }

    @Override
    public ExampleCaseInfo updateRowItem(ExampleCaseInfo item, String name, String note) {
        // Edits the existing row object in place and returns it, so every other reference to that
        // item sees the new name and note.
        item.setName(name);
        item.setNote(note);
        return item;
    }

    @Override
    protected void setNameColCellFactory(TableColumn<ExampleCaseInfo, ExampleCaseInfo> col) {
        col.setCellFactory(column -> new SampleLinkNameCell());
    }

    private class SampleLinkNameCell extends TableCell<ExampleCaseInfo, ExampleCaseInfo> {
        @Override
        public void updateItem(ExampleCaseInfo exampleCase, boolean empty) {
            super.updateItem(exampleCase, empty);
            // Empty cells and cases without a name get no graphic, which also clears a graphic
            // left from an earlier item when the cell is reused.
            if (exampleCase != null && exampleCase.getName() != null) {
                var hbox = new HBox();
                var link = new Hyperlink(exampleCase.getName());
                link.setWrapText(true);
                link.setOnAction(
                    event -> {
                        // Built at click time from the case's current name, pointing at the sample
                        // only and not at a particular event.
                        var sampleEventLink = new SampleEventLink(
                            exampleCase.getName(), SampleEventLink.EventLink.NO_EVENT_LINK);
                        sampleLinkHandler.onLinkClicked(sampleEventLink);
                    }
                );

                hbox.getChildren().addAll(link);

                // Keep the cell height in step with the wrapped link
                link.heightProperty().addListener((observable, oldValue, newValue) -> {
                    // The box is the link's height plus 7 pixels, e.g. a 30-pixel two-line link
                    // gives 37. The row relayout is deferred to a later pulse instead of running
                    // inside the height change.
                    hbox.setPrefHeight(newValue.doubleValue() + 7);
                    Platform.runLater(() -> this.getTableRow().requestLayout());
                });

                this.setGraphic(hbox);
            } else {
                this.setGraphic(null);
            }
        }
    }
}
