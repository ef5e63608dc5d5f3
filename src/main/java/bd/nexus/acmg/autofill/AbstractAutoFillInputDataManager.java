package bd.nexus.acmg.autofill;

import bd.nexus.hpo.sap.GeneSapProvider;

import java.util.LinkedHashSet;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * The inputs that fill in ACMG evidence for a copy-number event automatically, each computed from
 * the event's overlaps with the region lists named in RELEVANT_COLUMNS. Subclasses fetch the
 * lists and hand them to the calculators.
 */
public abstract class AbstractAutoFillInputDataManager {

    public static final Set<String> RELEVANT_COLUMNS = Set.of(
            "RefSeq Genes",
            "RefSeq Coding Genes",
            "RefSeq Exons",
            "OMIM Morbid Phenotypes",
            "ClinGen Dosage Sensitive Map Haploinsufficiency Canonical Transcript",
            "ClinGen Dosage Sensitive Map Haploinsufficiency Gene Components",
            "ClinGen Dosage Sensitive Map Haploinsufficiency Pathogenic Regions",
            "ClinGen Dosage Sensitive Map Haploinsufficiency Benign Genes",
            "ClinGen Dosage Sensitive Map Haploinsufficiency Benign Regions",
            "ClinGen Dosage Sensitive Map Triplosensitivity Pathogenic Genes",
            "ClinGen Dosage Sensitive Map Triplosensitivity Pathogenic Regions",
            "ClinGen Dosage Sensitive Map Triplosensitivity Benign Genes",
            "ClinGen Dosage Sensitive Map Triplosensitivity Benign Regions");

    protected final int callValue;
    protected final ChromosomeRegion region;
    protected final OrganismInfo organism;

    protected final BreakpointCalculator breakpointCalculator;
    protected final SimpleOverlapCalculator simpleOverlapCalculator;
    protected final HiBenignOverlapCalculator hiBenignOverlapCalculator;
    protected final HiGeneOverlapCalculator hiGeneOverlapCalculator;
    protected final TsBenignOverlapCalculator tsBenignOverlapCalculator;
    protected final SapScoreSpecificCalculator sapScoreSpecificCalculator;

    private Set<HiGeneOverlap> hiGeneOverlaps;

    /** callValue is the event's copy-number call value (CallConstants). */
    protected AbstractAutoFillInputDataManager(int callValue, ChromosomeRegion region, OrganismInfo organism,
                                               GeneSapProvider sapProvider) {
        this.callValue = callValue;
        this.region = region;
        this.organism = organism;
        breakpointCalculator = new BreakpointCalculator(region);
        simpleOverlapCalculator = new SimpleOverlapCalculator(region);
        hiBenignOverlapCalculator = new HiBenignOverlapCalculator(region);
        hiGeneOverlapCalculator = new HiGeneOverlapCalculator(region);
        tsBenignOverlapCalculator = new TsBenignOverlapCalculator(region, breakpointCalculator);
        sapScoreSpecificCalculator = new SapScoreSpecificCalculator(sapProvider);
    }

    protected abstract Boolean calculateIsOverlappingRefSeqExon();

    protected abstract TsBenignOverlap calculateTsBenignOverlap();

    protected abstract Set<HiGeneOverlap> calculateHiGeneOverlap();

    protected abstract HiBenignOverlap calculateHiBenignOverlap();

    protected abstract SimpleOverlap calculateHiRegionsOverlap();

    protected abstract SimpleOverlap calculateTsGenesOverlap();

    protected abstract SimpleOverlap calculateTsRegionsOverlap();

    protected abstract int calculateRefSeqCodingGenesOverlapCount();

    protected abstract Boolean calculateRefSeqCodingBreakpoints();

    protected abstract Boolean calculateRefSeqBreakpoints();

    protected abstract Boolean calculateOmimMorbidPhenotypeBreakpoints();

    /** Whether the sample's phenotypes match a partially overlapped haploinsufficient gene specifically. */
    protected abstract Boolean calculateHiGeneSapScoreSpecific();

    /** The largest adjusted overlap with the known copy-number variants (DGV). */
    protected abstract double calculateDgv();

    /** The haploinsufficient genes that the event overlaps without holding them whole. */
    protected Set<HiGeneOverlap> getHiGenePartialOverlaps() {
        if (hiGeneOverlaps == null) {
            hiGeneOverlaps = calculateHiGeneOverlap();
        }
        Set<HiGeneOverlap> partial = new LinkedHashSet<>();
        for (HiGeneOverlap overlap : hiGeneOverlaps) {
            if (overlap.getType() != HiGeneOverlap.Type.COMPLETE) {
                partial.add(overlap);
            }
        }
        return partial;
    }
}
