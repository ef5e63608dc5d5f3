/*
 * Specialises the constitutional knowledge-base event pane for sequence variants by supplying
 * sequence-variant versions of the basic and detailed forms. The detailed form is built by the
 * factory method and also kept in a field. connectModelToFormsView uses that field to hand the
 * DTO's SeqVarData to the form after the base class has connected the common model, so it relies
 * on createConstitutionalDetailedForm having run first. The injected BasicKbFormDelegator and
 * PubMedInfoEditorDelegate are passed on to the forms this pane builds.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.dto.ConstitutionalDto;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.SampleEventLink;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;

import legacy.bd.cgh.model.OrganismInfo;

public class ConstitutionalSeqVarKbEventPane extends ConstitutionalKbEventPane {
    private ConstitutionalSeqVarKbDetailedForm seqVarKbDetailedForm;
    /**
     * Handed to the basic form; the longer constructor lets a caller inject its own instance.
     */
    private final BasicKbFormDelegator basicKbFormDelegator;
    private final PubMedInfoEditorDelegate pubMedInfoEditorDelegate;

    public ConstitutionalSeqVarKbEventPane(
        ConstitutionalDto dto,
        SampleTypeModel sampleTypeModel,
        OrganismInfo organismInfo,
        SampleEventLink.Handler sampleLinkHandler,
        boolean editable,
        HPOAccessor hpoAccessor,
        PubMedInfoEditorDelegate pubMedInfoEditorDelegate
    ) {
        // Uses a fresh BasicKbFormDelegator when none is given.
        this(dto, sampleTypeModel, organismInfo, sampleLinkHandler, editable, hpoAccessor,
            new BasicKbFormDelegator(), pubMedInfoEditorDelegate);
    }

    public ConstitutionalSeqVarKbEventPane(
        ConstitutionalDto dto,
        SampleTypeModel sampleTypeModel,
        OrganismInfo organismInfo,
        SampleEventLink.Handler sampleLinkHandler,
        boolean editable,
        HPOAccessor hpoAccessor,
        BasicKbFormDelegator basicKbFormDelegator,
        PubMedInfoEditorDelegate pubMedInfoEditorDelegate
    ) {
        super(dto, sampleTypeModel, organismInfo, sampleLinkHandler, editable,
            hpoAccessor, pubMedInfoEditorDelegate);
        this.basicKbFormDelegator = basicKbFormDelegator;
        this.pubMedInfoEditorDelegate = pubMedInfoEditorDelegate;
    }

    @Override
    ConstitEventKbBasicForm createConstitutionalBasicForm() {
        return new ConstitSeqVarKbBasicForm(
            editableProperty,
            organism,
            sampleTypeModel,
            basicKbFormDelegator);
    }

    @Override
    AbstractConstitutionalKbDetailedForm createConstitutionalDetailedForm() {
        // Kept in a field with its concrete type because connectModelToFormsView needs
        // connectSeqVarData, which the abstract return type lacks.
        seqVarKbDetailedForm = new ConstitutionalSeqVarKbDetailedForm(
            editableProperty,
            sampleLinkHandler,
            hpoAccessor,
            organism,
            pubMedInfoEditorDelegate
        );
        return seqVarKbDetailedForm;
    }

    @Override
    void connectModelToFormsView() {
        // The common model is connected first; only then are the variant fields filled from the
        // same DTO.
        super.connectModelToFormsView();
        var seqVarData = dto.getData().getSeqVarData();
        seqVarKbDetailedForm.connectSeqVarData(seqVarData);
    }

}
