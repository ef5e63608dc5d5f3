/*
 * Adds a sequence-variant panel to the constitutional knowledge-base detail form: once the base
 * components exist, a SeqVarEventKbForm is built for the organism and its constitutional view is
 * placed in the first cell of the shared pane. The first relevant gene's name and the variant data
 * are pushed into that panel through separate calls. Both connect methods dereference seqVarForm,
 * which only initComponents assigns, so they rely on it having run first.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.GeneInfo;
import bd.kb.domain.SeqVarData;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.ConstitutionalGeneBaseInfo;
import bd.nexus.view.cn.drilldown.SampleEventLink;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;

import javafx.beans.property.BooleanProperty;
import javafx.collections.ObservableList;

import legacy.bd.cgh.model.OrganismInfo;

class ConstitutionalSeqVarKbDetailedForm extends AbstractConstitutionalKbDetailedForm {
    private SeqVarEventKbForm seqVarForm;

    ConstitutionalSeqVarKbDetailedForm(
        BooleanProperty editableProperty,
        SampleEventLink.Handler sampleLinkHandler,
        HPOAccessor hpoAccessor,
        OrganismInfo organism
    ) {
        // Supplies a fresh PubMedInfoEditorDelegate when the caller does not pass one.
        super(editableProperty, sampleLinkHandler, hpoAccessor, organism,
            new PubMedInfoEditorDelegate());
    }

    ConstitutionalSeqVarKbDetailedForm(
        BooleanProperty editableProperty,
        SampleEventLink.Handler sampleLinkHandler,
        HPOAccessor hpoAccessor,
        OrganismInfo organism,
        PubMedInfoEditorDelegate pubMedInfoEditorDelegate
    ) {
        super(editableProperty, sampleLinkHandler, hpoAccessor, organism,
            pubMedInfoEditorDelegate);
    }

    @Override
    void initComponents() {
        super.initComponents();

        // Adds a style class so stylesheets can target this form's phenotype area apart from other
        // detail forms.
        phenotypesTextArea.getStyleClass().add("seq-var-phenotypes");

        seqVarForm = new SeqVarEventKbForm(new ConstitutionalGeneBaseInfo(organism));

        pane.add(seqVarForm.buildConstitutionalView(), 0, 0);
    }

    @Override
    void connectRelevantGenes(ObservableList<GeneInfo> observableRelevantGenes) {
        // Only the first gene is shown, e.g. [BRCA1, BRCA2] sets BRCA1; an empty list passes null
        // to setGene.
        var gene = observableRelevantGenes.isEmpty() ? null : observableRelevantGenes.get(0).getName();
        seqVarForm.setGene(gene);
    }

    void connectSeqVarData(SeqVarData seqVarData) {
        seqVarForm.setSeqVarData(seqVarData);
    }

}
