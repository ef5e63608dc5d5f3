package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.OncoGeneInfo;
import bd.kb.domain.OncoPubMedInfo;
import bd.nexus.canceront.CancerOntologies;
import bd.nexus.canceront.TumorType;
import bd.nexus.canceront.TumorTypeCore;
import bd.nexus.canceront.TumorTypeTree;
import bd.nexus.view.cn.drilldown.JFXSubmissionDialog;
import bd.nexus.view.cn.drilldown.SampleEventLink;
import bd.nexus.view.cn.drilldown.cancertype.CancerTypeChooser;
import bd.nexus.view.cn.drilldown.cancertype.OncoTreeChooser;
import bd.uiutil.fxcomponents.EditableListPane;
import bd.uiutil.fxcomponents.GeneEditorDelegate;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;

import java.util.Collection;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Dialog;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.Priority;
import javafx.scene.shape.Rectangle;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Detailed form to display the secondary info of onco KB entries.
 */
class OncologyKbDetailedForm extends AbstractKbDetailedForm {
    // controls relating to fields in OncoKBEntry
    private final EditableListPane whoPane;
    private final EditableListPane oncoTreePane;
    // controls relating to fields in OncoData
    private final OncoGeneEditorPane oncoGeneEditorPane;
    private final OncoPubMedInfoEditorPane oncoPubMedInfoEditorPane;

    /**
     * Convenience constructor that supplies new default PubMed and gene editor delegates.
     */
    OncologyKbDetailedForm(BooleanProperty editableProperty,
                           SampleEventLink.Handler sampleLinkHandler,
                           OrganismInfo organism) {
        this(editableProperty,
                sampleLinkHandler,
                organism,
                new PubMedInfoEditorDelegate(),
                new GeneEditorDelegate());
    }

    /**
     * The delegates are passed in rather than created here, so callers can supply their own to
     * build the gene and PubMed panes.
     */
    OncologyKbDetailedForm(BooleanProperty editableProperty,
                           SampleEventLink.Handler sampleLinkHandler,
                           OrganismInfo organism,
                           PubMedInfoEditorDelegate pubMedInfoEditorDelegate,
                           GeneEditorDelegate geneEditorDelegate) {
        // Every pane below reads editableProperty once, at construction. A later change to the
        // property reaches them only through setEditable.
        super(editableProperty, sampleLinkHandler);
        // whoPane and oncoTreePane will be connected to a list of Strings representing codes for
        // WHO and OncoTree cancer types respectively
        whoPane = new EditableListPane("Cancer Types (WHO)", editableProperty.get());
        oncoTreePane = new EditableListPane("Cancer Types (OncoTree)", editableProperty.get());
        // The gene editor is built for the given organism, so gene entries are tied to that
        // organism's data.
        oncoGeneEditorPane = geneEditorDelegate.createOncologyGeneEditorPane(editableProperty.get(), organism);
        oncoPubMedInfoEditorPane = pubMedInfoEditorDelegate.createOncologyPubMedPane(editableProperty.get());
    }

    /**
     * The list is set on the pane directly, so edits in the pane show up in the caller's list.
     * Pass the observable list held by the dto.
     */
    void connectWhoCancerTypes(ObservableList<String> observableCancerTypes) {
        whoPane.setItems(observableCancerTypes);
    }

    void connectOncoTreeCancerTypes(ObservableList<String> observableCancerTypes) {
        oncoTreePane.setItems(observableCancerTypes);
    }

    void connectRelevantGenes(ObservableList<OncoGeneInfo> observableRelevantGenes) {
        oncoGeneEditorPane.setItems(observableRelevantGenes);
    }

    void connectPubMedInfos(ObservableList<OncoPubMedInfo> observablePubMedInfos) {
        oncoPubMedInfoEditorPane.setItems(observablePubMedInfos);
    }

    /**
     * Sets up the view of the detailed KB form.
     */
    @Override
    void initComponents() {
        // The parent's components are set up first, because exampleCasesEditorPane is placed in
        // the grid below.
        super.initComponents();
        // Set the add actions on the whoPane and oncoTreePane if they are editable
        if (editableProperty.get()) {
            addWHOAction(whoPane, CancerOntologies.getWHOTree());
            addOncoTreeAction(oncoTreePane, CancerOntologies.getOncoTree());
        }
        int rowIndex = 0;
        // An optional row could be added by a child class for single-sequence variant
        // events; it will always occupy the top single row (2 columns)
        Optional<Node> optSeqVarRow = makeOptionalSeqVarRow();
        if (optSeqVarRow.isPresent()) {
            // Placed at column 0, spanning 2 columns and 1 row. The post-increment moves the
            // following rows down.
            pane.add(optSeqVarRow.get(), 0, rowIndex++, 2, 1);
        }
        // Add the WHO and OncoTree code displays in the same row
        pane.add(whoPane, 0, rowIndex);
        pane.add(oncoTreePane, 1, rowIndex);
        rowIndex++;
        // Add the example cases in their own row spanning both columns
        pane.add(exampleCasesEditorPane, 0, rowIndex, 2, 1);
        rowIndex++;

        // Full-width rows span both columns, so they line up under the two cancer type panes.
        pane.add(oncoGeneEditorPane, 0, rowIndex, 2, 1);
        rowIndex++;

        // This is the last row, so rowIndex is not advanced afterwards.
        pane.add(oncoPubMedInfoEditorPane, 0, rowIndex, 2, 1);

        // We tell the first column to be unbounded by its preferred size
        ColumnConstraints column1 = new ColumnConstraints();
        // Both columns may grow, so extra width is split between the WHO and OncoTree panes
        // instead of only one of them.
        column1.setHgrow(Priority.ALWAYS);
        // We tell the second column to be unbounded by its preferred size
        ColumnConstraints column2 = new ColumnConstraints();
        column2.setHgrow(Priority.ALWAYS);
        pane.getColumnConstraints().addAll(column1, column2);
    }

    @Override
    void setEditable(boolean editable) {
        oncoGeneEditorPane.setEditable(editable);
        oncoPubMedInfoEditorPane.setEditable(editable);
        exampleCasesEditorPane.setEditable(editable);
    }

    /**
     * The chooser is rebuilt on every click from the pane's current elements. Codes added since
     * the last click are therefore passed to it.
     */
    private void addWHOAction(EditableListPane pane, TumorTypeTree<TumorTypeCore> tree) {
        pane.setAddAction(event -> {
            CancerTypeChooser<TumorTypeCore> cancerTypeChooser =
                    new CancerTypeChooser<>(tree, pane.getElements(), true);
            showCancerDialog(pane, cancerTypeChooser);
        });
    }

    /**
     * The OncoTree tree uses OncoTreeChooser rather than the plain CancerTypeChooser used for WHO.
     */
    private void addOncoTreeAction(EditableListPane pane, TumorTypeTree<TumorType> tree) {
        pane.setAddAction(event -> {
            CancerTypeChooser<TumorType> cancerTypeChooser =
                    new OncoTreeChooser(tree, pane.getElements(), true);
            showCancerDialog(pane, cancerTypeChooser);
        });
    }

    /**
     * Popup dialog that houses cancer picker
     * @param pane Pane that lists existing list of cancer types or sites seen on screen
     * @param cancerTypeChooser Chooser to be opened in popup. The returned codes
     *                          will be added to the list of existing cancer types or
     *                          sites displayed in the pane
     */
    private void showCancerDialog(EditableListPane pane, CancerTypeChooser<?> cancerTypeChooser) {
        // The pane and the chooser are both handed to the dialog, so the selected codes are added
        // to the pane from there.
        Dialog<Collection<String>> dialog =
                new JFXSubmissionDialog<>(cancerTypeChooser.getTitle(),
                        "Select",
                        cancerTypeChooser.getFxPane(),
                        new Rectangle(),
                        pane,
                        cancerTypeChooser);

        // showAndWait blocks until the dialog closes. The returned value is not read here.
        dialog.showAndWait();
    }

    /**
     * Hook for subclasses. Returning a node places it as a full-width row above the cancer type
     * panes. The default adds no row.
     */
    Optional<Node> makeOptionalSeqVarRow() {
        return Optional.empty();
    }
}
