/*
 * Extends the plain PubMed editor factory so each new pane gets an extra row holding one button.
 * The button reads the selected reference's PubMed ID on the JavaFX thread and hands it to the
 * submitter on the Swing event thread. It then reports the result back on the JavaFX thread
 * through the pane's own confirmation dialog. Whether the button shows is decided once, from the
 * lock state when the pane is built.
 */
package bd.uiutil.fxcomponents;

import bd.kb.domain.PubMedInfo;
import bd.nexus.view.cn.drilldown.kb.AbstractPubMedInfoEditorPane;
import bd.nexus.view.cn.drilldown.kb.ConstitPubMedInfoEditorPane;
import bd.nexus.view.cn.drilldown.kb.OncoPubMedInfoEditorPane;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.variantdetails.AddReferenceToSampleSubmitter;

import javax.swing.SwingUtilities;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

/**
 * Makes PubMed reference editors with a button that adds the selected reference to the sample's
 * References, usable while the user holds the sample's edit lock.
 */
public class PubMedInfoEditorDelegateAddReference extends PubMedInfoEditorDelegate {

    private final AddReferenceToSampleSubmitter submitter;
    /**
     * Consulted only when a pane is built; later lock changes do not show or hide an existing
     * button.
     */
    private final SampleReviewPrivilegesState lockEditPrivs;

    public PubMedInfoEditorDelegateAddReference(AddReferenceToSampleSubmitter submitter, SampleReviewPrivilegesState lockEditPrivs) {
        this.submitter = submitter;
        this.lockEditPrivs = lockEditPrivs;
    }

    @Override
    public ConstitPubMedInfoEditorPane createConstitutionalPubMedPane(boolean editable) {
        ConstitPubMedInfoEditorPane pane = new ConstitPubMedInfoEditorPane(editable);
        addReferenceButton(pane);
        return pane;
    }

    @Override
    public OncoPubMedInfoEditorPane createOncologyPubMedPane(boolean editable) {
        OncoPubMedInfoEditorPane pane = new OncoPubMedInfoEditorPane(editable);
        addReferenceButton(pane);
        return pane;
    }

    private <T extends PubMedInfo> void addReferenceButton(AbstractPubMedInfoEditorPane<T> pane) {
        @SuppressWarnings("unchecked")
        TableView<T> table = (TableView<T>) pane.lookup(".table-view");
        Button add = new Button("Add to Sample References");
        add.setTooltip(new Tooltip("Adds the selected PubMed reference to the sample's References"));
        add.disableProperty().bind(table.getSelectionModel().selectedItemProperty().isNull());
        add.setVisible(lockEditPrivs.isLockedForEditByMe());
        // Managed follows visible, so a hidden button takes no space.
        add.setManaged(add.isVisible());
        add.setOnAction(event -> {
            // The ID is read on the JavaFX thread before switching threads, since the selection
            // may change afterwards.
            String pubMedId = table.getSelectionModel().getSelectedItem().getPubMedId();
            // addReference runs on the Swing event thread, and its boolean result is carried back
            // to the JavaFX thread for the alert.
            SwingUtilities.invokeLater(() -> {
                boolean added = submitter.addReference(pubMedId);
                Platform.runLater(() -> pane.showConfirmationDialog(added
                        ? "PubMed ID " + pubMedId + " was added to the sample's References."
                        : "PubMed ID " + pubMedId + " was not added: it is listed already, or the sample's References cannot be edited.",
                        "Sample References"));
            });
        });
        HBox row = new HBox(add);
        // Added below the pane's existing children.
        pane.getChildren().add(row);
    }
}
