/*
 * Runs a sample type's decision-tree script over one sample's calls and keeps the per-row
 * classifications and notes it yields, plus copies keyed by structural-variant UUID. requestData
 * or the script's apply listener calls evaluateDtScript. That method turns the call model's
 * copy-number, SNP, sequence-variant and SV data into event lists and hands them, with the script
 * source, to a DtWorker. The worker's callback stores the results, tells each registered column
 * the run ended and calls the notifier. A busy flag keeps to one run at a time, while evalCount
 * marks a finished run as stale when more requests arrived meanwhile.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.dbentities.query.QueryClient;
import bd.dnacomputation.score.OverlappingClassificationProducer;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.nexus.ProcDtEventUtil;
import bd.nexus.RegionManager;
import bd.nexus.UiDtEventUtil;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.eventautomaticclassification.DefaultOverlappingClassificationProducer;
import bd.nexus.eventautomaticclassification.SampleTypeNamesCache;
import bd.nexus.eventautomaticclassification.api.CnDtEvent;
import bd.nexus.eventautomaticclassification.api.SeqvarDtEvent;
import bd.nexus.eventautomaticclassification.api.SnpDtEvent;
import bd.nexus.eventautomaticclassification.api.SvDtEvent;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.automaticclassification.DtWorker;
import bd.nexus.view.cn.drilldown.automaticclassification.IndexedDtEvents;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.SwingUtilities;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * All methods must be invoked from the Event Dispatch Thread
 *
 */
public class ClassificationDtProcessor implements DtScriptProcessor {

	/**
	 * Set only through setSampleCallModel; evaluateDtScript and organizeSvMaps read it, so it has
	 * to be set before the first evaluation.
	 */
	SampleCallModel model;
	RegionManager regionManager;
	SampleTypeNamesCache sampleTypeNamesCache;
	QueryClient queryClient;
	/**
	 * These start as immutable empty collections, so the getters give an empty result rather than
	 * null before the first run finishes. A failed run restores them. Index i of classifications
	 * and notes belongs to row i of the call model.
	 */
	List<String> classifications = Collections.<String>emptyList();
	List<String> notes = Collections.<String>emptyList();
	/**
	 * Keyed by SvEventDetails UUID and rebuilt by organizeSvMaps from the same per-row lists after
	 * each successful run.
	 */
	Map<UUID, String> svClassifications = Collections.<UUID, String>emptyMap();
	Map<UUID, String> svNotes = Collections.<UUID, String>emptyMap();
	SampleTypeModel stm;
	SampleTypeModel.DtScript dtScript;
	SampleInfo sampleInfo;
	Sample sample;
	/**
	 * Only requestData(true) clears this; while it is true, requestData(false) does nothing.
	 */
	boolean upToDate = false;
	List<AbstractRuleDataColumn> columns = new ArrayList<AbstractRuleDataColumn>();
	private final GenePhenotypeSignificancePanel phenotypePanel;
	private final HPOAccessor hpoAcc;
	private final Notifier notifier;

	public ClassificationDtProcessor(SampleTypeModel stm,
			SampleTypeModel.DtScript dtScript,
			RegionManager regionManager,
			SampleTypeNamesCache sampleTypeNamesCache,
			QueryClient queryClient,
			SampleInfo sampleInfo,
			Sample sample,
			GenePhenotypeSignificancePanel phenotypePanel,
			HPOAccessor hpoAcc,
			Notifier notifier) {
		this.stm = stm;
		this.regionManager = regionManager;
		this.sampleTypeNamesCache = sampleTypeNamesCache;
		this.queryClient = queryClient;
		this.sampleInfo = sampleInfo;
		this.sample = sample;
		this.phenotypePanel = phenotypePanel;
		this.hpoAcc = hpoAcc;
		this.notifier = notifier;
		// applyListener is a field initializer, so it is already assigned when the constructor
		// body registers it here.
		setDtScript(dtScript);
	}

	@Override
	public void addColumn(AbstractRuleDataColumn column) {
		columns.add(column);
	}

	/**
	 * busy is true from the start of a run until its callback finishes or its deferred re-run
	 * begins. evalCount counts every evaluateDtScript call, including calls turned away while
	 * busy. Example: a run starts with count 3 and two calls arrive (count 5), so the callback
	 * sees 3 != 5 and schedules one re-run.
	 */
	boolean busy = false;
	int evalCount = 0;

	@Override
	public void requestData(boolean force) {
		if (force) {
			upToDate = false;
		}

		if (!upToDate) {
			// The flag is set before evaluating, and it stays set even when the script is blank.
			// Later non-forced requests therefore skip until a forced one.
			upToDate = true;
			evaluateDtScript();
		}
	}

	@Override
	public void evaluateDtScript() {
		// The counter is bumped before the busy check, so a turned-away call still makes the
		// running evaluation stale and leads to a re-run.
		final int count = ++evalCount;
		if (busy) {
			return;
		}
		busy = true;
		final String scriptName = dtScript.getScriptName();
		final String scriptSource = dtScript.getSourceCode();
		final long start = System.currentTimeMillis();
		// A missing or blank script ends here without starting the columns or calling the
		// notifier, so earlier results remain.
		if (scriptSource == null || "".equals(scriptSource.trim())) {
			busy = false;
			return;
		}

		// Each column later gets a matching onCompilationDone in the callback, unless the run
		// turns out stale.
		for (AbstractRuleDataColumn column : columns) {
			column.onCompilationStarted();
		}

		DtWorker.EdtNotifyable finishCallback = (boolean success, List<String> classifications, List<String> explanations) -> {
			final long end = System.currentTimeMillis();
			System.err.println(dtScript.getScriptName() + " elapsed " + (end - start) + "ms");

			// The results are stale because a newer request arrived during this run. Columns get
			// no onCompilationDone, the notifier is not called, and the previous results stay in
			// place. busy stays true until the deferred re-run, which always takes place and
			// evaluates the latest table; calls arriving in between only bump the counter.
			if (count != evalCount) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						busy = false;
						evaluateDtScript();
					}
				});
				return;
			}

			// The SV maps are rebuilt from the same lists so that getSvClassification stays
			// consistent with getClassifications.
			if (success) {
				ClassificationDtProcessor.this.classifications = classifications;
				ClassificationDtProcessor.this.notes = explanations;
				SvMaps svMaps = organizeSvMaps(classifications, explanations);
				svClassifications = svMaps.getClassifications();
				svNotes = svMaps.getExplanations();
			} else {
				ClassificationDtProcessor.this.classifications = Collections.<String>emptyList();
				ClassificationDtProcessor.this.notes = Collections.<String>emptyList();
				svClassifications = Collections.<UUID, String>emptyMap();
				svNotes = Collections.<UUID, String>emptyMap();
			}

			for (AbstractRuleDataColumn column : columns) {
				column.onCompilationDone();
			}

			busy = false;

			notifier.done();

		};

		// model must already be set here, since the event lists and the worker are built from it.
		OrganismInfo organism = model.organism;
		List<CallDetails> allDetails = model.getData().allDetails;

		ValuedGenome<Integer> cnCalls = model.getCnCalls();

		ValuedGenome<Integer> snpCalls = model.getSnpCalls();

		List<SvEventDetails> svEventDetails = model.getAllSv();

		// CN, SNP or SV data that is absent becomes an empty list, so the worker gets non-null
		// lists for these three.
		List<CnDtEvent> cnEvents = cnCalls == null ? Collections.<CnDtEvent>emptyList() : ProcDtEventUtil.asCnDtEventList(cnCalls);
		List<SnpDtEvent> snpEvents = snpCalls == null ? Collections.<SnpDtEvent>emptyList() : ProcDtEventUtil.asSnpDtEventList(snpCalls);
		IndexedDtEvents<SeqvarDtEvent> seqVarIndexedEvents = UiDtEventUtil.asSeqVarIndexedDtEvents(organism, allDetails);
		List<SvDtEvent> svEvents = svEventDetails == null ? Collections.<SvDtEvent>emptyList() : UiDtEventUtil.asSvDtEventList(organism, svEventDetails);

		OverlappingClassificationProducer overlappingClassificationProducer = new DefaultOverlappingClassificationProducer(sample.name(), organism.build(),
				sampleTypeNamesCache, queryClient);

		final DtWorker worker = new DtWorker(regionManager,
				model.organism,
				model.getData(),
				cnEvents,
				snpEvents,
				seqVarIndexedEvents,
				svEvents,
				scriptName,
				scriptSource,
				stm,
				sampleInfo,
				false,
				overlappingClassificationProducer,
				hpoAcc,
				NexusUser.user().remoteKb(),
				phenotypePanel.getSapProvider(),
				finishCallback);

		// The worker reports back through finishCallback, so this method returns before any
		// results exist.
		worker.start();
	}

	@Override
	public SampleTypeModel.DtScript getDtScript() {
		return dtScript;
	}

	/**
	 * Applying the script re-evaluates directly and bypasses upToDate, while getName reports the
	 * sample's display name. It is held in a final field, so it stays reachable for as long as
	 * this processor.
	 */
	private final SampleTypeModel.DtScript.ApplyListener applyListener = new SampleTypeModel.DtScript.ApplyListener() {

		@Override
		public void apply() {
			evaluateDtScript();
		}

		@Override
		public String getName() {
			return sample.getDisplayName();
		}
	};
	
	private void setDtScript(SampleTypeModel.DtScript dtScript) {
		this.dtScript = dtScript;
		dtScript.addWeakApplyListener(applyListener);
	}

	@Override
	public void setSampleCallModel(SampleCallModel model) {
		this.model = model;
	}

	@Override
	public List<String> getClassifications() {
		return classifications;
	}

	@Override
	public List<String> getNotes() {
		return notes;
	}

	/**
	 * Pairs the two UUID maps built in one pass; equals and hashCode compare both maps and
	 * tolerate null in either.
	 */
	private static final class SvMaps {

		private final Map<UUID, String> classifications;
		private final Map<UUID, String> explanations;

		public SvMaps(Map<UUID, String> classifications, Map<UUID, String> explanations) {
			this.classifications = classifications;
			this.explanations = explanations;
		}

		public Map<UUID, String> getClassifications() {
			return this.classifications;
		}

		public Map<UUID, String> getExplanations() {
			return this.explanations;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof SvMaps)) {
				return false;
			}
			final SvMaps other = (SvMaps) o;
			final Object this$classifications = this.getClassifications();
			final Object other$classifications = other.getClassifications();
			if (this$classifications == null ? other$classifications != null : !this$classifications.equals(other$classifications)) {
				return false;
			}
			final Object this$explanations = this.getExplanations();
			final Object other$explanations = other.getExplanations();
			if (this$explanations == null ? other$explanations != null : !this$explanations.equals(other$explanations)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			// With both maps null the hash is (1*59+43)*59+43 = 6061.
			final int PRIME = 59;
			int result = 1;
			final Object $classifications = this.getClassifications();
			result = result * PRIME + ($classifications == null ? 43 : $classifications.hashCode());
			final Object $explanations = this.getExplanations();
			result = result * PRIME + ($explanations == null ? 43 : $explanations.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return "ClassificationDtProcessor.SvMaps(classifications=" + this.getClassifications() + ", explanations=" + this.getExplanations() + ")";
		}
	}

	/**
	 * The lists must be indexed by model row and hold at least getCount() entries. Example: if row
	 * 0 is a CN call and rows 1 and 2 are SVs with UUIDs A and B, then A maps to entry 1 and B
	 * maps to entry 2.
	 */
	private SvMaps organizeSvMaps(List<String> classifications, List<String> explanations) {
		/**
		 * Map events using UUID as a key.
		 */
		Map<UUID, String> newClassifications = new HashMap<>();
		Map<UUID, String> newExplanations = new HashMap<>();
		for (int row = 0; row < model.getCount(); ++row) {
			if (model.isSvEvent(row)) {
				SvEventDetails svDet = model.getSvEvent(row);
				UUID uuid = svDet.getUid();
				// If a UUID appears on two rows, the later row's values overwrite the earlier
				// ones.
				newClassifications.put(uuid, classifications.get(row));
				newExplanations.put(uuid, explanations.get(row));
			}
		}
		return new SvMaps(newClassifications, newExplanations);
	}

	@Override
	public String getSvClassification(UUID uuid) {
		// Gives null for a UUID that was not an SV row in the last successful run, and for any
		// UUID after a failed run.
		return svClassifications.get(uuid);
	}

	@Override
	public String getSvNotes(UUID uuid) {
		return svNotes.get(uuid);
	}
}
