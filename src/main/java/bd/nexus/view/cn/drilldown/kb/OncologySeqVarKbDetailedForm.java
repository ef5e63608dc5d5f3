/*
 * Adds a sequence-variant row on top of the oncology detailed form and binds it to SeqVarData. The
 * base initComponents calls makeOptionalSeqVarRow, which builds a SeqVarEventKbForm and returns
 * its view to sit in the first row across both columns. connectSeqVarData then feeds that same
 * form, so it can only run once the row has been built.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.SeqVarData;
import bd.nexus.view.OncologyGeneBaseInfo;
import bd.nexus.view.cn.drilldown.SampleEventLink;
import bd.uiutil.fxcomponents.GeneEditorDelegate;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;

import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.scene.Node;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Detailed KB form for single sequence variant events.
 *
 */
class OncologySeqVarKbDetailedForm extends OncologyKbDetailedForm {
    /**
     * Null until makeOptionalSeqVarRow runs; connectSeqVarData dereferences it.
     */
    private SeqVarEventKbForm seqVarForm;
    private final OrganismInfo organism;

    OncologySeqVarKbDetailedForm(BooleanProperty editableProperty,
                                 SampleEventLink.Handler sampleLinkHandler,
                                 OrganismInfo organism) {
        this(editableProperty,
                sampleLinkHandler,
                organism,
                new PubMedInfoEditorDelegate(),
                new GeneEditorDelegate());
    }

    OncologySeqVarKbDetailedForm(BooleanProperty editableProperty,
                                 SampleEventLink.Handler sampleLinkHandler,
                                 OrganismInfo organism,
                                 PubMedInfoEditorDelegate pubMedInfoEditorDelegate,
                                 GeneEditorDelegate geneEditorDelegate) {
        super(editableProperty, sampleLinkHandler, organism, pubMedInfoEditorDelegate, geneEditorDelegate);
        // Kept here because makeOptionalSeqVarRow needs it to build the gene base info for the
        // sequence-variant form.
        this.organism = organism;
    }

    @Override
    Optional<Node> makeOptionalSeqVarRow() {
        seqVarForm = new SeqVarEventKbForm(new OncologyGeneBaseInfo(organism));
        return Optional.of(seqVarForm.buildOncologyView());
    }

    void connectSeqVarData(SeqVarData seqVarData) {
        seqVarForm.setSeqVarData(seqVarData);
    }
}
