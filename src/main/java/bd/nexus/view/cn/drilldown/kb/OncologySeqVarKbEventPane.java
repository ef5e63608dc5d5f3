/*
 * Shows an existing oncology KB entry for a single-sequence variant, swapping in sequence-variant
 * basic and detailed forms. The parent constructor turns the dto lists into observable lists. The
 * factory overrides then build OncoSeqVarKbBasicForm and OncologySeqVarKbDetailedForm, and
 * connectModelToFormsView binds the dto's SeqVarData into the detailed form after the parent
 * bindings. The detailed form must be created and laid out before that binding runs, since both
 * this pane's reference to it and the form's inner sequence-variant form start out null.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.SeqVarData;
import bd.kb.dto.OncologyDto;
import bd.nexus.view.cn.drilldown.SampleEventLink;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;
import bd.uiutil.fxcomponents.GeneEditorDelegate;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Pane for OncologyKBEntry events relating to single-sequence variants. The detailed form
 * presents the additional unique fields of SeqVarData.
 */
public class OncologySeqVarKbEventPane extends OncologyKbEventPane {
    /**
     * Set only by createOncologyDetailedForm; connectModelToFormsView uses it.
     */
    private OncologySeqVarKbDetailedForm seqVarKbDetailedForm;
    private final BasicKbFormDelegator basicKbFormDelegator;
    private final PubMedInfoEditorDelegate pubMedInfoEditorDelegate;
    private final GeneEditorDelegate geneEditorDelegate;

    public OncologySeqVarKbEventPane(OncologyDto dto,
                                     OrganismInfo organismInfo,
                                     SampleEventLink.Handler sampleLinkHandler,
                                     boolean editable,
                                     PubMedInfoEditorDelegate pubMedInfoEditorDelegate) {
        this(dto,
                organismInfo,
                sampleLinkHandler,
                editable,
                new BasicKbFormDelegator(),
                pubMedInfoEditorDelegate,
                new GeneEditorDelegate()
        );
    }

    public OncologySeqVarKbEventPane(OncologyDto dto,
                                     OrganismInfo organismInfo,
                                     SampleEventLink.Handler sampleLinkHandler,
                                     boolean editable,
                                     BasicKbFormDelegator basicKbFormDelegator,
                                     PubMedInfoEditorDelegate pubMedInfoEditorDelegate,
                                     GeneEditorDelegate geneEditorDelegate) {
        // The five-argument parent constructor creates its own basic-form and gene delegates, so
        // the ones passed here are stored again below and used by this class's factory methods.
        super(dto, organismInfo, sampleLinkHandler, editable, pubMedInfoEditorDelegate);

        this.basicKbFormDelegator = basicKbFormDelegator;
        this.pubMedInfoEditorDelegate = pubMedInfoEditorDelegate;
        this.geneEditorDelegate = geneEditorDelegate;
    }

    @Override
    OncoEventKbBasicForm createOncologyBasicForm() {
        // Unlike the parent, no call type or event is taken from the dto.
        return new OncoSeqVarKbBasicForm(editableProperty, organism, basicKbFormDelegator);
    }

    @Override
    OncologyKbDetailedForm createOncologyDetailedForm() {
        seqVarKbDetailedForm = new OncologySeqVarKbDetailedForm(editableProperty,
                sampleLinkHandler,
                organism,
                pubMedInfoEditorDelegate,
                geneEditorDelegate);
        return seqVarKbDetailedForm;
    }

    @Override
    void connectModelToFormsView() {
        super.connectModelToFormsView();
        SeqVarData seqVarData = dto.getData().getSeqVarData();
        seqVarKbDetailedForm.connectSeqVarData(seqVarData);
    }
}
