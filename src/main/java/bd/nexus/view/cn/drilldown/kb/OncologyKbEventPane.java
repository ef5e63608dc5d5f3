package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.CancerTypeSource;
import bd.kb.domain.OncologyData;
import bd.kb.dto.OncologyDto;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SampleEventLink;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;
import bd.uiutil.fxcomponents.GeneEditorDelegate;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;

import java.util.List;
import java.util.Map;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * JavaFX element for interacting with a OncoKBEntry for a particular event.
 */
public class OncologyKbEventPane extends AbstractOncologyKbPane {
    private final BasicKbFormDelegator basicKbFormDelegator;
    private final PubMedInfoEditorDelegate pubMedInfoEditorDelegate;
    private final GeneEditorDelegate geneEditorDelegate;


    /**
     * Convenience constructor that supplies a new BasicKbFormDelegator and GeneEditorDelegate.
     */
    public OncologyKbEventPane(OncologyDto dto,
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

    /**
     * Constructor supplied with KB event dto to display. This dto must contain
     * all necessary fields to be displayed by the pane.
     * @param dto - OncologyDto containing fields necessary to populate all nested forms
     *            of the event pane.
     * @param organismInfo - information about the organism - for example, the reference genome
     * @param sampleLinkHandler - hyperlink handler to be used by control widgets for sample events
     * @param editable  - Flag whether widget is to be viewable/editable.
     *                  If it is NOT editable, BOTH the view AND the dto are read only.
     * @param basicKbFormDelegator - an Instance of class BasicKbFormDelegator
     * @param pubMedInfoEditorDelegate - an instance of class PubMedInfoEditorDelegate that provides
     *                           a delegate to create a set of OncoPubMedInfo related functions
     * @param geneEditorDelegate - an instance of GeneEditorDelegate that provides a delegate to
     *                           create a set of GeneInfo functions
     */
    public OncologyKbEventPane(OncologyDto dto,
                               OrganismInfo organismInfo,
                               SampleEventLink.Handler sampleLinkHandler,
                               boolean editable,
                               BasicKbFormDelegator basicKbFormDelegator,
                               PubMedInfoEditorDelegate pubMedInfoEditorDelegate,
                               GeneEditorDelegate geneEditorDelegate) {
        // The delegate fields are assigned only after the super constructor returns. Until then
        // they are null.
        super(organismInfo, sampleLinkHandler, editable, dto);
        this.basicKbFormDelegator = basicKbFormDelegator;
        this.pubMedInfoEditorDelegate = pubMedInfoEditorDelegate;
        this.geneEditorDelegate = geneEditorDelegate;
        // The lists inside the caller's dto are replaced in place. The same dto object then holds
        // the observable lists that the forms edit.
        makeDtoObservable(dto);
    }

    @Override
    OncoEventKbBasicForm createOncologyBasicForm() {
        // The call type comes from the dto's event kind, so the dto must have one that
        // valueOfEventKind accepts.
        return new OncoCnAohKbBasicForm(editableProperty,
                organism,
                CallDetails.CallType.valueOfEventKind(dto.getEventKind()),
                dto.getEvent(),
                basicKbFormDelegator
        );
    }

    @Override
    OncologyKbDetailedForm createOncologyDetailedForm() {
        // The detailed form gets the same delegates this pane was given, so an injected gene or
        // PubMed delegate reaches the detailed panes.
        return new OncologyKbDetailedForm(
                editableProperty,
                sampleLinkHandler,
                organism,
                pubMedInfoEditorDelegate,
                geneEditorDelegate);
    }

    @Override
    public String getWindowTitle() {
        return EVENT_WINDOW_TITLE;
    }

    /**
     * Convenience method to replace the raw lists in the OncoKBEntry dto with
     * observable equivalents. If the raw lists are null, empty observable lists
     * will be created.
     * @param dto
     */
    private void makeDtoObservable(OncologyDto dto) {
        // dto.getData() must be non-null. The cancer type map must be non-null and accept put.
        OncologyData data = dto.getData();
        data.setPubMedInfos(asObservableList(data.getPubMedInfos()));
        data.setExampleCases(asObservableList(data.getExampleCases()));
        data.setRelevantGenes(asObservableList(data.getRelevantGenes()));
        Map<CancerTypeSource, List<String>> cancerTypes = dto.getCancerTypes();
        // Afterwards both WHO and ONCOTREE keys are always present in the map, even if one was
        // absent before.
        cancerTypes.put(CancerTypeSource.WHO, asObservableList(cancerTypes.get(CancerTypeSource.WHO)));
        cancerTypes.put(CancerTypeSource.ONCOTREE, asObservableList(cancerTypes.get(CancerTypeSource.ONCOTREE)));
    }
}
