/*
 * Builds one tab per VariantExtensionDataTab: all three when embedded in the variant details, or a
 * chosen set in a standalone modal dialog. Each tab's content is made once, at construction, from
 * the event's notes lists and the lock privileges of that moment. A change of privileges therefore
 * shows only after a rebuild. Saving an interpretation or adding a note goes through applyEdit.
 * That method changes the EventDetails on the Swing thread and tells the SampleCallModel which
 * column changed. It commits copy-number and allelic notes at once.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.nexus.view.cn.drilldown.AbstractNoteEd;
import bd.nexus.view.cn.drilldown.CN_NOTES$;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.NoteElement;
import bd.nexus.view.cn.drilldown.Notes;
import bd.nexus.view.cn.drilldown.SNP_NOTES$;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.lockedit.StageSemaphore;
import bd.nexus.view.dialog.JfxSwingModal;

import java.awt.Window;
import java.util.Collections;
import java.util.EnumSet;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The variant interpretation, notes and audit log of an event as tabs. The user holding the edit
 * lock can save an interpretation and add notes; changes go to the events table and are saved
 * with the event's other notes.
 */
public class VariantTabsPane extends TabPane {

    public enum VariantExtensionDataTab {
        VARIANT_INTERPRETATION("Variant Interpretation"),
        NOTES("Notes"),
        AUDIT_LOG("Audit Log");

        /**
         * Tab text, and also the dialog title when a dialog has a single tab.
         */
        private final String title;

        VariantExtensionDataTab(String title) {
            this.title = title;
        }
    }

    private final EventDetails details;
    private final int modelIndex;
    private final SampleCallModel sampleCallModel;
    private final SampleDrillDownViewCreator creator;

    VariantTabsPane(EventDetails details, int modelIndex, SampleCallModel sampleCallModel, SampleDrillDownViewCreator creator) {
        // Embedded use shows every tab.
        this(details, modelIndex, sampleCallModel, creator, EnumSet.allOf(VariantExtensionDataTab.class));
    }

    private VariantTabsPane(EventDetails details, int modelIndex, SampleCallModel sampleCallModel,
                            SampleDrillDownViewCreator creator, EnumSet<VariantExtensionDataTab> tabs) {
        this.details = details;
        this.modelIndex = modelIndex;
        this.sampleCallModel = sampleCallModel;
        this.creator = creator;
        setTabClosingPolicy(TabClosingPolicy.UNAVAILABLE);
        // EnumSet iterates in declaration order, so tabs always appear as interpretation, notes,
        // audit log, whatever subset is given.
        for (VariantExtensionDataTab tab : tabs) {
            getTabs().add(new Tab(tab.title, makeContent(tab)));
        }
    }

    /** A modal dialog with only the given tabs of the event at that events-table model row. */
    public static JfxSwingModal createStandaloneModalDialog(Window parent, int modelIndex, EventDetails details,
                                                           SampleCallModel sampleCallModel, SampleDrillDownViewCreator creator,
                                                           EnumSet<VariantExtensionDataTab> tabs) {
        // A single tab names the dialog after that tab, for example 'Notes'. Two or more tabs give
        // 'Variant Notes'.
        return new JfxSwingModal(parent, tabs.size() == 1 ? tabs.iterator().next().title : "Variant Notes") {
            @Override
            protected Parent createContent() {
                // The pane is made inside createContent, when the modal asks for its content, so
                // it reads the privileges at that time.
                VariantTabsPane pane = new VariantTabsPane(details, modelIndex, sampleCallModel, creator, tabs);
                // 700 wide; with EDITOR_HEIGHT at 250 the preferred height is 330.
                pane.setPrefSize(700, VariantInterpretationEditCell.EDITOR_HEIGHT + 80);
                return pane;
            }
        };
    }

    private Parent makeContent(VariantExtensionDataTab tab) {
        // Privileges are read once per tab. Editing needs both the lock held by this user and the
        // matching right: event rights for the interpretation, note rights for notes.
        SampleReviewPrivilegesState privs = creator.getLockEditPrivs();
        switch (tab) {
            case VARIANT_INTERPRETATION: {
                Notes interpretation = details.getVariantInterpretation();
                // Only the first interpretation entry is shown. An empty list opens with empty
                // HTML.
                String html = interpretation.isEmpty() ? "" : interpretation.first().note;
                boolean editable = privs.isLockedForEditByMe() && privs.canEditEvents();
                return new VariantInterpretationEditCell(html, editable, this::saveInterpretation);
            }
            case NOTES:
                return makeEntriesPane(details.getNotes(), privs.isLockedForEditByMe() && privs.canEditNotes(), this::addNote);
            case AUDIT_LOG:
                // The audit log is read-only: no add controls and no callback.
                return makeEntriesPane(details.getAudit(), false, null);
            default:
                // Reached only if a constant is added to the enum without a case here.
                throw new IllegalArgumentException(tab.name());
        }
    }

    private Parent makeEntriesPane(Notes entries, boolean canAdd, Consumer<String> onAdd) {
        ListView<String> list = new ListView<>();
        for (NoteElement entry : entries) {
            list.getItems().add(describe(entry));
        }
        VBox pane = new VBox(4, list);
        VBox.setVgrow(list, Priority.ALWAYS);
        if (canAdd) {
            TextArea text = new TextArea();
            text.setWrapText(true);
            text.setPrefRowCount(3);
            Button add = new Button("Add Note");
            // The button is disabled only while the text is empty. Whitespace-only text still
            // enables it, so the trimmed check below is needed.
            add.disableProperty().bind(text.textProperty().isEmpty());
            add.setOnAction(event -> {
                String note = text.getText().trim();
                if (!note.isEmpty()) {
                    onAdd.accept(note);
                    // The new entry is inserted at the top of the list, so it appears without a
                    // rebuild.
                    list.getItems().add(0, describe(NoteElement.createNoteElement(note)));
                    text.clear();
                }
            });
            pane.getChildren().addAll(text, add);
        }
        return pane;
    }

    private static String describe(NoteElement entry) {
        return AbstractNoteEd.formatTimestamp(entry.timestamp) + "  " + entry.userId + ": " + entry.note;
    }

    private void saveInterpretation(String html) {
        applyEdit(() -> {
            details.addVariantInterpretation(html);
            // The column's ordinal tells the SampleCallModel which events-table column of this row
            // changed.
            sampleCallModel.variantInterpretationChanged(modelIndex, ColumnIdentifier.VARIANT_INTERPRETATION.ordinal());
        });
    }

    private void addNote(String note) {
        applyEdit(() -> {
            // The note is appended to the event's own notes list, which the notes tab read at
            // construction.
            details.getNotes().add(NoteElement.createNoteElement(note));
            sampleCallModel.notesChanged(modelIndex, ColumnIdentifier.NOTES.ordinal());
        });
    }

    /**
     * Runs the change on the Swing thread while holding a stage permit. Copy-number and allelic
     * notes are stored at once; sequence and structural variant notes are stored when editing
     * stops.
     */
    private void applyEdit(Runnable edit) {
        // The edit and commit run later on the Swing thread, not on the JavaFX thread that handled
        // the click. This is why onSave and onAdd return at once.
        SwingUtilities.invokeLater(() -> {
            StageSemaphore lock = creator.getSampleReviewController().getStageSemaphore();
            // acquire comes before try, so release runs only for a permit that was obtained, even
            // if the edit or the commit throws.
            lock.acquire();
            try {
                edit.run();
                // Each commit names one notes category and an empty second set. Other call types
                // commit nothing here.
                CallDetails.CallType callType = details.getCallType();
                if (callType == CallDetails.CallType.CN) {
                    creator.getPersistenceManager().commit(Collections.singleton(CN_NOTES$.MODULE$), Collections.emptySet());
                } else if (callType == CallDetails.CallType.SNP) {
                    creator.getPersistenceManager().commit(Collections.singleton(SNP_NOTES$.MODULE$), Collections.emptySet());
                }
            } finally {
                lock.release();
            }
        });
    }
}
