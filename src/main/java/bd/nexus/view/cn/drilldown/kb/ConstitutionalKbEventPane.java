/*
 * Details view of an existing constitutional KB event, editable or read-only as the caller
 * chooses. Its constructor swaps the dto data's collections for observable ones, so that the forms
 * created later bind to collections they can watch and change. The creation hooks build a
 * ConstitCnAohKbBasicForm and a ConstitutionalCnAohKbDetailedForm from the delegates this pane
 * holds.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.ConstitutionalData;
import bd.kb.dto.ConstitutionalDto;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SampleEventLink;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;
import bd.uiutil.fxcomponents.GeneEditorDelegate;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Component representing a detail viewpoint of a constitutional event.
 * <p/>
 * Used to view details of event with option to edit.
 */
public class ConstitutionalKbEventPane extends AbstractConstitutionalKbPane {
    private final BasicKbFormDelegator basicKbFormDelegator;
    private final PubMedInfoEditorDelegate pubMedInfoEditorDelegate;
    private final GeneEditorDelegate geneEditorDelegate;

    public ConstitutionalKbEventPane(ConstitutionalDto dto,
            SampleTypeModel sampleTypeModel,
            OrganismInfo organismInfo,
            SampleEventLink.Handler sampleLinkHandler,
            boolean editable,
            HPOAccessor hpoAccessor,
            PubMedInfoEditorDelegate pubMedInfoEditorDelegate) {
        // Creates fresh basic-form and gene delegates, but takes the PubMed delegate from the
        // caller.
        this(dto, sampleTypeModel, organismInfo, sampleLinkHandler, editable, hpoAccessor,
                new BasicKbFormDelegator(), pubMedInfoEditorDelegate, new GeneEditorDelegate());
    }

    public ConstitutionalKbEventPane(ConstitutionalDto dto,
            SampleTypeModel sampleTypeModel,
            OrganismInfo organismInfo,
            SampleEventLink.Handler sampleLinkHandler,
            boolean editable,
            HPOAccessor hpoAccessor,
            BasicKbFormDelegator basicKbFormDelegator,
            PubMedInfoEditorDelegate pubMedInfoEditorDelegate,
            GeneEditorDelegate geneEditorDelegate) {
        super(sampleTypeModel, organismInfo, sampleLinkHandler, editable, hpoAccessor, dto);
        this.basicKbFormDelegator = basicKbFormDelegator;
        this.pubMedInfoEditorDelegate = pubMedInfoEditorDelegate;
        this.geneEditorDelegate = geneEditorDelegate;
        // Runs in the constructor, so the dto collections are already observable before build()
        // connects the model.
        makeDtoObservable(dto);
    }

    @Override
    ConstitEventKbBasicForm createConstitutionalBasicForm() {
        return new ConstitCnAohKbBasicForm(editableProperty, organism,
                CallDetails.CallType.valueOfEventKind(dto.getEventKind()), dto.getEvent(), sampleTypeModel, basicKbFormDelegator);
    }

    @Override
    AbstractConstitutionalKbDetailedForm createConstitutionalDetailedForm() {
        return new ConstitutionalCnAohKbDetailedForm(editableProperty, sampleLinkHandler,
                hpoAccessor, organism, pubMedInfoEditorDelegate, geneEditorDelegate);
    }

    @Override
    public String getWindowTitle() {
        return EVENT_WINDOW_TITLE;
    }

    /**
     * Each setter replaces a data field with the result of asObservableList or asObservableSet.
     * For example, a null list becomes a new empty observable list, an existing ObservableList is
     * reused as it is, and a plain List is wrapped rather than copied.
     */
    private void makeDtoObservable(ConstitutionalDto dto) {
        final ConstitutionalData data = dto.getData();
        data.setPubMedReferences(asObservableList(data.getPubMedReferences()));
        data.setExampleCases(asObservableList(data.getExampleCases()));
        data.setPhenotypes(asObservableSet(data.getPhenotypes()));
        data.setRelevantGenes(asObservableList(data.getRelevantGenes()));
        data.setInheritanceMode(asObservableList(data.getInheritanceMode()));
    }
}
