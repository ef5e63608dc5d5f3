/*
 * Supplies the region-overlap inputs for ACMG auto-fill. It loads named region files and hands the
 * regions on the event's chromosome to the calculators inherited from the superclass. At
 * construction the supplied files are indexed by name, and only names in RELEVANT_COLUMNS are
 * kept. Each calculate method then resolves a fixed name through that map and loads the file
 * through the RegionManager singleton. It either narrows the result to regions overlapping the
 * event's start–end span or passes the whole chromosome list to a calculator. The SAP-score and
 * DGV steps run their lookups on the Swing event thread through JavaFxThreadUtil.
 */
package bd.nexus.view.cn.drilldown.variantdetails.acmg;

import bd.dnacomputation.score.DGVSimilarity;
import bd.domainentities.newregions.RegionFile;
import bd.nexus.RegionManager;
import bd.nexus.RegionManager.RegionValue;
import bd.nexus.acmg.autofill.AbstractAutoFillInputDataManager;
import bd.nexus.acmg.autofill.HiBenignOverlap;
import bd.nexus.acmg.autofill.HiGeneOverlap;
import bd.nexus.acmg.autofill.SimpleOverlap;
import bd.nexus.acmg.autofill.TsBenignOverlap;
import bd.nexus.hpo.sap.GeneSapProvider;
import bd.uiutil.JavaFxThreadUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.data.AnnotatedRegions;
import legacy.bd.util.CompletionException;

public class UiInputDataManager extends AbstractAutoFillInputDataManager {

    /**
     * Holds only files whose name is in RELEVANT_COLUMNS, so a name absent here is reported by
     * getRegionFileOrThrow rather than looked up elsewhere.
     */
    private final Map<String, RegionFile> regionFilesByName;
    /**
     * Singleton taken once at construction and used for every region-file load; calculateDgv
     * fetches the instance again itself.
     */
    private final RegionManager regionManager;

    public UiInputDataManager(
            final int cn,
            final ChromosomeRegion region,
            final OrganismInfo organism,
            final List<RegionFile> regionFiles,
            final GeneSapProvider sapProvider) {

        super(cn, region, organism, sapProvider);
        this.regionFilesByName = createRegionFilesByName(regionFiles);
        this.regionManager = RegionManager.getInstance();
    }

    private Map<String, RegionFile> createRegionFilesByName(
            final List<RegionFile> regionFiles) {

        // Sized from RELEVANT_COLUMNS because no more names than that can pass the filter; if two
        // supplied files share a name, the later one in the list replaces the earlier.
        final Map<String, RegionFile> regionFilesByName = new HashMap<>(RELEVANT_COLUMNS.size());
        for (RegionFile regionFile : regionFiles) {
            String regionFileName = regionFile.name();

            if (RELEVANT_COLUMNS.contains(regionFileName))
                regionFilesByName.put(regionFileName, regionFile);
        }
        return regionFilesByName;
    }

    /**
     * Separates two failures. A relevant name with no supplied file throws CompletionException,
     * because the data is missing for this run. A name outside RELEVANT_COLUMNS throws
     * IllegalArgumentException, which points at the hard-coded name in the calling method instead.
     */
    private RegionFile getRegionFileOrThrow(final String regionFileName)
            throws CompletionException, IllegalArgumentException {

        final RegionFile regionFile = regionFilesByName.get(regionFileName);
        if (regionFile == null) {
            if (RELEVANT_COLUMNS.contains(regionFileName)) {
                final String msg = "Region data (" + regionFileName + ") is not available for ACMG auto-fill calculations";
                throw new CompletionException(msg);
            }
            else {
                final String msg = "Column name (" + regionFileName + ") is not in RELEVANT_COLUMNS";
                throw new IllegalArgumentException(msg);
            }
        }
        return regionFile;
    }

    private ValuedGenome<RegionValue> loadRegionFile(final String regionsName)
            throws CompletionException, IllegalArgumentException {

        final RegionFile regFile = getRegionFileOrThrow(regionsName);
        // Loads the file's genome-wide regions for this organism; both fetch helpers below go
        // through this single step.
        return regionManager.getRegionSynchronous(organism, regFile);
    }

    private ValuedRegionList<RegionValue> fetchRegionsOverlappingEvent(
            final String regionsName)
            throws CompletionException, IllegalArgumentException {

        final ValuedGenome<RegionValue> loadedRegions = loadRegionFile(regionsName);
        // Narrows to the event's chromosome first, then keeps only regions overlapping
        // region.start() to region.end(); for an event on chromosome 7, only chromosome 7's list
        // is searched.
        return loadedRegions.get(region.chromosome()).getOverlapping(region.start(), region.end());
    }

    /**
     * Unlike fetchRegionsOverlappingEvent, returns every region on the chromosome unfiltered,
     * leaving any overlap test to the calculator that receives it.
     */
    private ValuedRegionList<RegionValue> fetchRegionsOnEventChromosome(final String regionsName)
            throws CompletionException, IllegalArgumentException {

        final ValuedGenome<RegionValue> loadedRegions = loadRegionFile(regionsName);
        return loadedRegions.get(region.chromosome());
    }

    @Override
    protected Boolean calculateIsOverlappingRefSeqExon() {
        final ValuedRegionList<RegionValue> exons = fetchRegionsOverlappingEvent("RefSeq Exons");
        // True as soon as at least one RefSeq exon region overlaps the event span; an empty result
        // means false.
        return !exons.isEmpty();
    }

    @Override
    protected TsBenignOverlap calculateTsBenignOverlap() {

        final ValuedRegionList<RegionValue> benignGenesChrVrl = fetchRegionsOnEventChromosome("ClinGen Dosage Sensitive Map Triplosensitivity Benign Genes");
        final ValuedRegionList<RegionValue> benignRegionsChrVrl = fetchRegionsOnEventChromosome("ClinGen Dosage Sensitive Map Triplosensitivity Benign Regions");
        final ValuedRegionList<RegionValue> refSeqGenesChrVrl = fetchRegionsOnEventChromosome("RefSeq Genes");
        final ValuedRegionList<RegionValue> refSeqCodingChrVrl = fetchRegionsOnEventChromosome("RefSeq Coding Genes");

        // The calculator receives four whole-chromosome lists, so the argument order here must
        // match its parameter order.
        return tsBenignOverlapCalculator.calculate(benignGenesChrVrl, benignRegionsChrVrl, refSeqGenesChrVrl, refSeqCodingChrVrl);
    }

    @Override
    protected Set<HiGeneOverlap> calculateHiGeneOverlap() {

        final ValuedRegionList<RegionValue> hiGenesChrVrl = fetchRegionsOnEventChromosome("ClinGen Dosage Sensitive Map Haploinsufficiency Canonical Transcript");
        final ValuedRegionList<RegionValue> hiGeneComponentsChrVrl = fetchRegionsOnEventChromosome("ClinGen Dosage Sensitive Map Haploinsufficiency Gene Components");

        return hiGeneOverlapCalculator.calculate(hiGenesChrVrl, hiGeneComponentsChrVrl);
    }

    @Override
    protected HiBenignOverlap calculateHiBenignOverlap() {
        final ValuedRegionList<RegionValue> hiBenignGenesChrVrl = fetchRegionsOnEventChromosome("ClinGen Dosage Sensitive Map Haploinsufficiency Benign Genes");
        final ValuedRegionList<RegionValue> hiBenignRegionsChrVrl = fetchRegionsOnEventChromosome("ClinGen Dosage Sensitive Map Haploinsufficiency Benign Regions");

        return hiBenignOverlapCalculator.calculate(hiBenignGenesChrVrl, hiBenignRegionsChrVrl);
    }

    @Override
    protected SimpleOverlap calculateHiRegionsOverlap() {
        return calculateOverlap("ClinGen Dosage Sensitive Map Haploinsufficiency Pathogenic Regions");
    }

    @Override
    protected SimpleOverlap calculateTsGenesOverlap() {
        return calculateOverlap("ClinGen Dosage Sensitive Map Triplosensitivity Pathogenic Genes");
    }

    @Override
    protected SimpleOverlap calculateTsRegionsOverlap() {
        return calculateOverlap("ClinGen Dosage Sensitive Map Triplosensitivity Pathogenic Regions");
    }

    /**
     * Shared by the three SimpleOverlap methods, which differ only in the region file name they
     * pass.
     */
    private SimpleOverlap calculateOverlap(final String regionsName) {
        final ValuedRegionList<RegionValue> columnSectionsChrVrl = fetchRegionsOnEventChromosome(regionsName);
        return simpleOverlapCalculator.calculate(columnSectionsChrVrl);
    }

    @Override
    protected int calculateRefSeqCodingGenesOverlapCount() {
        // The count is the number of coding-gene regions that getOverlapping returns for the event
        // span, and 0 when none overlap.
        return fetchRegionsOverlappingEvent("RefSeq Coding Genes").size();
    }

    @Override
    protected Boolean calculateRefSeqCodingBreakpoints() {
        return isBreakpointInColumn("RefSeq Coding Genes");
    }

    @Override
    protected Boolean calculateRefSeqBreakpoints() {
        return isBreakpointInColumn("RefSeq Genes");
    }

    @Override
    protected Boolean calculateOmimMorbidPhenotypeBreakpoints() {
        return isBreakpointInColumn("OMIM Morbid Phenotypes");
    }

    /**
     * Shared by the three breakpoint methods; the whole chromosome list goes to
     * breakpointCalculator, which performs the breakpoint test.
     */
    private boolean isBreakpointInColumn(final String regionsName) {
        final ValuedRegionList<?> sectionsChrVrl = fetchRegionsOnEventChromosome(regionsName);
        return breakpointCalculator.isBreakpointInColumn(sectionsChrVrl);
    }

    @Override
    protected Boolean calculateHiGeneSapScoreSpecific() {

        final Set<HiGeneOverlap> hiGeneOverlaps = getHiGenePartialOverlaps();
        // Short-circuits: with no partial HI gene overlaps the result is false and nothing is
        // dispatched to the Swing event thread. Otherwise the SAP calculation runs on that thread
        // and its result is returned.
        return !hiGeneOverlaps.isEmpty()
               && JavaFxThreadUtil.getOnSwingEdt(() -> sapScoreSpecificCalculator.calculate(hiGeneOverlaps));
    }

    @Override
    protected double calculateDgv() {

        // Only the CNV lookup runs on the Swing event thread; the scoring below runs on the
        // calling thread.
        final ValuedGenome<AnnotatedRegions.RegionData> dgvCnvs = JavaFxThreadUtil.getOnSwingEdt(() ->
                RegionManager.getInstance()
                             .getCNVs(this.organism)
                             .valuedGenome());

        // Scores the event's region and call value against the DGV CNVs and returns the largest
        // adjusted overlap from that score.
        return new DGVSimilarity()
                .score(dgvCnvs, this.region, this.callValue)
                .maxAdjustedOverlap();
    }
}
