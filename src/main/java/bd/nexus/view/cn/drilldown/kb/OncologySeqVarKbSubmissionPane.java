/*
 * Builds the submission pane for a new single-sequence variant KB entry, which is editable because
 * the parent always passes true. It creates sequence-variant forms with their default delegates.
 * After the parent's bindings, it feeds the dto's SeqVarData to the detailed form it kept from
 * createOncologyDetailedForm.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.SeqVarData;
import bd.kb.dto.OncologyDto;
import bd.nexus.view.cn.drilldown.SampleEventLink;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Pane for OncologyKBEntry single-sequence variant event submissions. This is an editable pane
 *
 */

public class OncologySeqVarKbSubmissionPane extends OncologyKbSubmissionPane {
    private OncologySeqVarKbDetailedForm seqVarKbDetailedForm;
    public OncologySeqVarKbSubmissionPane(OrganismInfo organism,
                                SampleEventLink.Handler sampleLinkHandler,
                                OncologyDto dto) {
        super(organism, sampleLinkHandler, dto);
    }

    @Override
    OncoEventKbBasicForm createOncologyBasicForm() {
        return new OncoSeqVarKbBasicForm(editableProperty, organism);
    }

    @Override
    OncologyKbDetailedForm createOncologyDetailedForm() {
        seqVarKbDetailedForm = new OncologySeqVarKbDetailedForm(editableProperty, sampleLinkHandler, organism);
        return seqVarKbDetailedForm;
    }

    @Override
    void connectModelToFormsView() {
        super.connectModelToFormsView();
        // Needs createOncologyDetailedForm and the form's layout to have run first, or the form
        // reference or its inner form is null.
        SeqVarData seqVarData = dto.getData().getSeqVarData();
        seqVarKbDetailedForm.connectSeqVarData(seqVarData);
    }

}
