/*
 * Keeps one sample's copy-number (CN), SNP and sequence-variant call rows as a list of CallDetails
 * that is kept in step with per-chromosome valued genomes, and applies manual edits to both. The
 * calls must come in this order: the constructor loads the genome bundles, setProbes reads cnVgs
 * and stores probe data and calculators, and build creates the CallDetailsBuilder and the detail
 * list that every edit method relies on. A row index below getDetailCount addresses allDetails,
 * and a higher index addresses svEventDetails, offset by the detail count. CN and SNP edits change
 * the bundle at a detail's callIndex, rebuild the detail through detBuilder, and report the
 * affected rows in a Change. A Change holds the removed details keyed by their former row, the
 * modified rows and the added rows, and computeSummary then refreshes probe counts for those rows.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.collections.genome.GenomeData;
import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.domainentities.core.Sample;
import bd.kb.domain.AcmgEvidenceCategory;
import bd.nexus.VcfFilterTag;
import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.datatype.OgmBamMsrFileType;
import bd.nexus.operations.CnFractionUtil;
import bd.nexus.operations.bam.BamConfidenceScoreCalculator;
import bd.nexus.view.cn.drilldown.AberrantCellFractionCalculatorAdapter;
import bd.nexus.view.cn.drilldown.AcmgInterpretationDiff;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.CallDetailsBuilder;
import bd.nexus.view.cn.drilldown.ClassificationRef;
import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.NoteElement;
import bd.nexus.view.cn.drilldown.Notes;
import bd.nexus.view.cn.drilldown.ProbeBasedOperations;
import bd.nexus.view.cn.drilldown.SamplePlotData;
import bd.nexus.view.cn.drilldown.dataloading.SampleVGs;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarTranscriptDetailCellRenderer;
import bd.nexus.view.cn.drilldown.vgs.CnVgBundle;
import bd.nexus.view.cn.drilldown.vgs.SnpVgBundle;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.nexus.view.sv.callmodel.SvSampleCallData;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.DoubleRegion;
import legacy.bd.cgh.IntRegion;
import legacy.bd.cgh.ObjectValuedRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.util.Pair;

public class SampleCallData { 

    final Sample sample;
    final OrganismInfo organism;
    /**
     * Stays null until build runs, so computeSummary, isNewRegionValid and every edit that
     * rebuilds a detail can only run after build.
     */
    private CallDetailsBuilder detBuilder;
    /**
     * The CN, SNP and sequence-variant data are read from this once in initVGs; later edits go
     * through the cnVgs and snpVgs fields.
     */
    private SampleVGs sampleVgs; 
    /**
     * Holds the optional aberrant cell fraction and BAM confidence calculators set by setProbes;
     * while either is absent, the value it would produce is NaN or null.
     */
    private final ProbeBasedOperations probeBasedOperations;
    

    /**
     * Row order of the call table; each entry's callIndex points into the call list of its
     * chromosome in cnVgs or snpVgs, and every edit keeps the two in step.
     */
    protected List<CallDetails> allDetails;
    /**
     * Empty until build(SvSampleCallData) runs; these rows are numbered after all entries of
     * allDetails.
     */
    protected List<SvEventDetails> svEventDetails;
    
    protected CnVgBundle cnVgs; 
    protected SnpVgBundle snpVgs;
    protected List<ValuedRegion<IAEVariant>> seqVarList;
    ValuedGenome<Integer> seqVarEvents; 
    protected GenomeData seqVarNotesAndClassifications;


    private String dataType = "";
    
    private SamplePlotData.GenomeValues probeValues = null;
    private SamplePlotData.GenomeValues snpValues = null;
    private ValuedGenome<Double> snpSegments = null;
    /**
     * Replaced wholesale by setProbes and passed to CallDetailsBuilder by build.
     */
    private Map<String, String> zygosityThresholds = new HashMap<>();

    /**
     * Together with hasSnpSegs, decides in runAberrantCellFraction whether a fraction is
     * calculated or NaN is stored.
     */
    private boolean hasCnSegs;
    private boolean hasSnpSegs;

    private boolean hasProbesOnYPar;

    /**
     * Keyed by column identifier, so adding a column under an existing identifier replaces the old
     * one.
     */
    private final EnumMap<ColumnIdentifier,SimpleDataColumn<?>> staticDelegatedDataColumns
            = new EnumMap<>(ColumnIdentifier.class);

    
    /**
     * The constructor leaves allDetails and detBuilder unset; setProbes and build must follow
     * before any row can be read or edited.
     */
    public SampleCallData(Sample sample, OrganismInfo organism, SampleVGs sampleVGs) {

        this.sample = sample;
        this.organism = organism; 
        this.sampleVgs = sampleVGs;

        // Gives getSvCount and isSvEvent a defined state before any SV events are supplied.
        svEventDetails = Collections.emptyList();

        initVGs(sampleVGs);
        
        probeBasedOperations = new ProbeBasedOperations();
    }
    

    /**
     * Must run after the constructor, because it reads cnVgs.getCalls(), and before build, which
     * hands these values to CallDetailsBuilder. When probeValues is null no calculator is
     * installed, so later fractions stay NaN and confidence scores stay NaN.
     */
    public void setProbes(String dataType,
            SamplePlotData.GenomeValues probeValues,
            SamplePlotData.GenomeValues snpValues,
            Map<String,String> zygosityThresholds,
            boolean hasCnSegs,
            ValuedGenome<Double> snpSegments
    ) {
        this.hasCnSegs = hasCnSegs;
        // For example, a null or empty SNP segment genome leaves hasSnpSegs false, and SNP
        // fractions are then never calculated.
        this.hasSnpSegs = snpSegments != null && snpSegments.size() > 0;
        this.zygosityThresholds = zygosityThresholds;
        this.probeValues = probeValues;
        this.snpValues = snpValues;
        this.snpSegments = snpSegments;
        
        if (probeValues != null) {
            probeBasedOperations.setAberrantCellFractionCalculator(
                    AberrantCellFractionCalculatorAdapter.createInstance(sample, organism, 
                    probeValues, snpValues, snpSegments,
                    cnVgs.getCalls(),
                    dataType));
                    
            // A BAM confidence calculator is installed only for the OGM BAM MSR data type, and
            // only when createInstance yields one.
            if (OgmBamMsrFileType.NAME().equals(dataType)) {
                BamConfidenceScoreCalculator.createInstance(organism, sample)
                    .ifPresent(probeBasedOperations::setBamConfidenceScoreCalculator);
            }
        }
    }
    

    /**
     * Calling build again discards the previous builder and rows, so any Change indexes handed out
     * earlier no longer apply.
     */
    public void build() {
        this.detBuilder = new CallDetailsBuilder(sample, organism,
        		cnVgs, snpVgs, probeValues, snpValues, snpSegments, zygosityThresholds,
        		seqVarList, seqVarNotesAndClassifications);
        // P-values are updated before the details are built from the same builder.
        detBuilder.updateCallPValues();
        
        this.allDetails = detBuilder.buildRegionDetails();

        // Fills probe counts and CNV overlap for every new row, since buildRegionDetails does not
        // go through computeSummary.
        computeSummaryAll();

        // Writes the GENES and GENE_COUNT entries; a later loadStaticDelegatedColumns call
        // replaces them under the same keys.
        loadColumnsForExport(organism.genes());
    }

    /**
     * Only replaces the SV list before the normal build; the SV rows then follow the CN, SNP and
     * sequence-variant rows.
     */
    public void build(SvSampleCallData svSampleCallData) {
        svEventDetails = svSampleCallData.getSvEvents();
        build();
    }


    public void setHasProbesOnYPar(boolean hasProbesOnYPar) {
        this.hasProbesOnYPar = hasProbesOnYPar;
    }
    
    public boolean hasProbesOnYPar() {
        return hasProbesOnYPar;
    }


    public boolean hasCnSegs() {
        return hasCnSegs;
    }
    
    public boolean hasSnpSegs() {
        return hasSnpSegs;
    }

    
    /**
     * CNV overlap is refreshed for every call type, but a probe count is set only for CN rows with
     * probe values or SNP rows with SNP values. It counts the probes whose midpoint lies inside
     * the call region, and other rows keep whatever count they had.
     */
    private void updateProbeCtAndCnvOverlap(
        SamplePlotData.GenomeValues probeValues, SamplePlotData.GenomeValues snpValues,
        CallDetails det) 
    {
        detBuilder.updateCnvOverlap(det); 
        if (det.callType == CallDetails.CallType.CN && probeValues != null) {
            det.probeCount = probeValues.withMidpointInside(det.region);
        }
        else if (det.callType == CallDetails.CallType.SNP && snpValues != null) {
            det.probeCount = snpValues.withMidpointInside(det.region);
        }
    }
    

    /** Replaces the static delegated columns of this instance with those of another instance,
     *  rebinding genome data columns to this instance's data. */
    public void takeColumnsFrom(SampleCallData otherData) { 
        // The map ends up holding the same column objects as otherData's map, not copies, so the
        // setData calls below act on objects otherData also holds.
        staticDelegatedDataColumns.clear(); 
        staticDelegatedDataColumns.putAll(otherData.getStaticDelegatedDataColumns());
        
        // bind to own data:
        for (SimpleDataColumn<?> column : staticDelegatedDataColumns.values()) {
            if (column instanceof GenomeDataColumn) {
                GenomeDataColumn<?,?> gdCol = (GenomeDataColumn<?,?>) column;
                gdCol.setData(this);
            }
        }
    }


    /**
     * An existing column for the same identifier is overwritten.
     */
    public void addStaticDelegatedColumn(ColumnIdentifier id, SimpleDataColumn<?> gdc) {
        staticDelegatedDataColumns.put(id, gdc);
    }

    /**
     * Returns the live map; changes made through it alter this instance's columns.
     */
    public EnumMap<ColumnIdentifier,SimpleDataColumn<?>> getStaticDelegatedDataColumns() {
        return staticDelegatedDataColumns;
    }

    public SimpleDataColumn<?> getStaticDelegatedDataColumn(ColumnIdentifier id) {
        return staticDelegatedDataColumns.get(id);
    }


    /** Adds the gene, gene count, SAP score, SAP comment and phenotype columns. */
    public void loadStaticDelegatedColumns(ValuedGenome<String> genes, EvidenceScoreModel evidenceScoreModel) { 
    	// Replaces whatever build put under GENES and GENE_COUNT, and adds the three score-model
    	// columns alongside.
    	StaticDelegatedColumnCreator.GenesColumn genesColumn 
    		=  new StaticDelegatedColumnCreator.GenesColumn(this, genes);
    	
    	StaticDelegatedColumnCreator.GeneCountColumn geneCountColumn 
			=  new StaticDelegatedColumnCreator.GeneCountColumn(this, genes);
    	
        addStaticDelegatedColumn(ColumnIdentifier.GENES, genesColumn);
        addStaticDelegatedColumn(ColumnIdentifier.GENE_COUNT, geneCountColumn);
        addStaticDelegatedColumn(ColumnIdentifier.SAP_SCORE, 
        		evidenceScoreModel.getSAPScoreColumn());
        addStaticDelegatedColumn(ColumnIdentifier.SAP_COMMENT, 
        		evidenceScoreModel.getSAPCommentColumn());
        addStaticDelegatedColumn(ColumnIdentifier.PHENOTYPES, 
        		evidenceScoreModel.getPhenotypesColumn());

    }

    /** Gene columns used for export formats. */
    private void loadColumnsForExport(ValuedGenome<String> genes) {
        StaticDelegatedColumnCreator.GenesColumn genesColumn
        = new StaticDelegatedColumnCreator.GenesColumn(this, genes);

        StaticDelegatedColumnCreator.GeneCountColumn geneCountColumn
        = new StaticDelegatedColumnCreator.GeneCountColumn(this, genes);

        addStaticDelegatedColumn(ColumnIdentifier.GENES, genesColumn);
        addStaticDelegatedColumn(ColumnIdentifier.GENE_COUNT, geneCountColumn);
    }

    /**
     * CN and SNP calls are read from the bundle by chromosome and callIndex, so the detail's
     * callIndex must be in step with the bundle. Sequence-variant rows have no bundle entry, so a
     * new IntRegion is built from the row's own region and value.
     */
    public ValuedRegion<Integer> getCallValuedRegion(CallDetails det) {
    	ChromosomeRegion reg = det.region;
    	
    	switch (det.callType) {
	    	case CN: return cnVgs.getCalls()
	                .get(reg.chromosome())
	                .get(det.callIndex);
	    	case SNP: return snpVgs.getCalls()
	                .get(reg.chromosome())
	                .get(det.callIndex);
	    	case SEQVAR: return new IntRegion(det.region, det.value);    		
	    	default:
	    		// Any call type without a case here is treated as an inconsistent row.
	    		throw new IllegalStateException(""+det.callType);
    	}
    }
       

    /** Recomputes probe counts and CNV overlap for all details. */
    private void computeSummaryAll() { 
        for (CallDetails det : allDetails) {
            updateProbeCtAndCnvOverlap(detBuilder.probeValues,detBuilder.snpValues, det);
        }
    }


    /** Recomputes probe counts and CNV overlap for the added and modified details of a change. */
    private void computeSummary(Change change) { 
        for (Integer index : change.added) { 
            updateProbeCtAndCnvOverlap(detBuilder.probeValues,detBuilder.snpValues, allDetails.get(index));
        }
        for (Integer index : change.modified) { 
            updateProbeCtAndCnvOverlap(detBuilder.probeValues,detBuilder.snpValues, allDetails.get(index));
        }
    }
    
    
    /**
     * Called from the constructor before probeBasedOperations is assigned, so an override must not
     * use that field.
     */
    protected void initVGs(SampleVGs sampleVGs) {
        cnVgs = sampleVGs.getCnVgBundle(); 
        snpVgs = sampleVGs.getSnpVgBundle();
        seqVarEvents = sampleVGs.getSeqVarVG(); 
        seqVarList = sampleVGs.getSeqVarList();
        seqVarNotesAndClassifications = sampleVGs.getSeqVarNotesAndClassifications();
    }
    
    
    
    /**
     * After the call at index del on a chromosome leaves the bundle, later calls of the same type
     * on that chromosome move down one place. For example, with del 3 a row holding callIndex 5
     * becomes 4, while rows at 0 to 3 keep their values.
     */
    private void patchEventIndicesOnDelete(int chrom, int del, CallDetails.CallType type) {
        System.err.println("patch delete "+chrom+" "+del+" "+type);
        for (CallDetails det : allDetails) {
            if (det.callType == type && det.region.chromosome() == chrom && det.callIndex > del) {
                det.callIndex--;
                System.err.println("(del) modified call index: "+det.region +" => "+det.callIndex);
            }
        }
    }
    
    
    /**
     * Makes room for a call inserted at index ins: rows of the same type and chromosome at ins or
     * later move up one. For example, with ins 2 a row at callIndex 2 becomes 3, which frees index
     * 2 for the new call.
     */
    private void patchEventIndicesOnInsert(int chrom, int ins, CallDetails.CallType callType) {
        System.err.println("patch ins "+chrom+" "+ins+" "+callType);
        for (CallDetails det : allDetails) {
            if (det.callType == callType && det.region.chromosome() == chrom && det.callIndex >= ins) {
                det.callIndex++;
                System.err.println("(add) modified call index: "+det.region +" => "+det.callIndex);
            }
        }
    }
    
    
    /**
     * Structure to correct the index of elements in a list after removal of elements. This is a somewhat
     * efficient method to correct the indices, only needing to reference the removed elements list once.
     */
    private static class IndexShifter {
        private final int[] sortedRemovedIndexes;
        IndexShifter(Set<Integer> toRemove) {
            // Sorted so binarySearch can be used; the values come from a Set, so there are no
            // duplicates.
            sortedRemovedIndexes = toRemove.stream().mapToInt(Integer::intValue).sorted().toArray();    
        }

        /**
         * For an index that was not removed, binarySearch returns minus the insertion point minus
         * one, so the result is toShift less the number of removed indexes below it. For example,
         * with {1, 4} removed and toShift 6, the search gives -3 and the result is 6 - 3 + 1 = 4.
         */
        int shift(Integer toShift) {
            int index = Arrays.binarySearch(sortedRemovedIndexes, toShift);
            if (index >= 0) {
                throw new IllegalStateException("Unexpected shiftIndex == removeIndex ("+toShift+")");
            }

            return toShift + index + 1;
        }
        
    }
    
    
    /**
     * Appends the call at the end of its chromosome's list, with empty notes, no mark, undefined
     * mosaic, no classification, an empty ACMG interpretation and empty strings. The caller must
     * have cleared same-type overlaps first; getCallsSize limits this to CN and SNP.
     */
    private Change addCallCleared(CallDetails.CallType callType, ValuedRegion<Integer> call, String reason) {

        int addCallIndex = getCallsSize(callType, call.chromosome());
        
        insertVG(callType, addCallIndex, call,
                new Notes(), new Notes(), new Notes(), 
                false, 
                MosaicCallValue.UNDEFINED,
                new ClassificationRef(),
                "", // preclassification
                AcmgInterpretation.createEmpty(),
                "", // relevant genes
                "");

        return createNewCallDetailsChange(callType, addCallIndex, call, reason);
    }

    /**
     * Keeps the old row's notes, variant interpretation and audit history, but resets the mark,
     * mosaic, classification, preclassification, ACMG evidence, relevant genes and filter tags.
     */
    private Change restoreDeletedCallCleared(CallDetails details) {

        ValuedRegion<Integer> call = new IntRegion(details.region, details.value);
        CallDetails.CallType callType = details.callType;
        int addCallIndex = getCallsSize(callType, call.chromosome());


        insertVG(callType, addCallIndex, call,
                details.getNotes(), details.getVariantInterpretation(),
                details.getAudit(), 
                false,
                MosaicCallValue.UNDEFINED,
                new ClassificationRef(), "", AcmgInterpretation.createEmpty(), "", "");

        return createNewCallDetailsChange(callType, addCallIndex, call, "restored deleted");
    }

    /**
     * The new detail is appended after every existing row, so no earlier row index shifts and
     * indexes already collected by the caller stay valid. computeSummary is left to the caller.
     */
    private Change createNewCallDetailsChange(CallDetails.CallType callType, int addCallIndex, ValuedRegion<Integer> call,
                                              String reason) {
        int addDetailIndex = allDetails.size();
        CallDetails det =
            detBuilder.createDetails(callType, addCallIndex, call.getRegion());

        // A new CN call has the overlapping SNP calls' aberrant cell fractions recomputed and
        // their rows reported as modified.
        Change overlappingAOHChange = (callType == CallDetails.CallType.CN)
                ? updateOverlappingAOH(call.getRegion())
                : Change.EMPTY_CHANGE;

        // Gives text such as "<call value> manually added at <region>", where the reason comes
        // from the caller.
        String auditText = String.format("%s %s at %s", det.strValue(), reason, call.getRegion());
        System.err.println(
                "adding audit: " + auditText);
        det.addAudit(auditText);

        allDetails.add(addDetailIndex, det);
        return new Change(Collections.emptyMap(), overlappingAOHChange.modified, Collections.singleton(addDetailIndex));
    }

    /**
     * A minimum probe count of 0 keeps every trimmed remainder of an overlapped call, however few
     * probes it covers.
     */
    Change addNewCall(CallDetails.CallType callType, ValuedRegion<Integer> call) {
        return addNewCall(callType, call, 0, "manually added");
    }

    Change addNewCall(CallDetails.CallType callType, ValuedRegion<Integer> call, int minProbeCount, String auditLogMessage) {
        // Clearing first leaves no same-type call overlapping the region, so the new call can be
        // appended without further checks.
        Change clearChange = clearRegion(callType, call.getRegion(), minProbeCount);
                
        Change addChange = addCallCleared(callType, call, auditLogMessage);

        // The clear step may add a split remainder and the add step adds the new call; both are
        // appended at the end, so their indexes do not disturb each other.
        HashSet<Integer> addedIndexes = new HashSet<>();
        addedIndexes.addAll(clearChange.added);
        addedIndexes.addAll(addChange.added);

        HashSet<Integer> totalModified = new HashSet<>();
        totalModified.addAll(clearChange.modified);
        totalModified.addAll(addChange.modified);

        // Only the clear step removes rows, so its removed map is the whole removal set.
        Change change = new Change(clearChange.removed, totalModified, addedIndexes);
        computeSummary(change);
        return change;
    }

    /**
     * Same two-step pattern as addNewCall, but the region and value come from the detail and its
     * notes and audit history are kept.
     */
    public Change restoreCallFromDetail(CallDetails det) {
        Change clearChange = clearRegion(det.callType, det.region);
        Change addChange = restoreDeletedCallCleared(det);

        HashSet<Integer> addedIndexes = new HashSet<>();
        addedIndexes.addAll(clearChange.added);
        addedIndexes.addAll(addChange.added);

        HashSet<Integer> modifiedIndexes = new HashSet<>();
        modifiedIndexes.addAll(clearChange.modified);
        modifiedIndexes.addAll(addChange.modified);

        Change change = new Change(clearChange.removed, modifiedIndexes, addedIndexes);
        computeSummary(change);
        
        return change;
    }

    /**
     * Sequence-variant calls have no bundle list, so adding or restoring them is refused here.
     */
    private int getCallsSize(CallDetails.CallType callType, int chrom) {
        switch (callType) {
            case CN:
                return cnVgs.getCalls().get(chrom).size();
            case SNP:
                return snpVgs.getCalls().get(chrom).size();
            default:
                throw new UnsupportedOperationException(callType.name());
        }
    }

    private Change clearRegion(CallDetails.CallType callType, ChromosomeRegion region) {
        return clearRegion(callType, region, 0);
    }



    /**
     * Same-type calls wholly inside the region are deleted, and partly overlapping calls are
     * trimmed to what lies outside it. A trimmed remainder with fewer than minProbeCount probes
     * leads to the call being deleted instead. When the region falls inside one call, that call
     * keeps its first remainder and the second becomes a new split call. Trims are written first,
     * then deletions, then the split call, and row indexes are shifted in between.
     */
    private Change clearRegion(CallDetails.CallType callType, ChromosomeRegion region, int minProbeCount) {

        OverlapIndexes overlaps = findSameTypeOverlaps(callType, region);

        // Deletions grow as trimmed calls fail the probe check.
        List<Integer> deleteIndices = new ArrayList<>(overlaps.contained);
        Map<ValuedRegion<Integer>, Integer> modifyIndices = new HashMap<>();
        IntRegion addSplitCall = null; // Assumes a max of 1 split to add.
        
        // Items to change
        for (int partialOverlapIndex : overlaps.partial) {
            CallDetails partialOverlapDetails =
                allDetails.get(partialOverlapIndex);
            List<ChromosomeRegion> disjointRegions = subtractRegion(
                    partialOverlapDetails.region, region);
            // An empty result would mean the call lies wholly inside the region, which
            // findSameTypeOverlaps already classes as contained rather than partial.
            if (disjointRegions.isEmpty()) {
                throw new IllegalStateException();
            }
            
            // For example, a call at 100-500 cleared by 300-600 leaves only 100-299, which
            // replaces the call when it has enough probes.
            ChromosomeRegion reg = disjointRegions.get(0);
            if (isNewRegionValid(reg, partialOverlapDetails.callType, minProbeCount)) {
                modifyIndices.put(new IntRegion(reg, partialOverlapDetails.value), partialOverlapIndex);
            }
            else { // not probe-valid => delete
                deleteIndices.add(partialOverlapIndex);
            }

            // For example, a call at 100-500 cleared by 200-300 leaves 100-199 and 301-500; the
            // second piece becomes a new split call, and a second call needing a split throws.
            if (disjointRegions.size() >= 2) {
                if (addSplitCall != null) {
                    throw new IllegalStateException();
                }
                // A second remainder without enough probes is dropped without being recorded as a
                // deletion.
                if (isNewRegionValid(disjointRegions.get(1), partialOverlapDetails.callType, minProbeCount)) {
                    addSplitCall = new IntRegion(disjointRegions.get(1), partialOverlapDetails.value);
                }
            }
        }

        for (Map.Entry<ValuedRegion<Integer>, Integer> modifyEntry : modifyIndices.entrySet()) {
            int modifyIndex = modifyEntry.getValue();
            ValuedRegion<Integer> modifiedCall = modifyEntry.getKey();

            CallDetails modifyDetails = allDetails.get(modifyIndex);
            // Deleting and re-inserting at the same callIndex keeps the chromosome's list the same
            // size, so no other row's callIndex needs patching.
            deleteVG(modifyDetails.callType, modifyDetails.region.chromosome(),
                    modifyDetails.callIndex);

            // The trimmed call keeps all of the row's annotations; its aberrant cell fraction and
            // CN confidence are recalculated by insertVG for the new extent.
            insertVG(modifyDetails.callType, modifyDetails.callIndex,
                    modifiedCall,
                    modifyDetails.getNotes(),
                    modifyDetails.getVariantInterpretation(),
                    modifyDetails.getAudit(),
                    modifyDetails.eventMarked,
                    modifyDetails.mosaic,
                    modifyDetails.getClassificationRef(),
                    modifyDetails.preclassification,
                    modifyDetails.acmgInterpretation,
                    modifyDetails.relevantGenes,
                    VcfFilterTag.serializeSetWithAddition(modifyDetails.acceptedVcfFilterTags, modifyDetails.unusedVcfFilterTags)
            );

            // The row is rebuilt from the bundle state just written, replacing the old CallDetails
            // object.
            CallDetails newCallDet =
                detBuilder.createDetails(modifyDetails.callType,
                    modifyDetails.callIndex,
                    modifiedCall.getRegion());
            allDetails.set(modifyIndex, newCallDet);
        }


        // Snapshots are keyed by row index before removal, matching the keys of the returned
        // Change.
        Map<Integer, CallDetails> deleteDetails = new HashMap<>();
        for (int deleteIndex : deleteIndices) { 
            deleteDetails.put(deleteIndex, getDetail(deleteIndex));
        }

        // removeDetails also removes the bundle entries, patches the callIndex of the remaining
        // rows and recomputes SNP calls overlapping deleted CN calls.
        Change removeChange = removeDetails(toIntArray(deleteIndices));


        // Trimmed rows were recorded before the removals, so each is moved down by the number of
        // removed rows above it; a trimmed row is never itself in the removal set.
        IndexShifter indexShifter = new IndexShifter(removeChange.removed.keySet());
        modifyIndices.replaceAll((k, preRemovalIndex) -> indexShifter.shift(preRemovalIndex));


        HashSet<Integer> addIndexes = new HashSet<>();
        HashSet<Integer> totalModified = new HashSet<>(modifyIndices.values());
        // These are rows changed by the SNP recalculation after removal and are already in
        // post-removal numbering.
        totalModified.addAll(removeChange.modified);

        // The split call is appended only after all removals and shifts, so its new row index is
        // final.
        if (addSplitCall != null) {
            Change addSplitChange = addCallCleared(callType, addSplitCall, "split");
            addIndexes.addAll(addSplitChange.added);
            totalModified.addAll(addSplitChange.modified);
        }

        return new Change(deleteDetails, totalModified, addIndexes);
    }

    /**
     * A minProbeCount of 0 or less accepts any region. Otherwise the region needs at least that
     * many probe midpoints inside it, and a missing probe set counts as 0, so for example a
     * minimum of 3 fails when probe values are null.
     */
    private boolean isNewRegionValid(ChromosomeRegion reg, CallDetails.CallType callType, int minProbeCount) {
        boolean isNewRegionValid = true;
        if (minProbeCount > 0) {
            int probeCount = 0;
            if (callType == CallDetails.CallType.CN && detBuilder.probeValues != null) {
                probeCount = detBuilder.probeValues.withMidpointInside(reg);
            }
            else if (callType == CallDetails.CallType.SNP && detBuilder.snpValues != null) {
                probeCount = detBuilder.snpValues.withMidpointInside(reg);
            }
            isNewRegionValid = probeCount >= minProbeCount;
        }
        return isNewRegionValid;
    }

    /**
     * Returns the parts of existingRegion outside subtRegion, treating coordinates as inclusive
     * with a step of 1. For example, 100-500 minus 200-300 gives 100-199 and 301-500, minus 50-600
     * gives an empty list, and minus a non-overlapping region gives existingRegion itself.
     */
    static List<ChromosomeRegion> subtractRegion(ChromosomeRegion existingRegion, ChromosomeRegion subtRegion) {
        if (!existingRegion.overlaps(subtRegion)) {
            return Collections.singletonList(existingRegion);
        }

        OrganismInfo org = existingRegion.getOrganism();
        int chrom = existingRegion.chromosome();
        // start1 and end1 hold the end and the start of the part before subtRegion, and start2 and
        // end2 the start and the end of the part after it.
        double start1 = subtRegion.start() - 1;
        double end1 = existingRegion.start();
        double start2 = subtRegion.end() + 1;
        double end2 = existingRegion.end();

        List<ChromosomeRegion> segments = new ArrayList<>(2);
        if (start1 >= end1) {
            // remaining part before the subtracted region runs from existingRegion.start() to subtRegion.start() - 1
            segments.add(new ChromosomeRegion(org, chrom, end1, start1));
        }
        if (end2 >= start2) {
            segments.add(new ChromosomeRegion(org, chrom, start2, end2));
        }

        return segments;
    }

    /**
     * Spans from the lower start to the higher end using region1's organism and chromosome, so
     * both regions must be on the same chromosome.
     */
    private ChromosomeRegion mergedRegion(ChromosomeRegion region1, ChromosomeRegion region2) {
        double mergedStart = Math.min(region1.start(), region2.start());
        double mergedEnd = Math.max(region1.end(), region2.end());
        return new ChromosomeRegion(region1.getOrganism(), region1.chromosome(), mergedStart, mergedEnd);
    }
    
    /**
     * Moves the row's boundaries to newStart-newEnd and keeps its value. Same-type calls wholly
     * inside the new extent are deleted; partial overlaps with the same value are merged into it
     * and those with another value are trimmed, with at most one split. The row itself is then
     * re-inserted at its callIndex with all annotations. Returns null when the rebuilt detail is
     * null, after the bundle and other rows have already been changed.
     */
    public Change modifyCallRegion(int row, double newStart, double newEnd) {
    	CallDetails origDetails = allDetails.get(row);
    	CallDetails.CallType callType = origDetails.callType;
    	
    	if (callType == CallDetails.CallType.SEQVAR) {
        	throw new UnsupportedOperationException("SEQ-VAR-TBC: modifyCallRegion() not yet implemented for SeqVar");
    	}
    	
    	// region
    	ChromosomeRegion origRegion = origDetails.region;
    	int chr = origRegion.chromosome();
    	IntRegion newCall = new IntRegion(organism, chr, newStart, newEnd, origDetails.value);

        OverlapIndexes overlaps = findSameTypeOverlaps(origDetails.callType, newCall.getRegion());
        // The row is dropped from both sets because its old region usually overlaps its new one.
        overlaps.contained.remove(row);
        overlaps.partial.remove(row);

        List<Integer> deleteIndices = new ArrayList<>(overlaps.contained);
        Map<IntRegion, Integer> modifyIndices = new HashMap<>();
        IntRegion addSplitCall = null; // Assumes a max of 1 split to add.

        for (int partialOverlapIndex : overlaps.partial) {
            CallDetails partialOverlapDetails =
                    allDetails.get(partialOverlapIndex);
            
            // For example, moving a call to 100-300 next to a same-value call at 250-400 grows the
            // new call to 100-400 and deletes the neighbour.
            if (partialOverlapDetails.value == origDetails.value) {
                // merge
                ChromosomeRegion mergedRegion = mergedRegion(newCall.getRegion(), partialOverlapDetails.region);
                newCall = new IntRegion(mergedRegion, origDetails.value);
                deleteIndices.add(partialOverlapIndex);
            }
            else {
                // Trimming uses the new extent as grown by any merges already made in this loop.
                List<ChromosomeRegion> disjointRegions = subtractRegion(partialOverlapDetails.region,
                        newCall.getRegion());
                if (disjointRegions.isEmpty()) {
                    throw new IllegalStateException();
                }

                if (disjointRegions.size() >= 1) {
                    modifyIndices.put(new IntRegion(disjointRegions.get(0), partialOverlapDetails.value),
                            partialOverlapIndex);
                }

                if (disjointRegions.size() >= 2) {
                    if (addSplitCall != null) {
                        throw new IllegalStateException();
                    }
                    addSplitCall = new IntRegion(disjointRegions.get(1), partialOverlapDetails.value);
                }
            }
        }
        
        for (Map.Entry<IntRegion, Integer> modifyEntry : modifyIndices.entrySet()) {
            int modifyIndex = modifyEntry.getValue();
            IntRegion modifiedCall = modifyEntry.getKey();

            CallDetails modifyDetails = allDetails.get(modifyIndex);
            deleteVG(modifyDetails.callType, modifyDetails.region.chromosome(),
                    modifyDetails.callIndex);

            insertVG(modifyDetails.callType, modifyDetails.callIndex,
                    modifiedCall,
                    modifyDetails.getNotes(),
                    modifyDetails.getVariantInterpretation(),
                    modifyDetails.getAudit(),
                    modifyDetails.eventMarked,
                    modifyDetails.mosaic,
                    modifyDetails.getClassificationRef(),
                    modifyDetails.preclassification,
                    modifyDetails.acmgInterpretation,
                    modifyDetails.relevantGenes,
                    VcfFilterTag.serializeSetWithAddition(modifyDetails.acceptedVcfFilterTags, modifyDetails.unusedVcfFilterTags)
                    
            );

            CallDetails newCallDet =
                    detBuilder.createDetails(modifyDetails.callType,
                            modifyDetails.callIndex,
                            modifiedCall.getRegion());
            allDetails.set(modifyIndex, newCallDet);
        }

        Map<Integer, CallDetails> deleteDetails = new HashMap<>();
        for (int deleteIndex : deleteIndices) {
            deleteDetails.put(deleteIndex, getDetail(deleteIndex));
        }

        Change removeChange = removeDetails(toIntArray(deleteIndices));
        
        // The moved row travels with the trimmed rows through the index shift, keyed by newCall so
        // its post-removal row can be read back below.
        modifyIndices.put(newCall, row);

        IndexShifter indexShifter = new IndexShifter(removeChange.removed.keySet());
        modifyIndices.replaceAll((k, preRemovalIndex) -> indexShifter.shift(preRemovalIndex));

        // origDetails is still the object held in allDetails, so removeDetails has already patched
        // its callIndex to the post-removal position.
        deleteVG(origDetails.callType, origDetails.region.chromosome(),
                origDetails.callIndex);
        
        insertVG(origDetails.callType, origDetails.callIndex, newCall,
                origDetails.getNotes(), 
                origDetails.getVariantInterpretation(),
                origDetails.getAudit(), 
                origDetails.eventMarked,
                origDetails.mosaic,
                origDetails.getClassificationRef(), origDetails.preclassification,
                origDetails.acmgInterpretation,
                origDetails.relevantGenes,
                VcfFilterTag.serializeSetWithAddition(
                        origDetails.acceptedVcfFilterTags, 
                        origDetails.unusedVcfFilterTags));

        // As with added calls, only CN edits recompute the overlapping SNP calls.
        Change overlappingAOHChange = (callType == CallDetails.CallType.CN)
                ? updateOverlappingAOH(newCall.getRegion())
                : Change.EMPTY_CHANGE;

        CallDetails newCallDet =
                detBuilder.createDetails(callType, origDetails.callIndex, newCall.getRegion());
        
        if (newCallDet == null) {
        	System.err.println("FAILED TO modify region: "+origRegion+": "+newStart+", "+newEnd);
        	return null;
        }
        
        // Gives text such as "<value> call region manually modified from <old region> to <new
        // region>".
        String auditText = newCallDet.strValue() + " call region manually modified"
        		+ " from " + origRegion
        		+ " to " + newCall.getRegion();

        newCallDet.addAudit(auditText);
        
        int mainModifiedIndex = modifyIndices.get(newCall);
        allDetails.set(mainModifiedIndex, newCallDet);
        
        HashSet<Integer> totalModified = new HashSet<>();
        totalModified.addAll(modifyIndices.values());
        totalModified.addAll(overlappingAOHChange.modified);
        
        HashSet<Integer> addIndexes = new HashSet<>();
        // The split call is appended last, leaving all the shifted row indexes valid.
        if (addSplitCall != null) {
            Change addSplitChange = addCallCleared(callType, addSplitCall, "split");
            addIndexes.addAll(addSplitChange.added);
            totalModified.addAll(addSplitChange.modified);
        }

        Change change = new Change(deleteDetails, totalModified, addIndexes);
        computeSummary(change);
        return change;
    }
    


	/**
	 * Row indexes outside allDetails are rejected, and an unchanged value returns an empty Change
	 * without writing an audit entry.
	 */
	public Change modifyCallValue(int row, int newValue) {
        CallDetails callDetails = getDetail(row);
    	if (callDetails == null) {
    		throw new IllegalArgumentException("invalid index"+row);
    	}
    	CallDetails.CallType callType = callDetails.callType;
    	
    	if (callType == CallDetails.CallType.SEQVAR) {
        	throw new UnsupportedOperationException("SEQ-VAR-TBC: modifyCallType() not yet implemented for SeqVar");
    	}
    	
    	if (callDetails.value != newValue) {
    		
    		Change valueChange = setCallValue(row, newValue);
            
            // setCallValue has replaced the row with a rebuilt object, so the audit goes on the
            // new detail and is compared with the old one.
            CallDetails newCallDet = getDetail(row);
            newCallDet.addAudit(getNoteStrForEventModification(callDetails, newCallDet));
            
            computeSummary(valueChange);
    		return valueChange;
    	}
    	return Change.EMPTY_CHANGE;
    }
    
    /**
     * Sets the call value and recomputes its aberrant cell fraction (and, for CN calls, the confidence score).
     */
    private Change setCallValue(int row, int newValue) {
    	// No audit entry is written here; callers add it after comparing the old and new details.
    	Set<Integer> modifiedIndexes = new HashSet<>();
    	
    	CallDetails callDetails = getDetail(row);
    	ChromosomeRegion reg = callDetails.region;
    	
    	CallDetails.CallType callType = callDetails.callType;
    	ValuedRegion<Integer> newCall = new IntRegion(reg, newValue);
    	// The fraction is calculated for the new value before anything is written, so the bundle
    	// gets the call and its fraction together.
    	Double newAb = runAberrantCellFraction(callType, newCall);
    	
    	ValuedRegion<Double> newAbReg = new DoubleRegion(reg, newAb);
        switch (callType) {
            case CN:
                cnVgs.setCallValue(reg.chromosome(), callDetails.callIndex, newCall);
                cnVgs.setAberrantCellFraction(reg.chromosome(), callDetails.callIndex, newAbReg);
                
                // NaN unless a BAM confidence calculator is installed.
                Double newScore = calcCnConfidenceIfRelevant(callType, newCall);
                ValuedRegion<Double> newConfReg = new DoubleRegion(reg, newScore);
                cnVgs.setConfidenceScore(reg.chromosome(), callDetails.callIndex, newConfReg);

                break;
            case SNP:
            	snpVgs.setCallValue(reg.chromosome(), callDetails.callIndex, newCall);
            	snpVgs.setAberrantCellFraction(reg.chromosome(), callDetails.callIndex, newAbReg);            	
            	break;
	    	default:
	    		throw new UnsupportedOperationException("Unrecognized call type: " + callType.name());
        }
        
        // Rebuilt after the bundle writes, so the new row reflects the new value, fraction and
        // confidence.
        CallDetails modifiedDetails = detBuilder.createDetails(callDetails.callType, callDetails.callIndex, reg);
        allDetails.set(row, modifiedDetails);
        modifiedIndexes.add(row);
        
        // A changed CN value refreshes the fractions of SNP calls lying over the same region.
        if (callType == CallDetails.CallType.CN) {
        	// AOH events may overlap
            Change overlappingChanges = updateOverlappingAOH(reg);
            modifiedIndexes.addAll(overlappingChanges.modified);
        }
        return Change.modifiedIndexes(modifiedIndexes);
	}

    /**
     * Both setters run even when nothing differs, and setCallValue always reports the row, so an
     * audit entry is added on every call.
     */
    public Change modifyCallValueAndMosaic(int row, int newValue, MosaicCallValue newMosaic) { 
        CallDetails callDetails = getDetail(row);
        if (callDetails == null) {
            throw new IllegalArgumentException("invalid index" + row);
        }
        CallDetails.CallType callType = callDetails.callType;

        if (callType == CallDetails.CallType.SEQVAR) {
            throw new UnsupportedOperationException("SEQ-VAR-TBC: modifyCallType() not yet implemented for SeqVar");
        }

        Set<Integer> modifiedIndexes = new HashSet<>();

        Change valueChange = setCallValue(row, newValue);
        // setMosaic rebuilds the row once more from the bundle, so the final detail holds both the
        // new value and the new mosaic state.
        Change mosaicChange = setMosaic(row, newMosaic);

        modifiedIndexes.addAll(valueChange.modified);
        modifiedIndexes.addAll(mosaicChange.modified);
        
        if (!modifiedIndexes.isEmpty()) {
            CallDetails newCallDet = getDetail(row);
            newCallDet.addAudit(getNoteStrForEventModification(callDetails, newCallDet));
        }

        Change modifyChange = Change.modifiedIndexes(modifiedIndexes);
        computeSummary(modifyChange);
        return modifyChange;
    }

    public Change modifyMosaic(int row, MosaicCallValue newMosaic) {
        CallDetails callDetails = getDetail(row);
        if (callDetails == null) {
            throw new IllegalArgumentException("invalid index" + row);
        }
        CallDetails.CallType callType = callDetails.callType;

        if (callType == CallDetails.CallType.SEQVAR) {
            throw new UnsupportedOperationException("SEQ-VAR-TBC: modifying mosaicism not supported for SeqVar");
        }
        
        // An unchanged mosaic state returns an empty Change and writes no audit entry.
        if (callDetails.mosaic != newMosaic) {
            Change mosaicChange = setMosaic(row, newMosaic);

            CallDetails newCallDet = getDetail(row);
            newCallDet.addAudit(getNoteStrForEventModification(callDetails, newCallDet));
            allDetails.set(row, newCallDet);
            computeSummary(mosaicChange);
            
            return mosaicChange;
        }

        return Change.EMPTY_CHANGE;
    }

    /**
     * The mosaic state is stored in the bundle as its integer database code, in a region matching
     * the call.
     */
    private Change setMosaic(int row, MosaicCallValue newMosaic) {
        CallDetails callDetails = getDetail(row);
        ChromosomeRegion reg = callDetails.region;

        CallDetails.CallType callType = callDetails.callType;
        ValuedRegion<Integer> newMosaicVr = new IntRegion(
                reg, newMosaic.toDbInt());

        switch (callType) {
            case CN:
                cnVgs.setMosaic(reg.chromosome(), callDetails.callIndex, newMosaicVr);
                break;
            case SNP:
                snpVgs.setMosaic(reg.chromosome(), callDetails.callIndex, newMosaicVr);
                break;
            default:
                throw new UnsupportedOperationException("Unrecognized call type: " + callType.name());
        }

        CallDetails newCallDet =
                detBuilder.createDetails(callType, callDetails.callIndex, reg);
        allDetails.set(row, newCallDet);

        return Change.modifiedIndex(row);
    }


    public Change modifyAberrantCellFraction(int row, Double newFraction) {
    	CallDetails callDetails = getDetail(row);
    	if (callDetails == null) {
    		throw new IllegalArgumentException("invalid index"+row);
    	}
    	CallDetails.CallType callType = callDetails.callType;
    	
    	if (callType == CallDetails.CallType.SEQVAR) {
        	throw new UnsupportedOperationException("SEQ-VAR-TBC: modifying aberrant cell fraction not supported for SeqVar");
    	}
    	
        ChromosomeRegion reg = callDetails.region;
        
        // Double.equals is used, so replacing NaN with NaN counts as no change.
        Double oldFraction = callDetails.getGuardedAberrantCellFraction();
        if (!oldFraction.equals(newFraction)) {
            // Only the fraction is written; the call value and CN confidence are left as they are.
            ValuedRegion<Double> newAbReg = new DoubleRegion(reg, newFraction);        	

            switch (callType) {
	            case CN:
	                cnVgs.setAberrantCellFraction(reg.chromosome(), callDetails.callIndex, newAbReg);
	            	break;
	            case SNP:
	            	snpVgs.setAberrantCellFraction(reg.chromosome(), callDetails.callIndex, newAbReg);
	            	break;
                default:
                    throw new UnsupportedOperationException("Unrecognized call type: " + callType.name());
            }
            
            // For example, 0.12345 is written as 0.123 and 0.5 as 0.5.
            NumberFormat formatter = new DecimalFormat("#.###");

            // NaN stands for no previous fraction and is shown as None.
            String oldFractionName = oldFraction.isNaN() ? "None" :
                    formatter.format(oldFraction);

            String auditText = "Aberrant cell fraction manually modified from " + oldFractionName
                    + " to " + formatter.format(newFraction);

            CallDetails newCallDet =
                    detBuilder.createDetails(callType, callDetails.callIndex, reg);
            newCallDet.addAudit(auditText);

            allDetails.set(row, newCallDet);

            Change modifyChange = Change.modifiedIndex(row);
            computeSummary(modifyChange);

            return modifyChange;
        }

        return Change.EMPTY_CHANGE;
    }

    /**
     * For a value change only, the text reads "<old> call manually modified to <new> at <region>".
     * A defined old mosaic label is put in front when the mosaic changed. When the old mosaic was
     * undefined and only the mosaic changed, the text reads "Manually modified to <new label> at
     * <region>".
     */
    private String getNoteStrForEventModification(CallDetails oldDet, CallDetails newDet) { 
    	StringBuilder resultBuilder = new StringBuilder(); 
    	
    	boolean callChanged = oldDet.value != newDet.value; 
    	boolean mosaicChanged = oldDet.mosaic != newDet.mosaic; 
    	boolean mosaicPredicate = mosaicChanged && oldDet.mosaic != MosaicCallValue.UNDEFINED; 
    	boolean hasPredicate = mosaicPredicate || callChanged;
    	
    	if (mosaicPredicate) {
    		resultBuilder.append(oldDet.mosaic.getNoteLabel()).append(' ');
    	}
    	
    	if (callChanged) {
    		resultBuilder.append(oldDet.strValue()).append(' ');
    	}
    	
    	if (hasPredicate) {
    		resultBuilder.append("call manually modified to ");
    	}
    	else {
    		resultBuilder.append("Manually modified to ");
    	}
    	
    	if (mosaicChanged) {
    		resultBuilder.append(newDet.mosaic.getNoteLabel()).append(' ');
    	}
    	
    	if (callChanged) {
	    	resultBuilder.append(newDet.strValue()) ;
    	}
    	
    	resultBuilder.append(" at ").append(oldDet.region);
    	
    	return resultBuilder.toString();
    }
    
    
    /**
     * Returns the first row of the given type whose region equals reg, paired with its row index,
     * or empty when there is none.
     */
    Optional<Map.Entry<Integer, CallDetails>> findCallByRegion(CallDetails.CallType callType, ChromosomeRegion reg) { 
        for (int i=0; i<allDetails.size(); i++) {
            CallDetails det = allDetails.get(i); 
            if (det.callType == callType && det.region.equals(reg)) {
                return Optional.of(new AbstractMap.SimpleImmutableEntry<>(i, det));
            }
        }
        
        return Optional.empty();
    }
    
    
    /**
     * The returned index is a full row index, offset by the detail count, so it can be passed to
     * getSvEvent or getEventDetail.
     */
    Optional<Pair<Integer, SvEventDetails>> findSvCallById(UUID svEventId) {
        for (int i = 0; i< svEventDetails.size(); i++) {
            SvEventDetails svDetails = svEventDetails.get(i); 
            if (svDetails.getUid().equals(svEventId)) {
                int modelRowIndex = i + allDetails.size();
                return Optional.of(new Pair<>(modelRowIndex, svDetails));
            }
        }
        
        return Optional.empty();
    }


    /**
     * Rows of allDetails split into two disjoint groups: those wholly inside a region and those
     * only partly overlapping it.
     */
    static class OverlapIndexes {
        final Set<Integer> contained; 
        final Set<Integer> partial;
        
        private OverlapIndexes(Set<Integer> contained, Set<Integer> partial) {
            super();
            this.contained = contained;
            this.partial = partial;
        }
    }
    
    
    /**
     * Finds the indexes of details of the given type whose regions are contained in, or partially
     * overlap, {@code reg}. */
    private OverlapIndexes findSameTypeOverlaps(CallDetails.CallType callType, ChromosomeRegion reg) {
        Set<Integer> containedIndexes = new HashSet<>();
        Set<Integer> partialOverlapIndexes = new HashSet<>();

        // The counter advances for every row, not only matching ones, so the stored indexes are
        // allDetails rows.
        int i = 0;
        for (CallDetails det : allDetails) {
            if (det.callType == callType) {
                // Containment is tested first, so a call inside the region is never also listed as
                // a partial overlap.
                if (reg.contains(det.region)) {
                    System.err.println("contains: "+det.region);
                    containedIndexes.add(i);
                }
                else if (reg.overlaps(det.region)) {
                    System.err.println("overlaps: "+det.region);
                    partialOverlapIndexes.add(i);
                }
                else {
                    System.err.println("disjoint: "+det.region);
                }
                
            }
            i++;
        }
        
        return new OverlapIndexes(containedIndexes, partialOverlapIndexes);
    }

    /**
     * Element order follows the collection's iteration order; removeDetails sorts the result
     * itself.
     */
    private int[] toIntArray(Collection<Integer> coll) {
        int[] a = new int[coll.size()]; 
        int i = 0;
        for (int x : coll) {
            a[i] = x;
            i++;
        }
        return a;
    }
    
    /**
     * Delete an entry from the {@code ValuedGenome} used by this instance. No changes are made to {@code allDetails}.
     *  @param chrom index of chromosome entry to modify in the {@code ValuedGenome}.
     *  @param index index of the call to delete for the chromosome. */
    private void deleteVG(CallDetails.CallType callType, int chrom, int index) {
        switch (callType) {
            case CN:
                cnVgs.delete(chrom, index);
                break;
            case SNP:
                snpVgs.delete(chrom, index);
                break;
            case SEQVAR:
                throw new UnsupportedOperationException("SEQ-VAR-TBC: delete not yet implemented for SeqVar");
            // Any other call type leaves the bundles untouched.
            default:
                break;
        }
    }

    /**
     * Insert a new entry into the {@code ValuedGenome} used by this instance. No changes are made to {@code allDetails}.
     *  @param index index to insert new call data into for the call's chromosome. */
    protected void insertVG(CallDetails.CallType callType, int index, ValuedRegion<Integer> call,
                            Notes notes, Notes variantInterp, Notes audit, Boolean marked,
                            MosaicCallValue mosaic, ClassificationRef classificationRef, String preClassification,
                            AcmgInterpretation acmg,
                            String relevGenes,
                            String cnVcfFilters
            ) {
        ValuedRegion<Notes> noteReg = new ObjectValuedRegion<Notes>(call.getRegion(), notes);
        ValuedRegion<Notes> variantInterpReg = new ObjectValuedRegion<>(call.getRegion(), variantInterp);
        ValuedRegion<Notes> auditReg = new ObjectValuedRegion<>(call.getRegion(), audit);
        ValuedRegion<Boolean> selectReg = new ObjectValuedRegion<>(call.getRegion(), marked);
        ValuedRegion<ClassificationRef> classificationReg = new ObjectValuedRegion<>(call.getRegion(), classificationRef);
        ValuedRegion<String> preClassificationReg = new ObjectValuedRegion<>(call.getRegion(), preClassification);
        
        // The fraction is always recalculated, so a manually set fraction is not carried over when
        // a call is trimmed, moved or restored.
        ValuedRegion<Double> newFraction = new DoubleRegion(
                call.getRegion(), runAberrantCellFraction(callType, call));
        ValuedRegion<Integer> newMosaic = new IntRegion(
                call.getRegion(), mosaic.toDbInt()
        );
        ValuedRegion<String> newRelevantGenes = new ObjectValuedRegion<>(
                call.getRegion(), relevGenes
        );
        switch (callType) {
            case CN:
                ValuedRegion<Double> newConfScore = new DoubleRegion(call.getRegion(),
                        calcCnConfidenceIfRelevant(callType, call));
                ValuedRegion<AcmgInterpretation> newAcmg = new ObjectValuedRegion<>(
                        call.getRegion(), acmg);
                ValuedRegion<String> newFilter = new ObjectValuedRegion<>(call.getRegion(), cnVcfFilters);

                cnVgs.insert(index, call, 
                        noteReg, variantInterpReg, auditReg, selectReg, 
                        classificationReg, preClassificationReg, newFraction, newMosaic, newRelevantGenes,
                        newConfScore, newAcmg, newFilter
                );
                break;
            case SNP:
                snpVgs.insert(index, call, 
                        noteReg, variantInterpReg, auditReg, selectReg, 
                        classificationReg, preClassificationReg, newFraction, newMosaic, newRelevantGenes
                );
                break;
            case SEQVAR:
                throw new UnsupportedOperationException("SEQ-VAR-TBC: insert not yet implemented for SeqVar");
            default:
                break;
            }
    }

    
    /**
     * Clears all calls of the given type within {@code removeRegion}, trimming partially overlapping calls.
     * @return change with the deleted, modified and added indexes. */
    public Change deleteRegion(CallDetails.CallType callType, ChromosomeRegion removeRegion) {
        // No minimum probe count is applied, so every trimmed remainder is kept.
        Change change = clearRegion(callType, removeRegion);
        computeSummary(change);
        
        return change;
    }
    
    
    /**
     * Looks up each SNP call overlapping reg on the same chromosome, recalculates its aberrant
     * cell fraction, writes it to the bundle and rebuilds its row. The row is found through getRow
     * by type, region and value, so each SNP call in the bundle needs a matching row.
     */
    protected Change updateOverlappingAOH(ChromosomeRegion reg) { 
        if (snpVgs.getCalls() == null) { 
            return Change.EMPTY_CHANGE;
        }
        Set<Integer> updatedDetails = new HashSet<>();
        ValuedRegionList<Integer> overlappingCalls =
            snpVgs.getCalls()
                .get(reg.chromosome())
                .getOverlapping(reg.start(), reg.end());
        for (ValuedRegion<Integer> snpCall : overlappingCalls) { 
            int row = getRow(CallDetails.CallType.SNP, snpCall);
            CallDetails callDetails = allDetails.get(row); 
            
            Double snpAb = runAberrantCellFraction(CallDetails.CallType.SNP, snpCall);
            ValuedRegion<Double> abReg =
                    new DoubleRegion(snpCall.getRegion(), snpAb);
            snpVgs.setAberrantCellFraction(
                snpCall.getRegion().chromosome(), 
                callDetails.callIndex,
                abReg); 
            
            CallDetails newCallDet =
                detBuilder.createDetails(CallDetails.CallType.SNP, callDetails.callIndex, snpCall.getRegion());
            allDetails.set(row, newCallDet);
            updatedDetails.add(row); 
        }
        return Change.modifiedIndexes(updatedDetails);
    }
    
    /**
     * An empty classification is recorded as "unclassified".
     */
    private NoteElement getAuditForManualClassification(String classificationValue) {
        return NoteElement.createAuditElement(
                "Manually classified as "+ (classificationValue.length() > 0 ? classificationValue : "unclassified"));
    }
   
    
    /**
     * Writes one audit entry made of a header line plus one line per changed category. A newly
     * selected category is logged with its score and any note, and a removed one as deselected.
     * For a changed one, the score is logged only if it moved by more than 1e-5, so 1.0 to
     * 1.000001 is not logged, and the note is logged whenever it differs.
     */
    private void addAuditForAcmgInterpretation(CallDetails detail,
                                               AcmgInterpretationDiff diff
    ) {
        List<String> rowMsgs = new ArrayList<>(diff.size());
        for (String changedCatId : diff.getChangedIds()) {
            AcmgInterpretationDiff.AcmgCategoryChange change
                = diff.getChange(changedCatId);

            AcmgEvidenceCategory before = change.before;
            AcmgEvidenceCategory after = change.after;
            if (before == null && after == null) {
                throw new IllegalStateException(
                    "ACMG interpretation diff generated with no before or after");
            }
            else if (before == null) {
                StringBuilder msgBuilder = new StringBuilder();
                msgBuilder.append("Selected ");
                msgBuilder.append(changedCatId);
                msgBuilder.append(" with score of ");
                msgBuilder.append(after.getScore());

                if (after.getNotes() != null && !after.getNotes().isEmpty()) {
                    msgBuilder.append(" and note of \"");
                    msgBuilder.append(after.getNotes());
                    msgBuilder.append('"');
                }

                msgBuilder.append('.');
                rowMsgs.add(msgBuilder.toString());
            }
            else if (after == null) {
                rowMsgs.add("Deselected " + changedCatId + '.');
            }
            else {
                double TOLERANCE = 1e-5;
                if (Math.abs(before.getScore() - after.getScore()) > TOLERANCE) {
                    rowMsgs.add(
                        "Score for " + changedCatId
                        + " changed to " + after.getScore() + '.');
                }
                if (!Objects.equals(before.getNotes(), after.getNotes())) {
                    rowMsgs.add(
                        "Note for " + changedCatId
                        + " changed to \"" + after.getNotes() + "\".");
                }
            }
        }

        detail.addAudit(
            "ACMG Evidence Changes:\n" + String.join("\n", rowMsgs));
    }
    
    private void addAuditForDtClassification(CallDetails detail, String classificationValue) {
        String auditText = "Auto classified as "+ (classificationValue.length() > 0 ? classificationValue : "unclassified");
        detail.addAudit(auditText);  
    }
    
    private NoteElement getAuditForMarkedEvent(boolean selection) {
        String selStr = selection ? "selected" : "deselected";
        return NoteElement.createAuditElement("Event " + selStr);
    }
    
    private void addAuditForMarkedEvent(CallDetails detail, boolean selection) {
        NoteElement el = getAuditForMarkedEvent(selection);
        detail.addAudit(el);
    }

    private void addAuditForRelevantGenes(CallDetails detail, String genes) {
        detail.addAudit("Relevant Genes changed to: " + genes);
    }

    Change modifyAcmg(int modelIndex, AcmgInterpretation newVal) {
        CallDetails detail = getDetail(modelIndex);
        AcmgInterpretation currentInterpretation = detail.acmgInterpretation;
        // The diff is built before the evidence map is overwritten in place below.
        AcmgInterpretationDiff diff = new AcmgInterpretationDiff(currentInterpretation, newVal);

        // The existing interpretation object is changed rather than replaced, so every holder of
        // that same object sees the new categories.
        currentInterpretation.getEvidenceCategories().clear();
        currentInterpretation.getEvidenceCategories().putAll(newVal.getEvidenceCategories());
        if (diff.size() != 0) {
            addAuditForAcmgInterpretation(detail, diff);
        }
        // The row is reported as modified even when the diff is empty.
        return Change.modifiedIndex(modelIndex);
    }

    /**
     * Sequence-variant rows store the genes only on the detail and always record an audit entry.
     * CN and SNP rows also write the bundle value, and record an audit entry and a change only
     * when the stored value differs. Other types return an empty Change.
     */
    public Change modifyRelevantGenes(int modelIndex, String genes) {
        CallDetails detail = getDetail(modelIndex);
        CallDetails.CallType type = detail.callType;
        if (type == CallDetails.CallType.SEQVAR) {
            detail.relevantGenes = genes;
            addAuditForRelevantGenes(detail, genes);
            return Change.modifiedIndex(modelIndex);
        }
        else if (type == CallDetails.CallType.CN || type == CallDetails.CallType.SNP) {
            detail.relevantGenes = genes;
            ValuedGenome<String> relGenesVG = type == CallDetails.CallType.CN ?
                    cnVgs.getRelevantGenes()
                     : snpVgs.getRelevantGenes();
            ValuedRegion<String> vreg = relGenesVG.get(detail.region.chromosome())
                    .get(detail.callIndex);
            if (!vreg.getValue().equals(genes)) {
                vreg.setValue(genes);
                addAuditForRelevantGenes(detail, genes);
                return Change.modifiedIndex(modelIndex);
            }
        }
        return Change.EMPTY_CHANGE;
    }


    /** Sets the marked state of the given rows, adding an audit entry for each changed row.
     * @param modelRowIndexes
     * @param mark
     * @return change with the modified indexes */
    public Change modifyMarkedEvents(List<Integer> modelRowIndexes, boolean mark) {
        // SV rows always count as modified and get an audit entry; sequence-variant rows only when
        // their mark changes; CN and SNP rows only when the bundle's stored mark differs.
        final Set<Integer> modifiedIndexes = new HashSet<>();
        for (int rowIndex : modelRowIndexes) {
            if (isSvEvent(rowIndex)) {
                SvEventDetails detail = getSvEvent(rowIndex);
                detail.setMarked(mark);
                detail.getAudit().add(getAuditForMarkedEvent(mark));
                modifiedIndexes.add(rowIndex);
            }
            else {
                CallDetails detail = getDetail(rowIndex);
                CallDetails.CallType type = detail.callType;
                if (type == CallDetails.CallType.SEQVAR && detail.eventMarked != mark) {
                    detail.eventMarked = mark;
                    addAuditForMarkedEvent(detail, mark);
                    modifiedIndexes.add(rowIndex);
                }
                else if (type == CallDetails.CallType.CN || type == CallDetails.CallType.SNP) {
                    detail.eventMarked = mark;
                    ValuedGenome<Boolean> markedEventsVG =
                        type == CallDetails.CallType.CN ?
                            cnVgs.getMarkedEvents()
                            : snpVgs.getMarkedEvents();
                    ValuedRegion<Boolean> vreg = markedEventsVG.get(detail.region.chromosome())
                            .get(detail.callIndex);
                    if (vreg.getValue() != mark) {
                        vreg.setValue(mark);
                        addAuditForMarkedEvent(detail, mark);
                        modifiedIndexes.add(rowIndex);
                    }
                }
            }
        }

        return Change.modifiedIndexes(modifiedIndexes);
    }

    public Change modifyMarkedEvent(int rowIndex, boolean mark) {
        return modifyMarkedEvents(Collections.singletonList(rowIndex), mark);
    }
    
    /**
     * Objects.equals lets null and empty classifications be compared without errors; an audit
     * entry is written only on a real change.
     */
    Change modifyClassification(int rowIndex, String value) {
        boolean isClassificationChanged = false;
        if (isSvEvent(rowIndex)) {
            SvEventDetails detail = getSvEvent(rowIndex);
            if (!Objects.equals(value, detail.getClassification())) { 
                detail.setClassification(value);
                detail.getAudit().add(getAuditForManualClassification(value));
                isClassificationChanged = true;
            } 
        }
        else {
            CallDetails detail = getDetail(rowIndex); 
            if (!Objects.equals(value, detail.getClassification())) { 
                detail.setClassification(value);
                detail.addAudit(getAuditForManualClassification(value));
                isClassificationChanged = true;
            }
        }
        return isClassificationChanged ? Change.modifiedIndex(rowIndex) : Change.EMPTY_CHANGE;
    }
    
    /**
     * Nothing changes when both the classification and the explanation already match. Otherwise
     * both are set on the row, an "Auto classified" audit entry is added and, for CN and SNP, the
     * explanation is written into the bundle's preclassification list.
     */
    Change modifyDtClassification(int rowIndex, String value, String explanation) {
        CallDetails detail = getDetail(rowIndex);
        Change change;
        if (Objects.equals(value, detail.getClassification())
                && Objects.equals(explanation, detail.preclassification)) {
            change = Change.EMPTY_CHANGE;
        }
        else {
            change = Change.modifiedIndex(rowIndex);
            
            detail.setClassification(value);
            detail.preclassification = explanation;
            addAuditForDtClassification(detail, value);
            
            CallDetails.CallType callType = detail.callType;
            if (callType == CallDetails.CallType.CN) {
                modifyDtPreclassVg(detail, cnVgs.getPreclassifications(), explanation);
            }
            else if (callType == CallDetails.CallType.SNP) {
                modifyDtPreclassVg(detail, snpVgs.getPreclassifications(), explanation);
            }
        }
        computeSummary(change);
        return change;
    }

    /**
     * The bundle value is found by the row's chromosome and callIndex, so that index must be
     * current.
     */
    private void modifyDtPreclassVg(CallDetails detail, ValuedGenome<String> preclassVg, String explanation) { 
        int chromIndex = detail.region.chromosome();
        ValuedRegion<String> preclassVr =
                preclassVg.get(chromIndex).get(detail.callIndex);
        preclassVr.setValue(explanation);
    }
    
    /**
     * Refreshes the row's cached notes after its Notes object was edited elsewhere; SV rows are
     * ignored.
     */
    void notesChanged(int rowIndex) {
        if (!isSvEvent(rowIndex)) {
            CallDetails detail = getDetail(rowIndex); 
            detail.updateCachedNotes(); 
        }
    }
    
    void variantInterpretationChanged(int rowIndex) {
        if (!isSvEvent(rowIndex)) {
            CallDetails detail = getDetail(rowIndex); 
            detail.updateCachedVariantInterpretation();
        }
    }
    
    /**
     * Selecting the transcript already shown returns an empty Change without an audit entry.
     */
    Change modifyTranscript(int rowIndex, String selectedTranscriptName) {
        CallDetails callDetails = getDetail(rowIndex);

        final Change change;
        if (Objects.equals(callDetails.selectedTranscriptDet, selectedTranscriptName)) {
            change = Change.EMPTY_CHANGE; // no change
        }
        else {
            callDetails.selectedTranscriptDet = selectedTranscriptName;
            callDetails.primaryTranscript = SeqVarTranscriptDetailCellRenderer.
                    getTranscriptToDisplay(callDetails, organism);
            String auditText = "Values for " + selectedTranscriptName +
                    " were selected to be displayed in the transcript detail columns";
            callDetails.addAudit(auditText);
            change = Change.modifiedIndex(rowIndex);
        }
        return change;
    }

    public Change addSeqVarEvent(IAEVariant markerVariant, Sample sample, ChromosomeRegion callRegion,
                          int callValue, IAEVariant variant) {
        /* markerVariant is optional; if present, the new event is inserted directly after it. */
        int insertIndex = allDetails.size();
        CallDetails insertDetails = null;
        // The marker is matched by object identity, and when it is not found the event is appended
        // at the end.
        if (markerVariant != null) { 
            int markerIndex;
            for (markerIndex=0; markerIndex<allDetails.size(); markerIndex++) {
                if (allDetails.get(markerIndex).sequenceVariant == markerVariant) {
                    break; 
                }
            }
            if (markerIndex < allDetails.size()) {
                insertIndex = markerIndex + 1;
                if (insertIndex < allDetails.size()) {
                    insertDetails = allDetails.get(insertIndex);
                }
            }
        }
        
        // For example, if the row after the marker is a sequence variant on the same chromosome
        // with callIndex 4, the new event takes 4 and that row moves to 5; otherwise the new event
        // takes 0.
        int callIndex = (insertDetails != null 
                && insertDetails.callType == CallDetails.CallType.SEQVAR
                && insertDetails.region.chromosome() == callRegion.chromosome()) 
                ? insertDetails.callIndex 
                : 0;
        
        // The four numeric fields start at 0.
        CallDetails callDetails = new CallDetails(
                sample, callIndex, callRegion, callValue, CallDetails.CallType.SEQVAR,
        		0, 0, 0, 0, 
        		new Notes(), new Notes(), new Notes(), new ClassificationRef());
        callDetails.sequenceVariant = variant;
        callDetails.setClassification("");
        callDetails.addAudit("Sequence variant added manually");
        
        Set<Integer> changedSiblingVariants = new HashSet<>();
        
        // pos for sibling comparison
        IAEPosition svPosition = variant.getParent();
        // Other rows whose variant shares this parent position object get an audit entry and are
        // reported as modified.
        if (svPosition != null) { 
            int detailIndex = 0;
            for (CallDetails cd : allDetails) { 
                if (cd.sequenceVariant != null && cd.sequenceVariant.getParent() == svPosition) { 
                    cd.addAudit("Genotype position information modified manually");
                    changedSiblingVariants.add(detailIndex);
                }
                detailIndex++;
            }
        }

        // Existing sequence-variant rows on the chromosome at callIndex or above move up one
        // before the new row is inserted.
        patchEventIndicesOnInsert(callRegion.chromosome(), callIndex, CallDetails.CallType.SEQVAR);
        
        allDetails.add(insertIndex, callDetails);
        
        return new Change(Collections.emptyMap(), changedSiblingVariants, Collections.singleton(insertIndex));
    }
    
    /**
     * The caller's array is sorted in place. Rows are removed from the highest index down, so the
     * indexes still to be removed stay valid, and the callIndex of each remaining row is patched
     * after every removal.
     */
    Change removeDetails(int[] detailIndexes) {
        Map<Integer, CallDetails> deletedCalls = new HashMap<>(detailIndexes.length);
        Arrays.sort(detailIndexes);
        for (int i = detailIndexes.length - 1; i >= 0; i--) {
            final int detailIndex = detailIndexes[i];
            CallDetails det = allDetails.get(detailIndex);
            deletedCalls.put(detailIndex, det);
            allDetails.remove(detailIndex);
            
            patchEventIndicesOnDelete(det.region.chromosome(), 
                    det.callIndex, det.callType);
        }

        List<CallDetails> deletePlan = new ArrayList<>(deletedCalls.values());
        deletePlan.sort(new Comparator<CallDetails>() {
            @Override
            public int compare(CallDetails c1, CallDetails c2) {
                // Sorting by descending type ordinal and ascending callIndex means that, read from
                // the end, the plan gives the lowest ordinal first and each type's calls from the
                // highest callIndex down.
                int cmp = c2.callType.ordinal() - c1.callType.ordinal();
                if (cmp != 0) {
                    return cmp;
                }

                return c1.callIndex - c2.callIndex;
            }
        });

        // Calls are deleted from the VGs in descending index order to avoid shifting index issues.

        Set<Integer> totalModified = new HashSet<>();
        List<ChromosomeRegion> deletedCnRegionList = new ArrayList<>();

        int i = deletePlan.size() - 1;
        // This loop and the next read CN entries and then SNP entries from the end of the plan,
        // which matches the sort only when CN is declared before SNP in CallType and SNP before
        // SEQVAR.
        for (; i >= 0 && deletePlan.get(i).callType == CallDetails.CallType.CN; i--) {
            CallDetails det = deletePlan.get(i);
            deletedCnRegionList.add(det.region);
            deleteVG(det.callType, det.region.chromosome(), det.callIndex);
        }

        for (; i >= 0 && deletePlan.get(i).callType == CallDetails.CallType.SNP; i--) {
            CallDetails det = deletePlan.get(i);
            deleteVG(det.callType, det.region.chromosome(), det.callIndex);
        }
        
        // Sequence-variant calls have no bundle entries to delete, so a plan that reaches one is
        // refused.
        if (i >= 0 && deletePlan.get(i).callType == CallDetails.CallType.SEQVAR) {
        	throw new UnsupportedOperationException("SEQ-VAR-TBC: removeRows() not yet implemented for SeqVar");
        }

        // Each deleted CN region has its overlapping SNP calls recomputed only after all bundle
        // deletions, so the SNP rows are found at their final indexes.
        for (ChromosomeRegion region : deletedCnRegionList) {
            Change overlappingAOHChange = updateOverlappingAOH(region);
            computeSummary(overlappingAOHChange);
            totalModified.addAll(overlappingAOHChange.modified);
        }

        return new Change(deletedCalls, totalModified, Collections.emptySet());
    }

    /**
     * Null when no aberrant cell fraction calculator was installed by setProbes.
     */
    public Double getCopyNumber(CallDetails details) {
        return probeBasedOperations.getAberrantCellFractionCalculator()
            .map(aberrantCalculator -> aberrantCalculator.getCopyNumber(details)).orElse(null);
    }
    
    public int getDetailCount() {
        return allDetails.size();
    }

    
    /**
     * Any index at or past the detail count is treated as an SV row; negative indexes count as
     * detail rows.
     */
    public boolean isSvEvent(int index) {
        return index >= getDetailCount();
    }
    
    public int getCount() { 
        return getDetailCount() + getSvCount();
    }

    /**
     * Returns null instead of throwing for an index outside allDetails, which the modify methods
     * check before use.
     */
    public CallDetails getDetail(int row) {
        if (row < 0 || row >= allDetails.size()) {
            return null;
        }
        return allDetails.get(row);
    }


    /**
     * For example, with 10 detail rows, index 12 returns the SV event at position 2.
     */
    public SvEventDetails getSvEvent(int index) {
        return svEventDetails.get(index - getDetailCount());
    }

    public EventDetails getEventDetail(int index) {
        if (isSvEvent(index)) {
            return getSvEvent(index);
        }
        return getDetail(index);
    }
    
    public int getSvCount() {
        return svEventDetails.size();
    }

    
    public List<CallDetails> getDetailForType(CallDetails.CallType callType) {
        List<CallDetails> callDetailsList = new ArrayList<>();
        for (CallDetails det : allDetails) {
            if (det.callType == callType) {
                callDetailsList.add(det);
            }
        }
        return callDetailsList;
    }

    /**
     * A CN fraction is calculated from the chromosome's probe midpoints and values when CN
     * segments exist, and a SNP fraction when SNP segments exist. Any other case, including
     * sequence variants or a missing calculator, gives NaN.
     */
    private Double runAberrantCellFraction(CallDetails.CallType callType, ValuedRegion<Integer> call) {
        final Optional<Double> fraction = probeBasedOperations.getAberrantCellFractionCalculator()
            .map(aberrantCalculator -> {
                if (callType == CallDetails.CallType.CN && hasCnSegs()) {
                    int[] mids = aberrantCalculator.extractProbeMidpointsInt(
                            organism.getChromosomeByNumber(call.chromosome()));
                    double[] vals = aberrantCalculator.extractProbeValuesDouble(
                            organism.getChromosomeByNumber(call.chromosome()));

                    return aberrantCalculator.calculateCNEventFraction(
                            call.getRegion(), call.getValue(),
                            mids, vals
                    );
                }
                else if (callType == CallDetails.CallType.SNP && hasSnpSegs()) {
                    return aberrantCalculator.calculateSnpEventFraction(
                            call.getRegion(),
                            call.getValue()
                    );
                }

                return Double.NaN;
            });

        return fraction.orElse(Double.NaN);
    }


    /** Only applies to CN calls, and only when a BAM confidence score calculator is available. */
    private Double calcCnConfidenceIfRelevant(CallDetails.CallType callType, ValuedRegion<Integer> call) {
        // NaN marks the score as not applicable, both for non-CN calls and when no BAM calculator
        // is installed.
        if (callType != CallDetails.CallType.CN) {
            return Double.NaN;
        }

        return probeBasedOperations.getBamConfidenceScoreCalculator()
                .map(calculator -> calcCnConfidence(calculator, call))
                .orElse(Double.NaN);
    }

    /**
     * Uses detBuilder's probe values, so it needs build to have run. It passes the median of the
     * chromosome's probe values between the call's start and end, computed by
     * CnFractionUtil.medianOfValues, together with the call's value and extent to the calculator.
     */
    private double calcCnConfidence(BamConfidenceScoreCalculator calculator, ValuedRegion<Integer> call)
    {
        int[] mids = AberrantCellFractionCalculatorAdapter.extractProbeMidpointsInt(
                detBuilder.probeValues,
                organism, organism.getChromosomeByNumber(call.chromosome()));
        double[] vals = AberrantCellFractionCalculatorAdapter.extractProbeValuesDouble(
                detBuilder.probeValues,
                organism, organism.getChromosomeByNumber(call.chromosome()));
        double median = CnFractionUtil.medianOfValues(mids, vals, call.start(), call.end());
        return calculator.calculateConfidenceScore(call.getValue(), call.chromosome(), call.start(), call.end(),
                median);
    }

    /**
     * Matches type, region and value together and returns the first such row, or -1 when none
     * matches.
     */
    public int getRow(CallDetails.CallType callType, ValuedRegion<Integer> call) {
        for (int row = 0; row < allDetails.size(); row++) {
            CallDetails det = allDetails.get(row);
            if (det.callType == callType && det.region.equals(call.getRegion()) && det.value == call.getValue()) {
                return row;
            }
        }
        return -1;
    }

}
