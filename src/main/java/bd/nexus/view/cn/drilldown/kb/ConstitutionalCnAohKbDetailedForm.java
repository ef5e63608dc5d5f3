/*
 * Constitutional detailed form that adds a relevant-genes editor, made by a GeneEditorDelegate, to
 * the inherited pane. It keeps that editor's items and editability in step with the rest of the
 * form.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.GeneInfo;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.SampleEventLink;
import bd.uiutil.fxcomponents.GeneEditorDelegate;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;

import javafx.beans.property.BooleanProperty;
import javafx.collections.ObservableList;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Detailed form for a constitutional cn_aoh variant.
 */
class ConstitutionalCnAohKbDetailedForm extends AbstractConstitutionalKbDetailedForm {
    private final GeneEditorDelegate geneEditorPaneDelegate;
    private ConstitGeneEditorPane geneEditorPane;

    ConstitutionalCnAohKbDetailedForm(BooleanProperty editableProperty,
                                             SampleEventLink.Handler sampleLinkHandler,
                                             HPOAccessor hpoAccessor, OrganismInfo organism) {
        // Convenience constructor that creates fresh PubMed and gene delegates. The second
        // constructor lets callers supply their own.
        this(editableProperty, sampleLinkHandler, hpoAccessor, organism,
                new PubMedInfoEditorDelegate(), new GeneEditorDelegate());
    }

    ConstitutionalCnAohKbDetailedForm(BooleanProperty editableProperty,
                                             SampleEventLink.Handler sampleLinkHandler,
                                             HPOAccessor hpoAccessor, OrganismInfo organism,
            PubMedInfoEditorDelegate pubMedInfoEditorDelegate,
            GeneEditorDelegate geneEditorDelegate) {
        super(editableProperty, sampleLinkHandler, hpoAccessor, organism, pubMedInfoEditorDelegate);
        this.geneEditorPaneDelegate = geneEditorDelegate;
    }

    @Override
    void connectRelevantGenes(ObservableList<GeneInfo> observableRelevantGenes) {
        // geneEditorPane is assigned only in initComponents, so this must be called after it.
        geneEditorPane.setItems(observableRelevantGenes);
    }

    @Override
    void initComponents() {
        super.initComponents();
        // The editor is made here rather than in the constructor, and takes the editable value
        // current at this moment.
        geneEditorPane = geneEditorPaneDelegate.createConstitutionalGeneEditorPane(editableProperty.get(), organism);
        // Placed at position (0, 0) of the form's pane, after the inherited components have been
        // added.
        pane.add(geneEditorPane, 0, 0);
    }

    @Override
    void setEditable(boolean editable) {
        super.setEditable(editable);
        // Needs initComponents to have run first, because geneEditorPane is null until then.
        geneEditorPane.setEditable(editable);
    }
}
