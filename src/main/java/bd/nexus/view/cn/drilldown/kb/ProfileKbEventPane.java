package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.CancerTypeSource;
import bd.kb.domain.EventKind;
import bd.kb.domain.OncologyData;
import bd.kb.dto.OncologyProfile;
import bd.kb.dto.OncologyProfileEntry;
import bd.nexus.view.cn.drilldown.SampleEventLink;
import bd.nexus.view.profileview.ProfileLinkHandler;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;
import bd.uiutil.fxcomponents.GeneEditorDelegate;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;

import java.util.List;
import java.util.Map;

import javafx.scene.layout.HBox;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * JavaFX element for interacting with a KB oncologyprofile for a particular event.
 */
public class ProfileKbEventPane extends AbstractProfileKbPane<ProfileEntryKbModelProperties, OncologyProfileEntry> {
    private final ProfileLinkHandler profileLinkHandler;
    private final BasicKbFormDelegator basicKbFormDelegator;
    private final Map<EventKind, Integer> countsByEventKind;
    private final PubMedInfoEditorDelegate pubMedInfoEditorDelegate;


    /**
     * Constructor supplied with KB profile dto to display. This dto must
     *    contain all necessary fields to be displayed by the pane
     * @param profileDto - Profile dto containing fields necessary to populate all nested forms
     *            of the profile pane.
     * @param organismInfo - information about the organism - for example, the reference genome
     * @param sampleLinkHandler - hyperlink handler to be used by control widgets for sample events
     * @param editable  - Flag whether widget is to be viewable/editable.
     *           If it is NOT editable, BOTH the view AND the dto are read only.
     */
    public ProfileKbEventPane(OncologyProfileEntry profileDto,
                              boolean editable,
                              OrganismInfo organismInfo,
                              SampleEventLink.Handler sampleLinkHandler) {
        // Passes a null profileLinkHandler, so no profile link is added after build.
        this(profileDto, editable, organismInfo, sampleLinkHandler, null, new BasicKbFormDelegator(), new PubMedInfoEditorDelegate());
    }
    /**
     * Constructor supplied with KB profile dto to display. This dto must
     *    contain all necessary fields to be displayed by the pane
     * @param profileDto - Profile dto containing fields necessary to populate all nested forms
     *            of the profile pane.
     * @param organismInfo - information about the organism - for example, the reference genome
     * @param sampleLinkHandler - hyperlink handler to be used by control widgets for sample events
     * @param profileLinkHandler - link handler to be used for hyperlinks within the profile
     * @param editable  - Flag whether widget is to be viewable/editable.
     *           If it is NOT editable, BOTH the view AND the dto are read only.
     * @param basicKbFormDelegator - an Instance of class BasicKbFormDelegator
     * @param pubMedInfoEditorDelegate - an instance of class PubMedInfoEditorDelegate that provides a delegate to
     *                           create a set of OncoPubMedInfo related functions
     */
    public ProfileKbEventPane(OncologyProfileEntry profileDto,
                                 boolean editable,
                                 OrganismInfo organismInfo,
                                 SampleEventLink.Handler sampleLinkHandler,
                                 ProfileLinkHandler profileLinkHandler,
                                 BasicKbFormDelegator basicKbFormDelegator,
                                 PubMedInfoEditorDelegate pubMedInfoEditorDelegate) {
        // profileDto.getProfile() must be non-null. Its kind sample counts go to the super
        // constructor before makeObservable runs.
        super(organismInfo, sampleLinkHandler, editable, profileDto.getProfile().getKindSampleCounts());
        countsByEventKind = profileDto.getProfile().getKindSampleCounts();
        // Converts the profile's lists and maps before dto is assigned and before any form
        // connects to them.
        makeObservable(profileDto);
        dto = profileDto;
        // May be null. addLinkHandler checks for that.
        this.profileLinkHandler = profileLinkHandler;
        this.basicKbFormDelegator = basicKbFormDelegator;
        this.pubMedInfoEditorDelegate = pubMedInfoEditorDelegate;
    }

    @Override
    public String getWindowTitle() {
        return EVENT_WINDOW_TITLE;
    }

    @Override
    ProfileKbBasicForm createBasicForm() {
        // The basic form receives the per-event-kind sample counts stored in this pane.
        return new ProfileKbBasicForm(editableProperty, countsByEventKind, organism.build(), basicKbFormDelegator);
    }

    @Override
    OncologyKbDetailedForm createDetailedForm() {
        // A new default GeneEditorDelegate is created for each detailed form. The gene delegate
        // cannot be injected for profiles.
        return new OncologyKbDetailedForm(editableProperty, sampleLinkHandler, organism, pubMedInfoEditorDelegate, new GeneEditorDelegate());
    }
    /**
     * Convenience method to replace the raw lists in the OncoKBEntry dto with
     * observable equivalents. If the raw lists are null, empty observable lists
     * will be created.
     * @param dto - profile dto
     */
    private void makeObservable(OncologyProfileEntry dto) {
        // getProfile(), getData() and getCancerTypes() must all be non-null. The cancer type map
        // must accept put.
        OncologyProfile profile = dto.getProfile();
        OncologyData data = profile.getData();
        data.setPubMedInfos(asObservableList(data.getPubMedInfos()));
        data.setExampleCases(asObservableList(data.getExampleCases()));
        data.setRelevantGenes(asObservableList(data.getRelevantGenes()));
        Map<CancerTypeSource, List<String>> cancerTypes = profile.getCancerTypes();
        // Afterwards the map always holds both WHO and ONCOTREE keys.
        cancerTypes.put(CancerTypeSource.WHO, asObservableList(cancerTypes.get(CancerTypeSource.WHO)));
        cancerTypes.put(CancerTypeSource.ONCOTREE, asObservableList(cancerTypes.get(CancerTypeSource.ONCOTREE)));
        // Sample counts are also converted, as an enum map keyed by EventKind, unlike in the event
        // pane.
        profile.setKindSampleCounts(asObservableEnumMap(profile.getKindSampleCounts(), EventKind.class));
    }

    @Override
    ProfileEntryKbModelProperties createProperties(OncologyProfileEntry data) throws NoSuchMethodException {
        // Any NoSuchMethodException raised while building the properties is passed on to the
        // caller.
        return new ProfileEntryKbModelProperties(data);
    }

    @Override
    void connectModelToFormsView() {
        super.connectModelToFormsView();
        AuditForm auditForm = getAuditForm();
        // The casts rely on props having come from createProperties, which always builds
        // ProfileEntryKbModelProperties.
        auditForm.connectKbId(((ProfileEntryKbModelProperties)props).getRegionIdProperty());
        auditForm.connectAudit(((ProfileEntryKbModelProperties)props).getAuditProperty());
    }

    @Override
    public HBox build() {
        HBox result = super.build();
        // Runs only after super.build() has produced the layout, so the basic form is in place to
        // take the link.
        addLinkHandler();
        return result;
    }

    private void addLinkHandler() {
        // The handler is null when the four-argument constructor was used. In that case no profile
        // link is added.
        if (profileLinkHandler != null) {
            getBasicForm().addProfileLink(profileLinkHandler);
        }
    }
}
