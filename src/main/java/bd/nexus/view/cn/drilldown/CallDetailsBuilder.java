/*
 * Builds the list of CallDetails rows shown for one sample's copy-number, SNP and sequence-variant
 * calls. The constructor stores the call bundles, the probe and SNP values and the zygosity
 * thresholds. updateCallPValues should run before buildRegionDetails so that CN rows can take
 * their p-values from the batch array. buildRegionDetails collects rows per chromosome through the
 * two addRegionDetails overloads and addSeqVarRegionDetails, sorts each chromosome's rows,
 * flattens them in chromosome order and then fills DGV overlap. The inner DetailBuilder turns one
 * call index into a CallDetails by reading the parallel per-chromosome lists held in a VrlBundle;
 * createDetails uses the same path to rebuild a single call.
 */
package bd.nexus.view.cn.drilldown;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Tuple;
import bd.common.util.StringUtil;
import bd.dbentities.SeqVarConstants;
import bd.dbentities.io.iae.gson.IAEClinVar;
import bd.dbentities.io.iae.gson.IAETranscript;
import bd.dbentities.io.iae.gson.IAETranscripts;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.dnacomputation.score.DGVSimilarity;
import bd.dnacomputation.score.DGVSimilarityResult;
import bd.domainentities.core.Note;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SeqVarData;
import bd.nexus.RegionManager;
import bd.nexus.SeqVarEventsConverter$;
import bd.nexus.VcfFilterTag;
import bd.nexus.VcfFilterTag.DeserializedVcfFilterTagsResult;
import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.view.cn.drilldown.CallDetails.CallType;
import bd.nexus.view.cn.drilldown.SamplePlotData.GenomeValues;
import bd.nexus.view.cn.drilldown.callmodel.MosaicCallValue;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarTranscriptDetailCellRenderer;
import bd.nexus.view.cn.drilldown.vgs.CnVgBundle;
import bd.nexus.view.cn.drilldown.vgs.SnpVgBundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Supplier;

import legacy.bd.cgh.ChromosomeComparator;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.data.AnnotatedRegions.RegionData;
import legacy.bd.util.Array;

import scala.collection.Iterator;
import scala.collection.JavaConversions;

public class CallDetailsBuilder
{
	private final Sample sample;

	/** Organism of the sample */
	public final OrganismInfo organism;

	private final CnVgBundle cnVgBundle;
	private final SnpVgBundle snpVgBundle;
	/**
	 * Built from both bundles in the constructor; VrlBundle.extract reads each per-call-type
	 * genome (calls, notes, classifications and so on) from it.
	 */
	private final BasicSampleVgByCallType byCallType;

	/**
	 * Per-chromosome BAF segment values, used only to fill bafSegmentValue on SNP calls; when
	 * null, that step is skipped.
	 */
	private final ValuedGenome<Double> snpSegments;
	/**
	 * Parsed from the thresholds map and left null when a key is missing. heterFreq is computed
	 * only when both bounds are set, and a SNP value counts as heterozygous only when it lies
	 * strictly between them.
	 */
	private Double homozygousLowThreshold;
	private Double homozygousHighThreshold;

	/**
	 * Walked in list order by addSeqVarRegionDetails; the per-chromosome index restarts whenever
	 * the chromosome name changes between consecutive entries.
	 */
	private final List<ValuedRegion<IAEVariant>> seqVarList;

	/**
	 * Turned into one tuple iterator per chromosome; each variant takes the next tuple of its
	 * chromosome, so tuple order must match variant order within a chromosome.
	 */
	private final GenomeData seqVarNotesAndClassifications;

	/** Probe values. Can be null. */
	public final GenomeValues probeValues;

	/** SNP values. Can be null. */
	public final GenomeValues snpValues;

	/** Probe and SNP values by call type. */
	private final Map<CallType, GenomeValues> genomeValuesByCallType = new HashMap<>();

	/**
	 * Null until updateCallPValues runs; read in the order CN details are emitted, one entry per
	 * emitted call.
	 */
	private double[] pvalues;

	/**
	 * SEQVAR gets no entry in genomeValuesByCallType, so a lookup for it returns null and
	 * DetailBuilder takes its no-values branch.
	 */
	public CallDetailsBuilder(Sample sample, OrganismInfo organism, CnVgBundle cnVgBundle,
			SnpVgBundle snpVgBundle, GenomeValues probeValues, GenomeValues snpValues,
			ValuedGenome<Double> snpSegments, Map<String, String> zygosityThresholds,
			List<ValuedRegion<IAEVariant>> seqVarList, GenomeData seqVarNotesAndClassifications)
	{
		this.sample = sample;
		this.organism = organism;
		this.cnVgBundle = cnVgBundle;
		this.snpVgBundle = snpVgBundle;
		this.seqVarList = seqVarList;
		this.seqVarNotesAndClassifications = seqVarNotesAndClassifications;
		this.byCallType = new BasicSampleVgByCallType(cnVgBundle, snpVgBundle);
		this.snpSegments = snpSegments;
		setZygosityTrhresholds(zygosityThresholds);
		this.probeValues = probeValues;
		this.snpValues = snpValues;
		genomeValuesByCallType.put(CallType.CN, probeValues);
		genomeValuesByCallType.put(CallType.SNP, snpValues);
	}

	/**
	 * One Gaussian p-value per CN call across the whole genome. Without probe values the array
	 * stays null, and CN rows then get NaN.
	 */
	public void updateCallPValues()
	{
		pvalues = probeValues == null
				? null
				: new BasicGaussianPValuer().callPValues(cnVgBundle.getCalls(), probeValues);
	}

	private boolean hasSnps()
	{
		return snpValues != null && snpValues.cnt() > 0;
	}

	/** Constructs CallDetails for all calls of the current sample. */
	public List<CallDetails> buildRegionDetails()
	{
		// The TreeMap with ChromosomeComparator makes toSortedList emit chromosomes in chromosomal
		// order; CN, sequence-variant and SNP rows share the same per-chromosome list.
		SortedMap<String, ArrayList<CallDetails>> resMap = new TreeMap<>(
				ChromosomeComparator.comparator);
		if (cnVgBundle.getCalls() != null)
		{
			// With probe values, rows get probe bounds, medians and p-values; without them, the
			// values-free overload is used and skips zero-valued calls.
			if (probeValues != null)
				addRegionDetails(resMap, cnVgBundle.getCalls(), probeValues, CallDetails.CallType.CN, pvalues);
			else
				addRegionDetails(resMap, cnVgBundle.getCalls(), CallDetails.CallType.CN);
		}
		if (seqVarList != null)
			addSeqVarRegionDetails(resMap, seqVarList, seqVarNotesAndClassifications);
		if (snpVgBundle.getCalls() != null)
		{
			// SNP rows never read the p-value array, because only CN calls look it up.
			if (hasSnps())
				addRegionDetails(resMap, snpVgBundle.getCalls(), snpValues, CallDetails.CallType.SNP, pvalues);
			else
				addRegionDetails(resMap, snpVgBundle.getCalls(), CallDetails.CallType.SNP);
		}
		else {
			// Only logged; the CN and sequence-variant rows built so far are still returned.
			System.err.println("No snp calls for " + sample.name());
		}
		List<CallDetails> details = toSortedList(resMap);
		// Runs after sorting so overlaps are set on the final row objects.
		updateAllCnvOverlaps(details);
		return details;
	}

	/**
	 * When the DGV genome is not loaded, rows are left without overlap values, unlike
	 * updateCnvOverlap, which throws.
	 */
	private void updateAllCnvOverlaps(List<CallDetails> details)
	{
		ValuedGenome<RegionData> cnvs =
			RegionManager.getInstance().getCNVs(organism).valuedGenome();
		if (cnvs == null)
			return;
		for (CallDetails cd : details)
			setCnvOverlap(cd, cnvs);
	}

	public void updateCnvOverlap(CallDetails cd)
	{
		ValuedGenome<RegionData> cnvs =
			RegionManager.getInstance().getCNVs(organism).valuedGenome();
		if (cnvs == null)
			throw new IllegalStateException("DGV not loaded");
		setCnvOverlap(cd, cnvs);
	}
	
	/**
	 * Only CN rows are measured against DGV; other call types get 0% and the empty similarity
	 * result, so these fields always end up assigned.
	 */
	private void setCnvOverlap(CallDetails cd, ValuedGenome<RegionData> cnvs)
	{
		if (cd.callType == CallDetails.CallType.CN)
		{
			ValuedRegionList<RegionData> cnvList =
				cnvs.get(cd.region.chromosome());
			cd.overlappingCNVPrcnt = ValuedRegionLists.percentOfOverlap(cnvList,
				cd.region.start(), cd.region.end());
			cd.cnvSimilarity = cnvSimilarity(cd);
		}
		else
		{
			cd.overlappingCNVPrcnt = 0.0;
			cd.cnvSimilarity = DGVSimilarity.EMPTY_RESULT();
		}
	}
	
	/**
	 * Looks the CNV genome up again through the region's own organism rather than the builder's
	 * organism field.
	 */
	private static DGVSimilarityResult cnvSimilarity(CallDetails cd)
	{
		ChromosomeRegion event = cd.region;
		ValuedGenome<RegionData> cnvs =
				RegionManager.getInstance().getCNVs(event.getOrganism()).valuedGenome();
		DGVSimilarity dgvSimilarity = new DGVSimilarity();
		return dgvSimilarity.score(cnvs, cd.region, cd.value);
	}

	/**
	 * Chromosome order comes from the map, and order within a chromosome comes from CallDetails'
	 * natural ordering; null or empty lists add nothing.
	 */
	private List<CallDetails> toSortedList(SortedMap<String, ArrayList<CallDetails>> map)
	{
		ArrayList<CallDetails> listResult = new ArrayList<>();
		for (Entry<String, ArrayList<CallDetails>> entry : map.entrySet())
		{
			ArrayList<CallDetails> callDetails = entry.getValue();
			if (callDetails != null && !callDetails.isEmpty())
			{
				Collections.sort(callDetails);
				listResult.addAll(callDetails);
			}
		}
		return listResult;
	}

	/**
	 * Rebuilds a single row for call index callInd on the chromosome named by regForChromName. CN
	 * calls get a p-value computed for that call alone; other types get NaN. Because invoke(false)
	 * is used, empty notes, interpretation, audit, marked-event and relevant-gene lists are read
	 * by index instead of being replaced by defaults.
	 */
	public CallDetails createDetails(CallType callType, int callInd, ChromosomeRegion regForChromName)
	{
		String chr = regForChromName.chromName();
		boolean cN = callType == CallType.CN;
		VrlBundle vrlBundle = VrlBundle.extract(callType, chr, genomeValuesByCallType.get(callType),
				byCallType);
		double computedPvalue;
		if (cN)
		{
			ValuedRegion<Integer> cnCall = vrlBundle.chrCalls.get(callInd);
			computedPvalue = computeSinglePvalue(cnCall);
		}
		else
			computedPvalue = Double.NaN;
		return new DetailBuilder(callType, computedPvalue, chr, vrlBundle, callInd).invoke(false).getDetails();
	}

	/**
	 * Wraps the call in a one-entry genome so the batch valuer returns a one-element array whose
	 * first entry belongs to this call.
	 */
	private double computeSinglePvalue(ValuedRegion<Integer> call)
	{
		if (probeValues != null)
		{
			ValuedRegionListBuilder<Integer> vrBuilder = ValuedRegionLists.create(organism);
			vrBuilder.add(call);
			ValuedRegionList<Integer> singleCallVrl = vrBuilder.extract();
			ValuedGenome<Integer> singleCallVG = new ValuedGenome<Integer>(organism, singleCallVrl);
			return new BasicGaussianPValuer().callPValues(singleCallVG, probeValues)[0];
		}
		else
			return Double.NaN;

	}

	/**
	 * pvalueInd runs across all chromosomes and advances only when a row is emitted, so
	 * zero-valued calls consume no p-value. For example, with chr1 call values [1, 0, 2], indices
	 * 0 and 2 receive pvalues[0] and pvalues[1].
	 */
	private void addRegionDetails(Map<String, ArrayList<CallDetails>> result,
			ValuedGenome<Integer> calls, GenomeValues genomeValues, CallType callType, double[] pvalues)
	{
		int pvalueInd = 0;
		for (String chr : calls.orderedChromosomes())
		{
			ValuedRegionList<Integer> chrCalls = calls.get(chr);
			boolean cN = callType == CallType.CN;
			VrlBundle vrlBundle = VrlBundle.extract(callType, chr, genomeValues, byCallType);
			ArrayList<CallDetails> forChrom = result.get(chr);
			if (forChrom == null)
			{
				forChrom = new ArrayList<>(chrCalls.size());
				result.put(chr, forChrom);
			}
			for (int callInd = 0; callInd < chrCalls.size(); ++callInd)
			{
				double callPvalue = cN ? (pvalues != null ? pvalues[pvalueInd] : Double.NaN ): Double.NaN;
				DetailBuilder detailBuilder = new DetailBuilder(callType, callPvalue, chr, vrlBundle, callInd).invoke(false);
				if (detailBuilder.is())
					continue;
				CallDetails details = detailBuilder.getDetails();
				forChrom.add(details);
				++pvalueInd;
			}
		}
	}
	
	/**
	 * Builds a new list of only the accepted entries; the caller writes it back onto the variant.
	 */
	private List<IAEClinVar> filterSeqVarClinvar(IAEVariant var)
	{
		List<IAEClinVar> prefilter = var.getClinVar();
		List<IAEClinVar> filtered = new ArrayList<>();
		for (IAEClinVar v : prefilter)
			if (acceptClinvar(v))
				filtered.add(v);
		
		return filtered;
	}

	/**
	 * Checkes if given clinvar passes a filter and should be used for display and other uses.
	 * @param clinVar 
	 * @return true if acceptable
	 */
	private boolean acceptClinvar(IAEClinVar clinVar)
	{
		// A missing allele-specific flag counts as false, so such entries are dropped.
		Boolean result = clinVar.getIsAlleleSpecific();
		return result != null ? result.booleanValue() : false;
	}

	/**
	 * For each variant in turn, this copies Ensembl predictions onto linked RefSeq transcripts,
	 * works out the chromosome-local index, filters ClinVar, derives the event value from the
	 * variant type and fills notes from the matching tuple when tuples exist.
	 */
	private void addSeqVarRegionDetails(Map<String, ArrayList<CallDetails>> result,
			List<ValuedRegion<IAEVariant>> seqVarList, GenomeData seqVarNotesAndClassifications)
	{
		Map<String, Iterator<Tuple>> svNotesClassificationMap = JavaConversions.asJavaMap(
				SeqVarEventsConverter$.MODULE$.mapToIterator(seqVarNotesAndClassifications));
		{
			// The initial value is always replaced on the first variant, because prevChromName
			// starts null. For the sequence chr1, chr1, chr2 the indices are 0, 1, 0.
			int callIndex = Integer.MIN_VALUE;
			String prevChromName = null;
			for (ValuedRegion<IAEVariant> region : seqVarList)
			{
				IAEVariant svVariant = region.getValue();
				migrateEnsPredToRefSeq(svVariant, organism);
				int chromIndex = region.chromosome();
				String chromName = organism.getChromosomeByNumber(chromIndex);
				ArrayList<CallDetails> resultForChrom = result.computeIfAbsent(chromName,
						s -> new ArrayList<CallDetails>());
				if (!chromName.equals(prevChromName))
				{
					callIndex = 0;
					prevChromName = chromName;
				}
				else
					++callIndex;
				ChromosomeRegion callRegion = region.getRegion();
				svVariant.setClinVar(filterSeqVarClinvar(svVariant));
				int callValue =
					SeqVarConstants.getSeqVarEventOrThrow(svVariant.getVariantType()).value();
				CallType callType = CallDetails.CallType.SEQVAR;
				final CallDetails callDetails;
				// When any tuples exist, the map must hold an iterator for this variant's
				// chromosome with a tuple left for each of its variants.
				if (!svNotesClassificationMap.isEmpty())
				{
					final Tuple seqVarTuple = svNotesClassificationMap.get(chromName).next();
					final Notes notes =
							parseFromTupleOrEmptyNotes(seqVarTuple, SeqVarData.NOTES_IND());
					final Notes variantInterpretation = parseFromTupleOrEmptyNotes(seqVarTuple,
							SeqVarData.VARIANT_INTERPRETATION_IND());
					final Notes audit =
							parseFromTupleOrEmptyNotes(seqVarTuple, SeqVarData.AUDIT_COL_IND());
					String classification = getFromTupleOrEmptyString(seqVarTuple, SeqVarData.CLASSIFICATION_COL_IND());
					ClassificationRef classificationRef = new ClassificationRef(classification);
					callDetails = new CallDetails(sample, callIndex, callRegion, callValue,
							callType, 0, 0, 0, 0, notes, variantInterpretation, audit, classificationRef);
					String transcript = getFromTupleOrEmptyString(seqVarTuple, SeqVarData.SELECTED_TRANSCRIPT_IND());
					callDetails.selectedTranscriptDet = transcript.isEmpty() ? null : transcript;
					// The preclassification comes from fixed tuple column 6 when the tuple is long
					// enough, and otherwise is empty.
					callDetails.preclassification =
							seqVarTuple.length() > 6 ? seqVarTuple.s(6) : "";
					// A tuple too short to hold the marked flag leaves the event unmarked.
					callDetails.eventMarked = seqVarTuple.length() > SeqVarData.MARKED_EVENTS_IND()
							&& seqVarTuple.b(SeqVarData.MARKED_EVENTS_IND());
					callDetails.relevantGenes = getFromTupleOrEmptyString(seqVarTuple, SeqVarData.RELEVANT_GENES_IND());
				}
				else
				{
					// With no stored data, the variant gets fresh empty notes, an empty
					// classification and blank text fields.
					callDetails = new CallDetails(sample, callIndex, callRegion, callValue,
							callType, 0, 0, 0, 0, new Notes(), new Notes(), new Notes(), new ClassificationRef());
					callDetails.preclassification = "";
					callDetails.eventMarked = false;
					callDetails.relevantGenes = "";
				}
				// The variant must be attached first, because the renderer reads it from
				// callDetails to choose the transcript to display.
				callDetails.sequenceVariant = svVariant;
				callDetails.primaryTranscript = SeqVarTranscriptDetailCellRenderer.getTranscriptToDisplay(
						callDetails, organism);
				resultForChrom.add(callDetails);
			}
		}
	}
	
	/**
	 * A tuple shorter than the index yields empty Notes instead of failing, so older or shorter
	 * tuples stay readable.
	 */
	private Notes parseFromTupleOrEmptyNotes(Tuple seqVarTuple, int tupleIndex)
	{
		final Notes notes;
		if (tupleIndex < seqVarTuple.size())
		{
			String textFromTuple = seqVarTuple.s(tupleIndex);
			Note[] parsedNoteEntities = Note.parseNotes(textFromTuple);
			notes = Notes.transformFromEntityArrayNotes(parsedNoteEntities);
		}
		else
			notes = new Notes();
		return notes;
	}

	private String getFromTupleOrEmptyString(Tuple seqVarTuple, int tupleIndex)
	{
		return tupleIndex < seqVarTuple.size() ? seqVarTuple.s(tupleIndex) : "";
	}

	/**
	 * Migrates the details of Ensembl predictions to linked refseq
	 * transcripts.
	 * 
	 * @param var
	 *            to migrate the predictions for
	 */
	private void migrateEnsPredToRefSeq(IAEVariant var, OrganismInfo org)
	{
		// Changes the variant in place. Each predictor's score and label are copied only when the
		// Ensembl transcript has that prediction, so a RefSeq value for the other predictor is
		// kept. When several Ensembl transcripts map to the same RefSeq transcript, the later one
		// in the list wins.
		IAETranscripts transcripts = var.getTranscriptsBySource();
		List<IAETranscript> ensTs = transcripts.getEnsembl();
		List<IAETranscript> refTs = transcripts.getRefSeq();
		for (IAETranscript ensT : ensTs)
		{
			if (transcriptHasPredsToMigrate(ensT))
			{
				List<IAETranscript> migrateTargets = findLinkedRefSeq(ensT, refTs, org);
				for (IAETranscript target : migrateTargets)
				{
					if (ensT.hasFathmmPrediction())
					{
						target.setFathmmScore(ensT.getFathmmScore());
						target.setFathmmPrediction(ensT.getFathmmPrediction());
					}
					if (ensT.hasMutationAssessorPrediction())
					{
						target.setMutationAssessorScore(ensT.getMutationAssessorScore());
						target.setMutationAssessorPrediction(ensT.getMutationAssessorPrediction());
					}
				}
			}
		}
	}

	private boolean transcriptHasPredsToMigrate(IAETranscript t)
	{
		return t.hasFathmmPrediction() || t.hasMutationAssessorPrediction();
	}

	/**
	 * Matches on version-less IDs, so transcripts that differ only in their version suffix still
	 * link through the organism's Ensembl-to-RefSeq mapping.
	 */
	private List<IAETranscript> findLinkedRefSeq(IAETranscript ensTranscript,
			List<IAETranscript> refseqTs, OrganismInfo org)
	{
		String stableEnst = ensTranscript.getTranscriptWithoutVer();
		Collection<String> mappedRefSeqIDs = org.ensemblRefseqTranscriptMapping(stableEnst);
		List<IAETranscript> found = new ArrayList<>();
		for (IAETranscript refT : refseqTs)
		{
			String stableRefseq = refT.getTranscriptWithoutVer();
			if (mappedRefSeqIDs.contains(stableRefseq))
				found.add(refT);
		}

		return found;
	}

	/**
	 * Used when there are no probe or SNP values: p-values are 0.0 and invoke(true) lets empty
	 * per-call lists fall back to defaults. Size mismatches between calls and classification lists
	 * are only logged.
	 */
	private void addRegionDetails(Map<String, ArrayList<CallDetails>> result,
			ValuedGenome<Integer> calls, CallType callType)
	{
		for (String chr : calls.orderedChromosomes())
		{
			ValuedRegionList<Integer> chrCalls = calls.get(chr);
			VrlBundle vrlBundle = VrlBundle.extract(callType, chr, null, byCallType);

			ArrayList<CallDetails> forChrom = result.get(chr);
			if (forChrom == null)
			{
				forChrom = new ArrayList<>(chrCalls.size());
				result.put(chr, forChrom);
			}

			// assertion
			if (vrlBundle.chrClass != null && vrlBundle.chrClass.size() != 0 &&
					chrCalls.size() != vrlBundle.chrClass.size())
				System.err.println("ERROR classification size != calls.size " + chr + ": "
						+ chrCalls.size() + ", " + vrlBundle.chrClass.size());
			if (vrlBundle.chrPreclass != null && vrlBundle.chrPreclass.size() != 0 &&
					chrCalls.size() != vrlBundle.chrPreclass.size())
				System.err.println("ERROR preclassification size != calls.size " + chr + ": "
						+ chrCalls.size() + ", " + vrlBundle.chrPreclass.size());

			for (int callInd = 0; callInd < chrCalls.size(); ++callInd)
			{
				ValuedRegion<Integer> callRegion = chrCalls.get(callInd);
				// Zero-valued calls are skipped here as well as in invoke, so they never produce
				// rows.
				if (callRegion.getValue().intValue() == 0)
					continue;
				DetailBuilder detailBuilder = new DetailBuilder(callType, 0.0, chr, vrlBundle, callInd).invoke(true);
				CallDetails details = detailBuilder.getDetails();
				forChrom.add(details);
			}
		}
	}

	/**
	 * Keys missing from the map leave the thresholds null, and parseDouble throws
	 * NumberFormatException on non-numeric text.
	 */
	private void setZygosityTrhresholds(Map<String, String> zygosityThresholds)
	{
		if (zygosityThresholds != null && !zygosityThresholds.isEmpty())
		{
			if (zygosityThresholds.get("Homozygous Low") != null)
				homozygousLowThreshold = Double.parseDouble(zygosityThresholds.get("Homozygous Low"));
			if (zygosityThresholds.get("Homozygous High") != null)
				homozygousHighThreshold = Double.parseDouble(zygosityThresholds.get("Homozygous High"));
		}
	}

	/**
	 * Used once per call: invoke fills details and the skip flag, then callers read getDetails or
	 * is().
	 */
	private class DetailBuilder
	{
		/**
		 * True only when the call value is zero and no row was built.
		 */
		private boolean myResult;
		private final CallType callType;
		private final double pvalue;
		private final String chr;
		private final VrlBundle vrlBundle;
		private final int callInd;
		private CallDetails details;

		DetailBuilder(CallType callType, double pvalue, String chr, VrlBundle vrlBundle, int callInd)
		{
			this.callType = callType;
			this.pvalue = pvalue;
			this.chr = chr;
			this.vrlBundle = vrlBundle;
			this.callInd = callInd;
		}

		boolean is()
		{
			return myResult;
		}

		public CallDetails getDetails()
		{
			return details;
		}

		DetailBuilder invoke(boolean allowEmptyData)
		{
			ValuedRegion<Integer> callRegion = vrlBundle.chrCalls.get(callInd);
			// A missing region returns with details still null and the skip flag false.
			if (callRegion == null) {
				return this;
			}
			if (callRegion.getValue().intValue() == 0)
			{
				myResult = true;
				return this;
			}

			// The Notes::new supplier gives each row its own empty Notes object, so rows never
			// share one mutable default.
			Notes notes =
					getFromVrlOrSupplied(vrlBundle.chrNotes, callInd, allowEmptyData, Notes::new);
			Notes variantInterpretation = getFromVrlOrSupplied(vrlBundle.chrVariantInterp, callInd,
				allowEmptyData, Notes::new);
			Notes audit = getFromVrlOrSupplied(vrlBundle.chrAudits, callInd, allowEmptyData, Notes::new);

			ValuedRegion<ClassificationRef> classReg = null;
			// An empty classification list means there are no classifications, and a null entry is
			// logged; either way the row falls back to an empty ClassificationRef.
			if (vrlBundle.chrClass.size() != 0)
			{
				classReg = vrlBundle.chrClass.get(callInd);

				if (classReg == null)
					System.err.println("error: missing classifier for call index " + callInd);
			}
			ClassificationRef classificationRef =
				classReg == null ? new ClassificationRef() : classReg.getValue();
			// This branch is taken by callers without values and by SEQVAR, which has no entry in
			// genomeValuesByCallType; inside and outside bounds are zero.
			if (vrlBundle.genomeValues == null)
			{
				// no probe or SNP values for this call type
				details = new CallDetails(sample, callInd, callRegion.getRegion(), callRegion.getValue().intValue(),
						callType, 0, 0, 0, 0, notes, variantInterpretation, audit,
						classificationRef);
				updateBasicDetails(allowEmptyData);
				addAberrantToDetails();
				addMosaicToDetails();
				addConfidenceToDetails();
			}
			else
			{
				double start = callRegion.start();
				double end = callRegion.end();
				int chrIndex = callRegion.chromosome();

				int[] insideBounds =
						getInsideSize(callRegion.chromosome(), vrlBundle.genomeValues, start, end);
				int[] outsideBounds =
						getOutsideSize(callRegion.chromosome(), vrlBundle.genomeValues, start, end);
				details = new CallDetails(sample, callInd, callRegion.getRegion(), callRegion.getValue().intValue(),
						callType, insideBounds, outsideBounds, notes, variantInterpretation, audit,
						classificationRef);
				updateBasicDetails(allowEmptyData);

				// heterFreq always reads snpValues, whatever the call type.
				if (homozygousLowThreshold != null && homozygousHighThreshold != null)
					details.heterFreq = heterozygousPercent(snpValues, chrIndex, start, end);
				if (callType == CallType.SNP && snpSegments != null)
					details.bafSegmentValue = averageBafSegmentValue(snpValues,
							snpSegments.get(chrIndex), (int) start, (int) end);
				// Without probe values, the median, aberrant fraction, mosaic and confidence
				// fields are not assigned in this branch.
				if (probeValues != null)
				{
					details.medianProbeValue = medianOfProbeValues(probeValues, chrIndex, start, end);
					addAberrantToDetails();
					addMosaicToDetails();
					addConfidenceToDetails();
				}
				
				if (callType == CallType.CN)
				{
					// Tracing the two tests, the p-value is stored for every chromosome except
					// chrY: chrX passes the second test, and chrY passes neither.
					if (!("chrX".equalsIgnoreCase(details.region.chromName()) || "chrY".equalsIgnoreCase(details.region.chromName())))
						details.pvalue = pvalue;
					else if ("chrX".equalsIgnoreCase(details.region.chromName()))
						details.pvalue = pvalue;
				}
			}
			// Joins the names of genes that cross a call boundary with ", ".
			details.bpGenes = StringUtil.separate(getBPGenes(details), ", ");

			myResult = false;
			return this;
		}

		private void addAberrantToDetails()
		{
			if (vrlBundle.chrAberrantCellFraction != null &&
					!vrlBundle.chrAberrantCellFraction.isEmpty())
			{
				ValuedRegion<Double> r = vrlBundle.chrAberrantCellFraction.get(callInd);				
				// A NaN fraction is treated as absent and leaves the field unchanged.
				if (r != null && !r.getValue().isNaN())
					details.aberrantCellFraction = r.getValue();
			}
		}
		
		private void addMosaicToDetails()
		{
			if (!vrlBundle.chrMosaicCalls.isEmpty())
			{
				ValuedRegion<Integer> r = vrlBundle.chrMosaicCalls.get(callInd);
				if (r != null)
					details.mosaic = MosaicCallValue.dbIntToEnum(r.getValue());
			}
		}
		
		private void addConfidenceToDetails()
		{
			if (vrlBundle.chrConfidenceScore != null &&
					!vrlBundle.chrConfidenceScore.isEmpty())
			{
				ValuedRegion<Double> r = vrlBundle.chrConfidenceScore.get(callInd);
				if (r != null && !r.getValue().isNaN())
					details.confidenceScore = r.getValue();
			}
		}

		/**
		 * A null list gives the default. An empty list gives the default only when allowEmptyData
		 * is true; otherwise the entry at callInd is read.
		 */
		private <T> T getFromVrlOrDefault(ValuedRegionList<T> data, int callInd,
			boolean allowEmptyData, T emptyDefault)
		{
			if (data == null)
				return emptyDefault;

			if (data.isEmpty() && allowEmptyData)
				return emptyDefault;

			return data.get(callInd).getValue();

		}
		
		private <T> T getFromVrlOrSupplied(ValuedRegionList<T> data, int callInd,
				boolean allowEmptyData, Supplier<T> emptyDefaultSupplier)
		{
			if (data == null)
				return emptyDefaultSupplier.get();

			if (data.isEmpty() && allowEmptyData)
				return emptyDefaultSupplier.get();

			return data.get(callInd).getValue();

		}
		
		

		/**
		 * Preclassification, ACMG interpretation and VCF tags always accept empty lists, while
		 * marked events and relevant genes follow the caller's flag.
		 */
		private void updateBasicDetails(boolean allowEmptyData)
		{
			details.preclassification = getFromVrlOrDefault(vrlBundle.chrPreclass, callInd, true, "");
			if (vrlBundle.chrPreclass.size() != 0 && vrlBundle.chrPreclass.get(callInd) == null) {
				System.err.println("error: missing preclassifier for call index " + callInd);
			}

			details.acmgInterpretation = getFromVrlOrSupplied(vrlBundle.chrAcmg, callInd, true,
				AcmgInterpretation::createEmpty);
			details.eventMarked = getFromVrlOrDefault(vrlBundle.chrMarkedEvents, callInd,
				allowEmptyData, false);

			String rawVcfTags = getFromVrlOrDefault(vrlBundle.chrVcfFilterTags, callInd, true, "");
			// Strict parsing comes first; the loop then moves any leftover tag that relaxed
			// parsing can read into the accepted set. Removal waits until after the loop so the
			// collection is not changed while it is being iterated.
			DeserializedVcfFilterTagsResult vcfFilterTags = VcfFilterTag.deserializeSet(rawVcfTags);
			details.acceptedVcfFilterTags = vcfFilterTags.getAcceptedTags();
			details.unusedVcfFilterTags = vcfFilterTags.getRemainingTags();
			Set<String> toRemove = new HashSet<>();
			for (String rawTag : details.unusedVcfFilterTags)
			{
				Optional<VcfFilterTag> tagOpt = VcfFilterTag.deserializeRelaxed(rawTag);
				tagOpt.ifPresent(tag -> {
					details.acceptedVcfFilterTags.add(tag);
					toRemove.add(rawTag);
				});
			}
			details.unusedVcfFilterTags.removeAll(toRemove);

			details.relevantGenes = getFromVrlOrDefault(vrlBundle.chrRelevGenes, callInd, allowEmptyData, "");
		}

		/**
		 * Returns the midpoints of the first and last probes whose midpoints lie in [callStart,
		 * callEnd], or [0, 0] when none do. With midpoints 100, 200, 300, 400 and a call from 150
		 * to 350, the result is [200, 300].
		 */
		private int[] getInsideSize(int chr, GenomeValues vals, double callStart, double callEnd)
		{
			int[] result = new int[2];
			int count = vals.getSize(chr);
			int probeInd = 0;
			for (; probeInd < count; ++probeInd)
				if (vals.getMid(chr, probeInd) >= callStart)
					break;

			if (probeInd == count || vals.getMid(chr, probeInd) > callEnd)
				// there is no data inside the CNV
				result[0] = result[1] = 0;
			else
			{
				double left = vals.getMid(chr, probeInd);
				for (; probeInd < count; ++probeInd)
					if (vals.getMid(chr, probeInd) >= callEnd)
						break;

				if (probeInd == count || vals.getMid(chr, probeInd) > callEnd)
					--probeInd;
				double right = vals.getMid(chr, probeInd);
				// If the only inside probe sits on a call edge, both bounds collapse to the
				// integer middle of the call. A call from 150 to 200 with a probe midpoint at 200
				// gives [175, 175].
				if (left == callEnd || right == callStart)
					// adjust the inside positions to be in the middle of the range
					left = right = (int) (callStart + (callEnd - callStart) / 2);

				result[0] = (int) left;
				result[1] = (int) right;
			}

			return result;
		}
		
		/**
		 * Left is the midpoint of the last probe before the first inside probe, or the
		 * chromosome's minStart. Right is the midpoint of the first probe starting at or after
		 * callEnd, or the chromosome size. With midpoints 100, 200, 300, 400, starts 50, 150, 250,
		 * 350 and a call from 150 to 350, the result is [100, 400].
		 */
		private int[] getOutsideSize(int chr, GenomeValues vals, double callStart, double callEnd)
		{
			int[] result = new int[2];
			int count = vals.getSize(chr);
			int probeInd = 0;
			for (; probeInd < count; ++probeInd)
				if (vals.getMid(chr, probeInd) >= callStart)
					break;

			double left;
			if (probeInd == 0)
				// there is no data to the left of CNV
				left = organism.getChromosome(chr).minStart;
			else
				left = vals.getMid(chr, probeInd - 1);

			for (; probeInd < count; ++probeInd)
				if (vals.getStart(chr, probeInd) >= callEnd)
					break;

			double right;
			if (probeInd >= count)
				// there is no data to the right of the CNV
				// adjust the outside position to the end of the chromosome
				right = organism.getChromosome(chr).size;
			else
			{
				right = vals.getMid(chr, probeInd);
				// mid is equal to CNV end
				if (right == callEnd && probeInd < count - 1)
					right = vals.getMid(chr, probeInd + 1);
			}

			result[0] = (int) left;
			result[1] = (int) right;

			return result;
		}

		/**
		 * Percentage of probes lying wholly inside the call whose values fall strictly between the
		 * thresholds. Four probes with values 0.1, 0.5, 0.45 and 0.95 and thresholds 0.2 and 0.8
		 * give 50.0; the result is null when no probe lies inside.
		 */
		private Double heterozygousPercent(GenomeValues vals, int chr, double start, double end)
		{
			if (vals == null)
				return null;

			int totalCnt = 0, outCnt = 0;
			double low = homozygousLowThreshold;
			double high = homozygousHighThreshold;

			int count = vals.getSize(chr);
			for (int i = 0; i < count; ++i)
			{
				int s = vals.getStart(chr, i), e = vals.getEnd(chr, i);
				if (s >= start && e <= end)
				{
					++totalCnt;
					double val = vals.getValue(chr, i);
					if (val < high && val > low)
						++outCnt;
				}
			}

			return totalCnt > 0 ? 100.0 * outCnt / totalCnt : null;
		}

		/** Calculates the average BAF segment value for a CNV. */
		private Double averageBafSegmentValue(GenomeValues snpValues, ValuedRegionList<Double> snpSegmentsOfChr,
				int start, int end)
		{
			// Each segment is weighted by the number of SNPs whose midpoints fall inside it, and
			// NaN segments are skipped. Segments of 0.3 with 10 SNPs and 0.5 with 30 SNPs give
			// 18/40 = 0.45; with no counted SNPs the double division 0/0 yields NaN.
			ValuedRegionList<Double> segmentsOfCall = snpSegmentsOfChr.getOverlapping(start, end);
			int totalSnps = 0;
			double accumulatedSegValue = 0;
			for (ValuedRegion<Double> vr : segmentsOfCall)
			{
				if (vr.getValue().isNaN()) //no SNP for the segment
					continue;
				int snpsInside = snpValues.withMidpointInside(vr.getRegion());
				accumulatedSegValue += snpsInside * vr.getValue();
				totalSnps += snpsInside;
			}
			return accumulatedSegValue / totalSnps;
		}

		/**
		 * Collects the values of probes whose midpoints lie in the inclusive range [low, high],
		 * then takes the median through Array.finiteMedian.
		 */
		private double medianOfProbeValues(GenomeValues vals, int chr, double low, double high)
		{
			int count = vals.getSize(chr);
			List<Float> overlapping = new ArrayList<>();
			for (int i = 0; i < count; ++i)
			{
				int midPoint = vals.getMid(chr, i);
				if (midPoint > high)
					continue;
				if (low <= midPoint)
					overlapping.add(vals.getValue(chr, i));
			}
			double[] vs;
			vs = new double[overlapping.size()];
			int i = 0;
			for (Float v : overlapping)
				vs[i++] = v;
			return Array.finiteMedian(vs);
		}
		
		/**
		 * Keeps only overlapping genes that start before or end after the call, so genes lying
		 * wholly inside are excluded; the continue ensures a gene spanning both edges is added
		 * once.
		 */
		private String[] getBPGenes(CallDetails details)
		{		
			ChromosomeRegion chrRegion = details.region;
			ValuedRegionList<String> chrGenes = details.region.getOrganism().genes().get(details.region.chromosome());	
			ValuedRegionList<String> geneList = chrGenes.getOverlapping(chrRegion.start(), chrRegion.end());
			ValuedRegionListBuilder<String> builder = ValuedRegionLists.create(details.region.getOrganism());
			for (ValuedRegion<String> gene : geneList)
			{
				if (gene.start() < chrRegion.start())
				{
					builder.add(gene);
					continue;
				}
				
				if (gene.end() > chrRegion.end())
					builder.add(gene);
			}
			
			return builder.extract().extractValuesAsList().toArray(new String[0]);
		}
	}

	/**
	 * Holds one chromosome's slice of every per-call list for a single call type, indexed in
	 * parallel by call index, along with the values used for bounds. A list is null when the
	 * source genome for that call type is null.
	 */
	private static class VrlBundle
	{
		private final ValuedRegionList<Integer> chrCalls;
		private final ValuedRegionList<Notes> chrNotes;
		private final ValuedRegionList<Notes> chrVariantInterp;
		private final ValuedRegionList<String> chrRelevGenes;
		private final ValuedRegionList<Notes> chrAudits;
		private final ValuedRegionList<Boolean> chrMarkedEvents;
		private final ValuedRegionList<String> chrVcfFilterTags;
		private final ValuedRegionList<ClassificationRef> chrClass;
		private final ValuedRegionList<String> chrPreclass;
		private final ValuedRegionList<Double> chrAberrantCellFraction;
		private final ValuedRegionList<Integer> chrMosaicCalls;
		private final ValuedRegionList<Double> chrConfidenceScore;
		private final ValuedRegionList<AcmgInterpretation> chrAcmg;
		private final GenomeValues genomeValues;

		/**
		 * probeData may be null, and DetailBuilder then skips all value-based fields.
		 */
		private static VrlBundle extract(CallType callType, String chr, GenomeValues probeData,
				BasicSampleVgByCallType byCallType)
		{
			return new VrlBundle(
				vrListForChr(byCallType.calls(callType), chr),
				vrListForChr(byCallType.notes(callType), chr),
				vrListForChr(byCallType.variantInterp(callType), chr),
				vrListForChr(byCallType.relevGenes(callType), chr),
				vrListForChr(byCallType.audits(callType), chr),
				vrListForChr(byCallType.markedEvents(callType), chr),
				vrListForChr(byCallType.vcfFilterTags(callType), chr),
				vrListForChr(byCallType.classifications(callType), chr),
				vrListForChr(byCallType.preclassifications(callType), chr),
				vrListForChr(byCallType.aberrantCellFractions(callType), chr),
				vrListForChr(byCallType.mosaic(callType), chr), 
				vrListForChr(byCallType.confidenceScores(callType), chr),
				vrListForChr(byCallType.acmgInterp(callType), chr), 
				probeData);		
		}

		private static <T>
		ValuedRegionList<T> vrListForChr(ValuedGenome<T> vg, String chr)
		{
			return vg != null ? vg.get(chr) : null;
		}

		public VrlBundle(ValuedRegionList<Integer> chrCalls, 
				ValuedRegionList<Notes> chrNotes, 
				ValuedRegionList<Notes> chrVariantInterp,
				ValuedRegionList<String> chrRelevGenes, 
				ValuedRegionList<Notes> chrAudits,
				ValuedRegionList<Boolean> chrMarkedEvents, 
				ValuedRegionList<String> chrVcfFilterTags, 
				ValuedRegionList<ClassificationRef> chrClass, 
				ValuedRegionList<String> chrPreclass,
				ValuedRegionList<Double> chrAberrantCellFraction,
				ValuedRegionList<Integer> chrMosaicCalls,
				ValuedRegionList<Double> chrConfidenceScore,
				ValuedRegionList<AcmgInterpretation> chrAcmg,
				GenomeValues genomeValues)
		{
			this.chrCalls = chrCalls;
			this.chrNotes = chrNotes;
			this.chrVariantInterp = chrVariantInterp;
			this.chrRelevGenes = chrRelevGenes;
			this.chrAudits = chrAudits;
			this.chrMarkedEvents = chrMarkedEvents;
			this.chrVcfFilterTags = chrVcfFilterTags;
			this.chrClass = chrClass;
			this.chrPreclass = chrPreclass;
			this.chrAberrantCellFraction = chrAberrantCellFraction;
			this.chrMosaicCalls = chrMosaicCalls;
			this.chrConfidenceScore = chrConfidenceScore;
			this.chrAcmg = chrAcmg;
			this.genomeValues = genomeValues;
		}
	}
}
