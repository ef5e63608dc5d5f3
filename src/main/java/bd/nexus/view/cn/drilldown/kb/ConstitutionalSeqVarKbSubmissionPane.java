/*
 * Submission-pane counterpart of the sequence-variant event pane. It builds the sequence-variant
 * basic and detailed forms with their default delegates. After the base class connects the model,
 * it passes the DTO's SeqVarData to the detailed form held in a field.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.dto.ConstitutionalDto;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.SampleEventLink;

import legacy.bd.cgh.model.OrganismInfo;

public class ConstitutionalSeqVarKbSubmissionPane extends ConstitutionalKbSubmissionPane {
    private ConstitutionalSeqVarKbDetailedForm seqVarKbDetailedForm;

    public ConstitutionalSeqVarKbSubmissionPane(
            SampleTypeModel sampleTypeModel,
            OrganismInfo organism,
            HPOAccessor hpoAccessor,
            SampleEventLink.Handler sampleLinkHandler,
            ConstitutionalDto dto) {
        super(sampleTypeModel, organism, hpoAccessor, sampleLinkHandler, dto);
    }

    @Override
    ConstitEventKbBasicForm createConstitutionalBasicForm() {
        // Uses the three-argument constructor, so no BasicKbFormDelegator is supplied here.
        return new ConstitSeqVarKbBasicForm(
            editableProperty,
            organism,
            sampleTypeModel
        );
    }

    @Override
    AbstractConstitutionalKbDetailedForm createConstitutionalDetailedForm() {
        // Stored for connectModelToFormsView; the four-argument constructor creates its own
        // PubMedInfoEditorDelegate.
        seqVarKbDetailedForm = new ConstitutionalSeqVarKbDetailedForm(editableProperty, sampleLinkHandler, hpoAccessor, organism);
        return seqVarKbDetailedForm;
    }

    @Override
    void connectModelToFormsView() {
        super.connectModelToFormsView();
        var seqVarData = dto.getData().getSeqVarData();
        seqVarKbDetailedForm.connectSeqVarData(seqVarData);
    }
}
