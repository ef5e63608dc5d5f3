package bd.nexus.view.cn.drilldown.kb;

import bd.dbentities.core.DataStore;
import bd.domainentities.core.CallType;
import bd.domainentities.core.Modality;
import bd.domainentities.core.Profile;
import bd.kb.RemoteKb;
import bd.kb.cache.KbId;
import bd.kb.domain.CancerTypeSource;
import bd.kb.domain.EventKind;
import bd.kb.domain.ExampleCaseInfo;
import bd.kb.domain.OncologyData;
import bd.kb.dto.OncologyProfile;
import bd.nexus.view.cn.drilldown.KbEventTypeConstants;
import bd.nexus.view.cn.drilldown.SampleEventLink;
import bd.nexus.view.profileview.ProfileService;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.model.ProfileAggregate;

/**
 * Editor pane for submitting a copy number profile to the KB. The OncologyProfile dto is built
 * once, at construction. storeDto() puts it to the remote KB and then records it in the system
 * database.
 */
public class ProfileKbSubmissionPane extends AbstractProfileKbPane<ProfileKbModelProperties, OncologyProfile> {

	private final EnumMap<EventKind, ProfileAggregate> profilesByEventKind;
	private final DataStore systemDataStore;
	private final RemoteKb remoteKb;

	public ProfileKbSubmissionPane(OrganismInfo organism,
								   SampleEventLink.Handler sampleLinkHandler,
								   List<String> sampleNames,
								   String trackName,
								   EnumMap<EventKind, ProfileAggregate> profilesByEventKind,
								   EnumSet<EventKind> selectedEventKinds,
								   DataStore systemDataStore,
								   RemoteKb remoteKb) {
		// extractCounts is static because it runs before this object's fields are assigned. The
		// superclass gets counts for every event kind in the map, not just the selected ones.
		super(organism, sampleLinkHandler, true, extractCounts(profilesByEventKind));
		this.systemDataStore = systemDataStore;
		this.remoteKb = remoteKb;
		this.profilesByEventKind = profilesByEventKind;
		// populateDtoModel reads profilesByEventKind, so that field must be assigned before this
		// call.
		dto = populateDtoModel(sampleNames, trackName, selectedEventKinds);
	}

	/**
	 * Extracts the sample count from each entry in the passed <code>EnumMap</code>
	 *
	 * @param profilesByEventKind enum map of profile aggregates keyed by event kind
	 * @return enum map of sample counts keyed by event kind
	 */
	private static Map<EventKind, Integer> extractCounts( EnumMap<EventKind, ProfileAggregate> profilesByEventKind) {
		EnumMap<EventKind,Integer> countsByEventKind = new EnumMap<>( EventKind.class);
		for ( EventKind eventKind : profilesByEventKind.keySet()) {
			// Every key must map to a non-null aggregate, or this throws a NullPointerException.
			countsByEventKind.put( eventKind, profilesByEventKind.get(eventKind).count);
		}
		return countsByEventKind;
	}

	@Override
	public String getWindowTitle() {
		return SUBMISSION_WINDOW_TITLE;
	}

	/**
	 * Builds the dto that will later be put to the KB.
	 * @param sampleNames list of sample names to be shown in sample list section
	 * @param trackName name of customized track
	 * @param selectedEventKinds event kinds to be shown in KbEventKindPane
	 * @return populated OncologyProfile
	 */
	private OncologyProfile populateDtoModel(List<String> sampleNames, String trackName, EnumSet<EventKind> selectedEventKinds) {
		// populate sample list section
		List<ExampleCaseInfo> exampleCases = sampleNames.stream().map(sampleName -> new ExampleCaseInfo(sampleName, "")).collect(Collectors.toList());
		// Populate oncologyData
		OncologyData data = OncologyData.builder().label(trackName).classification(KbEventTypeConstants.CLINICAL_IMPACT_OPTIONS.get(0)).note("").interpretation("").pubMedInfos(FXCollections.observableArrayList()).exampleCases( FXCollections.observableArrayList(exampleCases)).relevantGenes( FXCollections.observableArrayList()).build();
		// Build the OncologyProfile
		return OncologyProfile.builder().build(organism.build()).kindSampleCounts( retrieveKindSampleCounts(selectedEventKinds)).data( data).cancerTypes( retrieveCancerTypes()).build();
	}

	/**
	 * Starts with no cancer types or subtypes for any source.
	 * @return hashmap of empty list
	 */
	private HashMap<CancerTypeSource, List<String>> retrieveCancerTypes() {
		HashMap<CancerTypeSource, List<String>> cancerTypes = new HashMap<>();
		// Each source gets its own empty list, so looking up either source never returns null.
		cancerTypes.put( CancerTypeSource.WHO, FXCollections.observableArrayList());
		cancerTypes.put( CancerTypeSource.ONCOTREE, FXCollections.observableArrayList());
		return cancerTypes;
	}

	/**
	 * Give all sample counts for EventKinds that were selected before submission
	 * @param selectedEventKinds all selected EventKinds
	 * @return a map of event kinds and sample counts
	 */
	private Map<EventKind, Integer> retrieveKindSampleCounts(EnumSet<EventKind> selectedEventKinds) {
		EnumMap<EventKind, Integer> kindSampleCounts = new EnumMap<>(EventKind.class);
		for ( EventKind eventKind : selectedEventKinds){
			// Each selected kind must have an entry in profilesByEventKind, or this throws a
			// NullPointerException. An empty selection gives an empty map.
			kindSampleCounts.put( eventKind, profilesByEventKind.get( eventKind).count);
		}
		//Put this retrieved event kinds into ObservableMap
		return FXCollections.observableMap(kindSampleCounts);
	}

	/**
	 * Store the Kb profile while submission and save it in the system database
	 */
	public void storeDto() {
		// Putting oncology profile to the remote KB
		KbId kbId = remoteKb.putOncologyProfile(dto);
		// The KB id string becomes the local profile id. If the remote put throws, nothing is
		// written to the system database.
		String profileId = kbId.toIdString();
		Profile profile = new Profile( systemDataStore, dto.getBuild(), profileId);
		// Saving the generated profile Id to the system database
		profile.create();
		// Adding CNV calls
		Set<EventKind> eventKinds = dto.getKindSampleCounts().keySet();
		ProfileService profileService = new ProfileService();
		if (eventKinds.contains( EventKind.CNV)) {
			ProfileAggregate aggregate = profilesByEventKind.get(EventKind.CNV);
			// The four CNV levels map in order: down to bigLoss, lowDown to loss, lowUp to gain,
			// up to highGain.
			profileService.save(profile, aggregate.down, Modality.CNV(), CallType.bigLoss());
			profileService.save(profile, aggregate.lowDown, Modality.CNV(), CallType.loss());
			profileService.save(profile, aggregate.lowUp, Modality.CNV(), CallType.gain());
			profileService.save(profile, aggregate.up, Modality.CNV(), CallType.highGain());
		}
		// Adding AOH calls
		if (eventKinds.contains( EventKind.ZYGOSITY)) {
			ProfileAggregate aggregate = profilesByEventKind.get(EventKind.ZYGOSITY);
			// Only the homozygous calls are saved for zygosity, as AOH.
			profileService.save(profile, aggregate.homozygous, Modality.AOH(), CallType.aoh());
		}
	}

	@Override
	ProfileKbModelProperties createProperties( OncologyProfile data) throws NoSuchMethodException {
		return new ProfileKbModelProperties( data);
	}
}
