/*
 * Turns region data that was loaded asynchronously into per-sample valued genomes (region lists
 * with values) for one main sample and its linked samples, and stacks annotation layers on top of
 * the call regions. The futures lists handed in are indexed by sample. Index 0 is the main sample,
 * and index s > 0 is linkedSamples.get(s - 1). The process methods each write into the shared
 * vgBuilder or into the linked sample creators, and load() builds whatever has been set by that
 * point. Every annotation layer that is loaded must have the same region count as its calls, or
 * loading aborts. When a layer is absent, it is filled with defaults derived from the calls.
 */
package bd.nexus.view.cn.drilldown.dataloading;

import bd.collections.genome.GenomeData;
import bd.dbentities.SeqVarConstants;
import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Note;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SvData;
import bd.nexus.SampleDataConverter;
import bd.nexus.SeqVarChromRegionUtil;
import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.io.sv.SvEvent;
import bd.nexus.view.cn.drilldown.AffectedStatus;
import bd.nexus.view.cn.drilldown.ClassificationRef;
import bd.nexus.view.cn.drilldown.LinkedRelationship;
import bd.nexus.view.cn.drilldown.LinkedSampleCreator;
import bd.nexus.view.cn.drilldown.Notes;
import bd.nexus.view.cn.drilldown.callmodel.MosaicCallValue;
import bd.nexus.view.cn.drilldown.filter.LinkedCNFilterCalculator;
import bd.nexus.view.cn.drilldown.filter.LinkedSeqVarFilterCalculator;
import bd.nexus.view.cn.drilldown.parentalanalysis.PerSampleVariantCalls;
import bd.nexus.view.cn.drilldown.vgs.CnVgBundle;
import bd.nexus.view.cn.drilldown.vgs.SnpVgBundle;
import bd.nexus.view.sv.callmodel.FusionDetails;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.nexus.view.sv.callmodel.SvEventExtension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.util.CompletionException;

import org.jetbrains.annotations.NotNull;

import scala.Option;

public class SampleVGLoader {
    private final Sample sample;
    private final List<LinkedSampleCreator> linkedSamples;
    /**
     * Counts the main sample plus every linked sample, so it is the number of entries each futures
     * list is read for.
     */
    private final int nTotalSamples;
    private final LinkedRelationship mainSampleLinkedRelationship;
    private final AffectedStatus mainSampleAffectedStatus;
    private final OrganismInfo organism;
    private final Logger logger;
    /**
     * Shared accumulator that the CN, SNP, seq-var, SV and deleted-data steps all write into. Its
     * contents become the result of load().
     */
    private final SampleVGs.SampleVGsBuilder vgBuilder;

    public SampleVGLoader(Sample sample, List<LinkedSampleCreator> linkedSamples, LinkedRelationship mainLinkRel, OrganismInfo organism, Logger logger) {
        this.sample = sample;
        this.linkedSamples = linkedSamples;
        nTotalSamples = linkedSamples.size() + 1;
        mainSampleLinkedRelationship = mainLinkRel;
        // Only the main sample's affected status is decoded here. Linked samples supply their own
        // through LinkedSampleCreator.getAffectedStatus().
        mainSampleAffectedStatus = LinkedSampleCreator.deserializeAffectedStatus(sample);
        this.organism = organism;
        this.logger = logger;
        vgBuilder = SampleVGs.builder();
    }

    /**
     * Builds from the builder's current state, so any layer that no process method has set yet is
     * left at the builder's default.
     */
    public SampleVGs load() {
        return vgBuilder.build();
    }

    /**
     * No filter calculator is passed, so linked CN calls are attached to their samples but not fed
     * to any filter.
     */
    public void processCnData(LoadSampleDataFutures futures) {
        processCnData(futures, null);
    }


    /**
     * The main sample gets a full CnVgBundle, while each linked sample gets only calls,
     * classifications and notes. A null calls future yields an empty genome. A failed or
     * interrupted future, or an annotation layer whose size does not match its calls, ends in a
     * CompletionException.
     */
    public void processCnData(LoadSampleDataFutures futures, LinkedCNFilterCalculator linkedCNFilterCalculator) {
        String sampleName = sample.name();
        DNASampleData dnaSampleData = sample.dnaData();

        int s = 0;
        //-------------------------------- process main sample here --------------------------------
        try {
            Future<ValuedRegionList<Integer>> callsFuture = futures.getCallsFuts().get(s);
            initializeMainCnVGs(callsFuture, dnaSampleData, sampleName);
            // Reached only after the main sample succeeds, so the loop below starts at index 1.
            ++s;
        } catch (InterruptedException | ExecutionException exc) {
            throw new CompletionException(exc);
        }

        //--------------------------------- now process the linked samples ---------------------------------
        for (; s < nTotalSamples; ++s) {
            Future<ValuedRegionList<Integer>> callsFuture = futures.getCallsFuts().get(s);
            // Offset by one because linkedSamples excludes the main sample. With three samples in
            // total, s = 1 reads linkedSamples[0] and s = 2 reads linkedSamples[1].
            LinkedSampleCreator linkedSample = linkedSamples.get(s - 1);
            String linkedSampleName = linkedSample.getName();
            DNASampleData linkedDnaData = linkedSample.getDnaData();

            ValuedGenome<Integer> cnCallsVG;
            try {
                cnCallsVG = getCallsVgOrEmpty(callsFuture);
            } catch (InterruptedException | ExecutionException exc) {
                throw new CompletionException(exc);
            }

            // The "Linked" prefix in the label marks linked-sample data in the size log and in any
            // out-of-sync error message.
            ValuedGenome<ClassificationRef> cnClassifVG = getClassificationsVG(linkedSampleName, linkedDnaData.cnClassifications(), cnCallsVG, "Linked CN Classifications");
            ValuedGenome<Notes> cnNotesVG = getNotesVG(linkedSampleName, linkedDnaData.cnNotes(), cnCallsVG, "Linked CN Notes");

            LinkedRelationship linkedRelationship = linkedSample.getRelationship();
            AffectedStatus affectedStatus = linkedSample.getAffectedStatus();

            linkedSample.setCnData(cnCallsVG, cnClassifVG, cnNotesVG);
            // The filter calculator is optional. When it is present, it receives every linked
            // sample's CN calls along with that sample's relationship and affected status.
            if (linkedCNFilterCalculator != null) {
                linkedCNFilterCalculator.addLinkedCNCalls(linkedRelationship, affectedStatus, cnCallsVG);
            }
        }
    }

    /**
     * Every layer is sized against the same calls genome, so each layer lines up with the calls
     * region by region. The aberrant-fraction layer is the one that can be null, because its
     * getter returns null when the data is absent.
     */
    private void initializeMainCnVGs(Future<ValuedRegionList<Integer>> callsFuture, DNASampleData mainDnaSampleData, String sampleName)
            throws InterruptedException, ExecutionException {

        ValuedGenome<Integer> calls = getCallsVgOrEmpty(callsFuture);
        CnVgBundle cnBundle = CnVgBundle.builder()
                .calls(calls)
                .classifications(getClassificationsVG(sampleName, mainDnaSampleData.cnClassifications(), calls, "CN Classifications"))
                .notes(getNotesVG(sampleName, mainDnaSampleData.cnNotes(), calls, "CN Notes"))
                .variantInterp(getVariantInterpretationVG(sampleName, mainDnaSampleData.cnVariantInterpretation(), calls, "CN Variant Interpretation"))
                .relevantGenes(getRelevantGenesVG(sampleName, mainDnaSampleData.cnRelevantGenes(), calls, "CN Relevant Genes"))
                .preClassifications(getPreclassificationVG(sampleName, mainDnaSampleData.cnPreclassifications(), calls, "CN Preclassifications"))
                .aberrantCellFractions(getAberrantCellFractionsVG(sampleName, mainDnaSampleData.aberrantCnFractions(), calls, "CN Aberrant Cell Fractions"))
                .mosaicCalls(getMosaicsVG(sampleName, mainDnaSampleData.mosaicCalls(), calls, "CN Mosaics"))
                .confidenceScores(getConfidenceScoresVG(sampleName, mainDnaSampleData.confidenceScores(), calls, "CN Confidence Scores"))
                .auditLogs(getAuditLogsVG(sampleName, mainDnaSampleData.cnAuditLogs(), calls, "CN Audit Logs"))
                .acmgScoreValues(getAcmgVG(sampleName, mainDnaSampleData.cnAcmgInterpretation(), calls, "CN ACMG Interpretations"))
                .markedEvents(getMarkedEventsVG(sampleName, mainDnaSampleData.cnMarkedEvents(), calls, "CN Marked Events"))
                .vcfFilterTags(getCnVcfFilterTagsVg(sampleName, mainDnaSampleData.cnVcfFilterTags(), calls, "CN VCF Filter Tags"))
                .build();
        vgBuilder.cnVgBundle(cnBundle);
    }

    /**
     * Unlike processCnData, a null future at index 0 stores an SnpVgBundle with nothing set. A
     * linked sample with a null future is skipped, so setZgData is never called for it. No filter
     * calculator takes part.
     */
    public void processSnpData(LoadSampleDataFutures futures) {

        DNASampleData dnaSampleData = sample.dnaData();
        String sampleName = sample.name();
        //-------------------------------- process main sample here --------------------------
        int s = 0;
        try {
            Future<ValuedRegionList<Integer>> snpCallsFuture = futures.getSnpCallsFuts().get(s);
            if (snpCallsFuture != null) {
                initializeMainSnpVGs(snpCallsFuture, dnaSampleData, sampleName);
            } else {
                SnpVgBundle emptyBundle = SnpVgBundle.builder().build();
                vgBuilder.snpVgBundle(emptyBundle);
            }
            ++s;
        } catch (InterruptedException | ExecutionException exc) {
            throw new CompletionException(exc);
        }

        //-------------------------------- process linked samples --------------------------
        for (; s < nTotalSamples; ++s) {
            Future<ValuedRegionList<Integer>> snpCallsFuture = futures.getSnpCallsFuts().get(s);
            LinkedSampleCreator linkedSample = linkedSamples.get(s - 1);
            String linkedSampleName = linkedSample.getName();
            DNASampleData linkedDnaData = linkedSample.getDnaData();

            if (snpCallsFuture != null) {
                ValuedGenome<Integer> zgCallsVG;
                try {
                    zgCallsVG = getCallsVgOrEmpty(snpCallsFuture);
                } catch (InterruptedException | ExecutionException exc) {
                    throw new CompletionException(exc);
                }
                ValuedGenome<ClassificationRef> zgClassifVG = getClassificationsVG(linkedSampleName, linkedDnaData.snpClassifications(), zgCallsVG, "Linked Snp Classifications");
                ValuedGenome<Notes> zgNotesVG = getNotesVG(linkedSampleName, linkedDnaData.snpNotes(), zgCallsVG, "Linked Snp Notes");
                linkedSample.setZgData(zgCallsVG, zgClassifVG, zgNotesVG);
            }
        }
    }

    /**
     * Builds a smaller bundle than the CN path: there are no confidence scores, ACMG
     * interpretations or VCF filter tags for SNP data.
     */
    private void initializeMainSnpVGs(Future<ValuedRegionList<Integer>> snpCallsFuture, DNASampleData mainSampleData, String sampleName)
            throws InterruptedException, ExecutionException {
        ValuedGenome<Integer> snpCalls = getCallsVgOrEmpty(snpCallsFuture);
        SnpVgBundle snpBundle = SnpVgBundle.builder()
                .calls(snpCalls)
                .classifications(getClassificationsVG(sampleName, mainSampleData.snpClassifications(), snpCalls, "Snp Classifications"))
                .notes(getNotesVG(sampleName, mainSampleData.snpNotes(), snpCalls, "Snp Notes"))
                .variantInterp(getVariantInterpretationVG(sampleName, mainSampleData.snpVariantInterpretation(), snpCalls, "Snp Variant Interpretation"))
                .relevantGenes(getRelevantGenesVG(sampleName, mainSampleData.snpRelevantGenes(), snpCalls, "Snp Relevant Genes"))
                .preClassifications(getPreclassificationVG(sampleName, mainSampleData.snpPreclassifications(), snpCalls, "Snp Preclassifications"))
                .aberrantCellFractions(getAberrantCellFractionsVG(sampleName, mainSampleData.aberrantSnpFractions(), snpCalls, "Snp Aberrant Cell Fraction"))
                .mosaicCalls(getMosaicsVG(sampleName, mainSampleData.snpMosaicCalls(), snpCalls, "Snp Mosaics"))
                .auditLogs(getAuditLogsVG(sampleName, mainSampleData.snpAuditLogs(), snpCalls, "Snp audit logs"))
                .markedEvents(getMarkedEventsVG(sampleName, mainSampleData.snpMarkedEvents(), snpCalls, "Snp marked events"))
                .build();
        vgBuilder.snpVgBundle(snpBundle);
    }

    /**
     * No linked filter calculator is used, and the map of parental positions is a fresh one that
     * the caller never sees.
     */
    public void processSeqVarData(LoadSampleDataFutures futures, IAEVariant.ValuedRegionComparator seqVarValuedRegionComparator) throws InterruptedException, ExecutionException {
        processSeqVarData(futures, seqVarValuedRegionComparator, null, new HashMap<>());
    }

    /**
     * For each sample with a non-null future, builds a genome of variant-type codes plus, where
     * needed, a sorted list of per-variant regions. Main-sample results go to vgBuilder and
     * linked-sample results go to setSvData. Future failures propagate unwrapped here, unlike the
     * CN and SNP paths. When the main sample is the proband, the positions of its parents are put
     * into seqVarPositionsForVerifyParents.
     */
    public void processSeqVarData(LoadSampleDataFutures futures, IAEVariant.ValuedRegionComparator seqVarValuedRegionComparator,
                                  LinkedSeqVarFilterCalculator linkedSeqVarFilterCalculator, HashMap<String, List<IAEPosition>> seqVarPositionsForVerifyParents)
            throws InterruptedException, ExecutionException {

        DNASampleData dnaSampleData = sample.dnaData();
        // These empty classification and notes genomes are created once, and the same instances
        // are handed to every linked sample.
        ValuedGenome<ClassificationRef> emptyClassificationVG = new ValuedGenome<>(new DefaultValuedRegionListBuilder<ClassificationRef>(organism).extract());
        ValuedGenome<Notes> emptyNotesVG = new ValuedGenome<>(new DefaultValuedRegionListBuilder<Notes>(organism).extract());

        for (int s = 0; s < nTotalSamples; ++s) {
            String sampleName = s == 0 ? sample.name() : linkedSamples.get(s - 1).getName();
            LinkedRelationship linkedRelationship = s == 0 ? mainSampleLinkedRelationship : linkedSamples.get(s - 1).getRelationship();
            AffectedStatus affectedStatus = s == 0 ? mainSampleAffectedStatus : linkedSamples.get(s - 1).getAffectedStatus();
            // The variant region list is always built for the main sample. For a linked sample it
            // is built only when a filter calculator exists; otherwise that sample receives a null
            // list.
            boolean isVariantRegionListNeeded = s == 0 || linkedSeqVarFilterCalculator != null;

            Future<List<IAEPosition>> seqVarFut = futures.getSeqVarFuts().get(s);
            if (seqVarFut != null) {
                List<IAEPosition> svPositions = seqVarFut.get();

                ValuedRegionListBuilder<Integer> integerRegionBuilder = ValuedRegionLists.create(organism);
                ArrayList<ValuedRegion<IAEVariant>> variantRegionList = null;
                if (isVariantRegionListNeeded) {
                    // Sized with 10% headroom because one position can carry several variants; for
                    // example, 1000 positions give an initial capacity of 1100. trimToSize later
                    // releases whatever goes unused.
                    variantRegionList = new ArrayList<>((int) (1.1 * svPositions.size()));
                }

                for (IAEPosition position : svPositions) {
                    String chromName = position.getChromosome();
                    // The chromosome index is looked up once per position and reused for all of
                    // that position's variants.
                    int chromIndex = organism.getChromosomeIndex(chromName);

                    for (IAEVariant variant : position.getVariants()) {
                        ChromosomeRegion region = SeqVarChromRegionUtil.createRegion(organism, chromIndex, variant);
                        // The variant's type is mapped to an integer event code, which becomes the
                        // region value in the integer genome. The variant object itself goes into
                        // the parallel region list.
                        int variantType = SeqVarConstants.getSeqVarEventOrThrow(variant.getVariantType()).value();
                        //add to integer
                        integerRegionBuilder.add(ValuedRegions.create(region, variantType));
                        //add to IAEVariant var positions
                        if (isVariantRegionListNeeded) {
                            variantRegionList.add(ValuedRegions.create(region, variant));
                        }
                    }
                }

                ValuedGenome<Integer> svCallsVG = new ValuedGenome<Integer>(organism, integerRegionBuilder.extract()).asMutable();

                if (isVariantRegionListNeeded) {
                    variantRegionList.trimToSize();
                    // The main sample is sorted with the comparator the caller supplies, and
                    // linked samples with the fixed per-sample comparator.
                    if (s == 0) {
                        //main sample: sorted with the given comparator
                        variantRegionList.sort(seqVarValuedRegionComparator);
                    } else {
                        //linked samples: sorted with the per-sample variant comparator
                        variantRegionList.sort(PerSampleVariantCalls.VARIANT_REGION_COMPARATOR);
                    }
                }

                if (s == 0) {
                    vgBuilder.seqVarPositions(svPositions)
                            .seqVarVG(svCallsVG)
                            .seqVarList(variantRegionList);

                    // Seq-var notes and classifications come from the main sample's stored data.
                    // When the option is undefined, an empty GenomeData stands in for them.
                    if (svCallsVG != null) {
                        Option<GenomeData> gdOption = dnaSampleData.seqvarData().notesClassif();

                        vgBuilder.seqVarNotesAndClassifications(gdOption.isDefined() ? gdOption.get() : GenomeData.empty());
                    }

                } else {
                    linkedSamples.get(s - 1).setSvData(svCallsVG, variantRegionList, emptyClassificationVG, emptyNotesVG);

                    // For a linked sample this condition equals "calculator is non-null", so the
                    // call below always has a calculator to use.
                    if (isVariantRegionListNeeded) {
                        linkedSeqVarFilterCalculator.addLinkedSeqVar(linkedRelationship, affectedStatus, variantRegionList);
                    }

                    // Records positions only when the main sample is the proband and the linked
                    // sample is its father or mother. Entries are keyed by sample name, so a
                    // repeated name overwrites the earlier entry.
                    if (LinkedRelationship.PROBAND.equals(mainSampleLinkedRelationship)
                            && (LinkedRelationship.FATHER.equals(linkedRelationship) || LinkedRelationship.MOTHER.equals(linkedRelationship))) {
                        seqVarPositionsForVerifyParents.put(sampleName, svPositions);
                    }
                }
            }
        }
    }

    /**
     * Every non-null SV future is waited on, but events are wrapped only for the main sample.
     * Events from linked samples are fetched, then dropped with an info log.
     */
    public void processSvData(LoadSampleDataFutures futures) throws ExecutionException, InterruptedException {
        for (int s = 0; s < nTotalSamples; ++s) {
            Future<List<SvEvent>> svFut = futures.getSvFuts().get(s);
            if (svFut != null) {
                List<SvEvent> events = svFut.get();
                List<SvEventDetails> eventDetails = new ArrayList<>(events.size());
                if (s == 0) {
                    // Extension data is read once for all events and then looked up by event UID.
                    Map<UUID, SvEventExtension> loadedExtendedData = loadSvExtensionOrEmpty(sample.dnaData());
                    for (SvEvent event : events) {
                        // Each fusion is wrapped with the organism so the details object can
                        // resolve chromosome information.
                        List<FusionDetails> wrappedFusions = event.getSvFusions().stream()
                                .map(f -> new FusionDetails(f, organism))
                                .collect(Collectors.toList());

                        // When no extension rows exist at all, each event gets its own fresh
                        // default extension: empty notes, audits and interpretation, blank
                        // classification and preclassification, and not marked.
                        SvEventExtension svExtension = loadedExtendedData.isEmpty() ?
                                new SvEventExtension(new Notes(), new Notes(), "", "", false, new Notes())
                                : loadedExtendedData.get(event.getUid());
                        eventDetails.add(new SvEventDetails(organism, event, wrappedFusions, svExtension));
                    }
                    vgBuilder.svEvents(eventDetails);
                } else {
                    logger.log(Level.INFO, "Skipping loading structural variants in linked samples."
                    );
                }
            }
        }
    }

    /**
     * Reads the stored extension rows and keys each one by the UUID in the UUID_IND column. If two
     * rows share a UUID, HashMap.put keeps the later row. A malformed UUID string makes
     * UUID.fromString throw IllegalArgumentException.
     */
    private Map<UUID, SvEventExtension> loadSvExtensionOrEmpty(DNASampleData dnaSampleData) {
        SvData.SvTupleIterator svTupleIterator = dnaSampleData.svData().retrieveSvExtension();
        Map<UUID, SvEventExtension> result = new HashMap<>();

        while (svTupleIterator.hasNext()) {
            SvData.SvTuple row = svTupleIterator.next();

            // Notes, audits and variant interpretations are each stored as note text and parsed
            // into Note arrays before conversion into Notes.
            Note[] parsedNotes = Note.parseNotes(row.notes());
            Note[] parsedAudit = Note.parseNotes(row.audits());
            String classification = row.classification();
            String preclassification = row.preClassificationNote();
            boolean marked = row.mark();
            Note[] varInterp = Note.parseNotes(row.variantInterpretation());

            result.put(UUID.fromString(row.s(SvData.UUID_IND())),
                    new SvEventExtension(Notes.transformFromEntityArrayNotes(parsedNotes),
                            Notes.transformFromEntityArrayNotes(parsedAudit),
                            classification,
                            preclassification,
                            marked,
                            Notes.transformFromEntityArrayVariantInterp(varInterp)));
        }
        return result;
    }

    /**
     * Uses the organism parameter rather than the field. The deleted-CN-calls future is required,
     * while the deleted-SNP-calls future may be null, which yields an empty genome. CN-side note
     * layers are checked against deletedCalls and SNP-side layers against deletedSnpCalls.
     */
    public void processDeletedVGs(LoadSampleDataFutures futures, OrganismInfo organism) throws InterruptedException, ExecutionException
    {
        ValuedGenome<Integer> deletedCalls = new ValuedGenome<>(organism, futures.getDeletedCallsFut().get()).asMutable();
        ValuedGenome<Integer> deletedSnpCalls;
        if (futures.getDeletedSnpCallsFut() != null)
            deletedSnpCalls = new ValuedGenome<>(organism, futures.getDeletedSnpCallsFut().get()).asMutable();
        else
            deletedSnpCalls = new ValuedGenome<>(organism, DefaultValuedRegionListBuilder.emptyRegionList(organism)).asMutable();

        vgBuilder
                .deletedCalls(deletedCalls)
                .deletedSnpCalls(deletedSnpCalls)
                .deletedNotes(correctedDeletedNotes(futures.getDeletedNotesFut().get(), deletedCalls))
                .deletedSnpNotes(correctedDeletedNotes(futures.getDeletedSnpNotesFut().get(), deletedSnpCalls))
                .deletedVariantInterp(correctedDeletedNotes(futures.getDeletedVariantInterpFut().get(), deletedCalls))
                .deletedSnpVariantInterp(correctedDeletedNotes(futures.getDeletedSnpVariantInterpFut().get(), deletedSnpCalls))
                .deletedAuditLogs(correctedDeletedNotes(futures.getDeletedAuditLogsFut().get(), deletedCalls))
                .deletedSnpAuditLogs(correctedDeletedNotes(futures.getDeletedSnpAuditLogsFut().get(), deletedSnpCalls));
    }

    /**
     * Returns an empty genome both when the future is null and when it resolves to null. That
     * empty genome is returned as created, without asMutable.
     */
    private ValuedGenome<Integer> getCallsVgOrEmpty(Future<ValuedRegionList<Integer>> callsFuture) throws InterruptedException, ExecutionException {
        if (callsFuture != null) {
            ValuedRegionList<Integer> calls = callsFuture.get(); //may be null too if no calls are loaded for this sample
            if (calls != null) {
                return new ValuedGenome<Integer>(organism, calls).asMutable();
            }
        }
        return emptyValuedGenome(organism);
    }

    /**
     * Compares only the region counts, not the positions. For example, 120 calls against 119 notes
     * logs both counts and throws a CompletionException that asks for the sample to be
     * reprocessed.
     */
    private void checkAndReportSupplementaryVRSize(String label, String sampleName, ValuedRegionList<?> suppVg, ValuedGenome<?> callsVg) {
        logger.info("Sample " + sampleName + ": loaded " + suppVg.size() + " " + label);
        if (suppVg.size() != callsVg.size()) {
            logger.info(label + " out of sync");
            logger.info("calls: " + callsVg.size());
            logger.info(label + ": " + suppVg.size());
            throw new CompletionException(label + " out of sync with calls. Please reprocess the sample.");
        }
    }

    /**
     * Present labels are converted to ClassificationRef through classificationLabelToRef. When
     * they are absent, each call region gets a default ClassificationRef, which keeps the layer
     * aligned with the calls.
     */
    @NotNull
    private ValuedGenome<ClassificationRef> getClassificationsVG(String sampleName, Option<GenomeData> classifs, ValuedGenome<Integer> callsVG, String reportName) {
        if (!classifs.isEmpty()) {
            ValuedRegionList<String> stringVG = SampleDataConverter.convert(organism, classifs);

            checkAndReportSupplementaryVRSize(reportName, sampleName, stringVG, callsVG);

            return new ValuedGenome<>(organism, stringVG).transform(ClassificationRef.classificationLabelToRef()).asMutable();

        } else {
            //if classification is empty, set default value
            return callsVG.transform(value -> new ClassificationRef()).asMutable();

        }
    }

    /**
     * Stored Note arrays become Notes. When notes are absent, each call region gets an empty
     * Notes.
     */
    @NotNull
    private ValuedGenome<Notes> getNotesVG(String sampleName, Option<GenomeData> notes, ValuedGenome<Integer> callsVG, String reportName) {
        if (!notes.isEmpty()) {
            ValuedRegionList<Note[]> notesVR = SampleDataConverter.notes(organism, notes);

            checkAndReportSupplementaryVRSize(reportName, sampleName, notesVR, callsVG);

            return new ValuedGenome<>(organism, notesVR.transform(Notes::transformFromEntityArrayNotes)).asMutable();

        } else {
            //if notes is empty, set default value
            return callsVG.transform(value -> new Notes()).asMutable();
        }
    }

    /**
     * Same shape as getNotesVG, but the conversion uses the variant-interpretation transform
     * instead of the notes transform.
     */
    @NotNull
    private ValuedGenome<Notes> getVariantInterpretationVG(String sampleName, Option<GenomeData> variantInterpOpt, ValuedGenome<Integer> callsVG, String reportName) {
        if (!variantInterpOpt.isEmpty()) {
            ValuedRegionList<Note[]> notesVR = SampleDataConverter.notes(organism, variantInterpOpt);

            checkAndReportSupplementaryVRSize(reportName, sampleName, notesVR, callsVG);

            return new ValuedGenome<>(organism, notesVR.transform(Notes::transformFromEntityArrayVariantInterp)).asMutable();
        } else {
            //if variant interpretation is empty, set default value
            return callsVG.transform(value -> new Notes()).asMutable();
        }
    }

    /**
     * When genes are absent, each call region gets an empty string.
     */
    @NotNull
    private ValuedGenome<String> getRelevantGenesVG(String sampleName, Option<GenomeData> relevantGenesOpt, ValuedGenome<Integer> callsVG, String reportName) {
        if (relevantGenesOpt.nonEmpty()) {
            ValuedRegionList<String> genes = SampleDataConverter.convert(organism, relevantGenesOpt);

            checkAndReportSupplementaryVRSize(reportName, sampleName, genes, callsVG);

            return new ValuedGenome<>(organism, genes).asMutable();
        } else {
            //if genes is empty, set default value
            return callsVG.transform(value -> "").asMutable();
        }
    }

    /**
     * Unlike the other layer getters, this one returns null when the data is absent rather than a
     * default layer aligned with the calls.
     */
    private ValuedGenome<Double> getAberrantCellFractionsVG(String sampleName, Option<GenomeData> aberrantOpt, ValuedGenome<Integer> callsVG, String reportName) {
        if (aberrantOpt.nonEmpty()) {
            ValuedRegionList<Double> fractions = SampleDataConverter.convertToDouble(organism, aberrantOpt);

            checkAndReportSupplementaryVRSize(reportName, sampleName, fractions, callsVG);

            return new ValuedGenome<>(organism, fractions).asMutable();
        } else return null;
    }

    /**
     * Mosaic values stay in their stored integer form. The default is MosaicCallValue.UNDEFINED in
     * its database integer encoding.
     */
    @NotNull
    private ValuedGenome<Integer> getMosaicsVG(String sampleName, Option<GenomeData> mosaicOpt, ValuedGenome<Integer> callsVG, String reportName) {
        if (mosaicOpt.nonEmpty()) {
            ValuedRegionList<Integer> mosaicsVG = SampleDataConverter.calls(organism, mosaicOpt);

            checkAndReportSupplementaryVRSize(reportName, sampleName, mosaicsVG, callsVG);

            return new ValuedGenome<>(organism, mosaicsVG).asMutable();

        } else {//if mosaics is empty, set default value
            return callsVG.transform(value -> MosaicCallValue.UNDEFINED.toDbInt()).asMutable();
        }
    }

    /**
     * NaN fills each call region when no scores are stored, so a missing score cannot be read as a
     * real number.
     */
    private ValuedGenome<Double> getConfidenceScoresVG(String sampleName, Option<GenomeData> confidenceScoreOpt, ValuedGenome<Integer> callsVG, String reportName) {
        if (confidenceScoreOpt.nonEmpty()) {
            ValuedRegionList<Double> scores = SampleDataConverter.convertToDouble(organism, confidenceScoreOpt);

            checkAndReportSupplementaryVRSize(reportName, sampleName, scores, callsVG);

            return new ValuedGenome<>(organism, scores).asMutable();
        } else {
            return callsVG.transform(value -> Double.NaN).asMutable();
        }
    }

    /**
     * Audit note arrays use the audit-specific transform into Notes.
     */
    @NotNull
    private ValuedGenome<Notes> getAuditLogsVG(String sampleName, Option<GenomeData> auditLogsOpt, ValuedGenome<Integer> callsVG, String reportName) {
        if (auditLogsOpt.isDefined()) {
            ValuedRegionList<Note[]> auditLogsVR = SampleDataConverter.notes(organism, auditLogsOpt);

            checkAndReportSupplementaryVRSize(reportName, sampleName, auditLogsVR, callsVG);

            return new ValuedGenome<>(organism, auditLogsVR.transform(Notes::transformFromEntityArrayAudit)).asMutable();
        } else {
            return callsVG.transform(value -> new Notes()).asMutable();
        }
    }

    /**
     * When no data is stored, each call region gets the ACMG interpretation from createEmpty().
     */
    @NotNull
    private ValuedGenome<AcmgInterpretation> getAcmgVG(String sampleName, Option<GenomeData> cnAcmg, ValuedGenome<Integer> callsVG, String reportName) {
        if (cnAcmg.isDefined()) {
            ValuedRegionList<AcmgInterpretation> acmgVR = SampleDataConverter.acmg(organism, cnAcmg);

            checkAndReportSupplementaryVRSize(reportName, sampleName, acmgVR, callsVG);

            return new ValuedGenome<>(organism, acmgVR).asMutable();
        } else {
            return callsVG.transform(value -> AcmgInterpretation.createEmpty()).asMutable();
        }
    }

    /**
     * Flags are stored as integers, and any nonzero value counts as marked: 1 or -1 gives true,
     * and 0 gives false.
     */
    @NotNull
    private ValuedGenome<Boolean> getMarkedEventsVG(String sampleName, Option<GenomeData> markedEventsOpt, ValuedGenome<Integer> callsVG, String reportName) {
        if (markedEventsOpt.isDefined()) {
            ValuedRegionList<Integer> markedEventsVR = SampleDataConverter.calls(organism, markedEventsOpt);

            checkAndReportSupplementaryVRSize(reportName, sampleName, markedEventsVR, callsVG);

            return new ValuedGenome<>(organism, markedEventsVR.transform(intVal -> intVal != 0)).asMutable();
        } else {
            return callsVG.transform(value -> false).asMutable();
        }
    }

    /**
     * When no tags are stored, each call region gets an empty string.
     */
    @NotNull
    private ValuedGenome<String> getCnVcfFilterTagsVg(String sampleName, Option<GenomeData> vcfFilterTagsOpt, ValuedGenome<Integer> callsVG, String reportName) {
        if (vcfFilterTagsOpt.isDefined()) {
            ValuedRegionList<String> vcfFilterTagsVr = SampleDataConverter.convert(organism, vcfFilterTagsOpt);

            checkAndReportSupplementaryVRSize(reportName, sampleName, vcfFilterTagsVr, callsVG);

            return new ValuedGenome<>(organism, vcfFilterTagsVr).asMutable();
        } else {
            return callsVG.transform(value -> "").asMutable();
        }
    }

    /**
     * Preclassifications are kept as raw strings, with an empty string as the default.
     */
    @NotNull
    private ValuedGenome<String> getPreclassificationVG(String sampleName, Option<GenomeData> preclass, ValuedGenome<Integer> callsVG, String reportName) {
        if (!preclass.isEmpty()) {
            ValuedRegionList<String> v = SampleDataConverter.convert(organism, preclass);

            checkAndReportSupplementaryVRSize(reportName, sampleName, v, callsVG);

            return new ValuedGenome<>(organism, v).asMutable();
        } else {
            return callsVG.transform(value -> "").asMutable();
        }
    }

    /**
     * On a size mismatch, builds one blank Notes per source event. For example, 5 deleted calls
     * against 3 stored notes gives five empty Notes.
     */
    private ValuedGenome<Notes> correctedDeletedNotes(ValuedGenome<Notes> deletedNotes, ValuedGenome<Integer> sourceEvents) {
        if (deletedNotes.size() != sourceEvents.size()) {
            deletedNotes = sourceEvents.transform(value -> new Notes()).asMutable();
        }
        return deletedNotes;
    }

    /**
     * Static, so it uses the organism passed in rather than the instance field.
     */
    private static <T> ValuedGenome<T> emptyValuedGenome(OrganismInfo org) {
        return new ValuedGenome<>(org, DefaultValuedRegionListBuilder.emptyRegionList(org));
    }

}
