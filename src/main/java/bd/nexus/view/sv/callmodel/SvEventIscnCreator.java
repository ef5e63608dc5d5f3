/*
 * Builds a cytogenomic (ISCN-style) description string for one structural-variant event.
 * createIscn passes the event's vendor info a visitor; for Bionano info the visitor looks up the
 * event's BngType in an EnumMap of per-type builders filled when the singleton is constructed.
 * Each builder checks the fusion and break-end counts it needs, picks the outermost break-ends,
 * shifts their confidence regions or positions by small offsets, looks up chromosome bands and
 * joins the pieces into text. Any failed check throws IscnUnavailableException, which createIscn
 * turns into a fixed placeholder string and a logged warning, so callers always get a string back.
 */
package bd.nexus.view.sv.callmodel;

import bd.nexus.io.bionano.BngType;
import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.io.sv.SvBreakEnd;
import bd.nexus.io.sv.SvBreakEnd.Direction;
import bd.nexus.io.sv.SvFusion;
import bd.nexus.io.sv.SvInfoVisitor;
import bd.nexus.view.cn.drilldown.CallDetailsNomenclature;

import htsjdk.variant.variantcontext.GenotypeType;

import java.util.EnumMap;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class SvEventIscnCreator
{
    /**
     * Returned both when the builder throws and for UNDEFINED events, so callers cannot tell those
     * two cases apart by the result.
     */
    private static final String ISCN_UNAVAILABLE_PLACEHOLDER = "ISCN_UNAVAILABLE";

    /**
     * Created lazily by getInstance on first use and kept for the rest of the run.
     */
    private static SvEventIscnCreator instance = null;

    private final Logger logger = Logger.getLogger(getClass().getPackage().getName());

    /**
     * Filled by an instance method during field initialization; the method references it stores
     * are bound to this instance.
     */
    private final EnumMap<BngType, IscnCreator> iscnCreatorsByBngType = createIscnCreatorsByBngType();

    /**
     * One builder per supported BngType; each may throw IscnUnavailableException instead of
     * returning a string.
     */
    private interface IscnCreator {
        String createIscn(SvEventDetails svEventDetails);
    }

    static SvEventIscnCreator getInstance() {
        if (instance == null) {
            instance = new SvEventIscnCreator();
        }
        return instance;
    }

    /**
     * Every IscnUnavailableException thrown anywhere below ends here, so one bad event yields the
     * placeholder rather than an exception; other runtime exceptions are not caught and still
     * propagate.
     */
    String createIscn(SvEventDetails svEventDetails) {
        VendorInfoIscnCreator iscnCreator = new VendorInfoIscnCreator(svEventDetails);
        String iscn;
        try {
            iscn = svEventDetails.acceptVendorInfoVisitor(iscnCreator);
        } catch (IscnUnavailableException e) {
            iscn = ISCN_UNAVAILABLE_PLACEHOLDER;
            logger.warning("ISCN unavailable: " + e.getMessage());
        }
        return iscn;
    }

    private static class IscnUnavailableException extends RuntimeException {
        IscnUnavailableException(String message) {
            super(message);
        }
    }

    /**
     * Carries the event into the visit so the chosen builder receives the whole SvEventDetails,
     * not just the vendor record.
     */
    private class VendorInfoIscnCreator implements SvInfoVisitor<String> {

        private final SvEventDetails svEventDetails;

        @Override
        public String visit(BnSvInfo bnSvInfo) {
            BngType bngType = bnSvInfo.getBngType();
            // BngType values that are not keys of the map are reported as unsupported instead of
            // producing a null builder.
            if (iscnCreatorsByBngType.containsKey(bngType)) {
                return iscnCreatorsByBngType.get(bngType).createIscn(svEventDetails);
            } else {
                throw new IscnUnavailableException("unsupported BngType (" + bngType.name() + ")");
            }
        }

        public VendorInfoIscnCreator(SvEventDetails svEventDetails) {
            this.svEventDetails = svEventDetails;
        }
    }

    /**
     * Nine types are mapped; UNDEFINED is present but maps to a builder that returns only the
     * placeholder.
     */
    private EnumMap<BngType, IscnCreator> createIscnCreatorsByBngType() {
        EnumMap<BngType, IscnCreator> creators = new EnumMap<>(BngType.class);
        creators.put(BngType.UNDEFINED, this::createUndefinedEventIscn);
        creators.put(BngType.INSERTION, this::createInsertionIscn);
        creators.put(BngType.DELETION, this::createDeletionIscn);
        creators.put(BngType.TANDEM_DUPLICATION, this::createTandemDuplicationIscn);
        creators.put(BngType.INVERTED_DUPLICATION, this::createInvertedDuplicationIscn);
        creators.put(BngType.PAIRED_INVERSION, this::createPairedInversionIscn);
        creators.put(BngType.UNPAIRED_INVERSION, this::createUnpairedInversionIscn);
        creators.put(BngType.INTRACHR_FUSION, this::createIntrachrFusionIscn);
        creators.put(BngType.INTERCHR_TRANSLOCATION, this::createInterchrTranslocationIscn);
        return creators;
    }

    private String createUndefinedEventIscn(SvEventDetails svEventDetails) {
        return ISCN_UNAVAILABLE_PLACEHOLDER;
    }

    /**
     * Requires exactly one fusion holding one break-end, so the min and max outer break-ends are
     * the same object. The band comes from that break-end's position; the text spans its
     * confidence region with the end pulled in by one, e.g. region 3000.2..3100.7 rounds to
     * 3000..3101 and becomes 3000~3100 after formatting.
     */
    private String createInsertionIscn(SvEventDetails svEventDetails) {
        String svDesc = "insertion " + svEventDetails.getId();
        requireBreakEnds(svDesc, svEventDetails, 1);
        OuterBreakends outerBreakends = extractOuterBreakends(svDesc, svEventDetails);
        ChromosomeInfo chromosome = outerBreakends.getChromosome(svDesc);
        int insPos = outerBreakends.getBreakendPosExtents().getPosMin();
        String insBand = chromosome.getBandName(insPos);
        PosExtent insPosExtents = outerBreakends.getOuterConfExtents(0, -1);
        String insPosText = insPosExtents.toIscnForward("~");
        return "ins(" + chromosome.shortName() + ";?)(" + insBand + ";?)(" + insPosText + ";?)";
    }

    /**
     * Requires one fusion with two break-ends; the deleted span runs from the start of the lower
     * confidence region plus one to the end of the upper region minus one, e.g. 1000.4 and 5000.6
     * give 1001 and 5000.
     */
    private String createDeletionIscn(SvEventDetails svEventDetails) {
        String svDesc = "deletion " + svEventDetails.getId();
        requireBreakEnds(svDesc, svEventDetails, 2);
        OuterBreakends outerBreakends = extractOuterBreakends(svDesc, svEventDetails);
        ChromosomeInfo chromosome = outerBreakends.getChromosome(svDesc);
        PosExtent delRegion = outerBreakends.getOuterConfExtents(1, -1);
        // coalesced prints the band once when both ends fall in the same band.
        String delBands = lookupRegionBands(chromosome, delRegion).coalesced();
        String delRegionText = delRegion.toIscnForward("_");
        int copyNumber = decideDeletionCopyNumber(svEventDetails);
        return chromosome.shortName() + delBands + "(" + delRegionText + ")x" + copyNumber;
    }

    /**
     * A genotype other than NO_CALL takes precedence over zygosity; when neither is usable the
     * event counts as heterozygous. Homozygous gives copy number 0 (x0), heterozygous gives 1
     * (x1).
     */
    private int decideDeletionCopyNumber(SvEventDetails svEventDetails) {
        String svEventId = svEventDetails.getId();
        GenotypeType genotypeType = svEventDetails.getGenotypeType();
        SvZygosity zygosity = svEventDetails.getZygosity();
        boolean isHom;
        if (genotypeType != null && genotypeType != GenotypeType.NO_CALL) {
            isHom = isHomGenotype(svEventId, genotypeType);
        } else if (zygosity != null && zygosity != SvZygosity.UNAVAILABLE) {
            isHom = isHomZygosity(svEventId, zygosity);
        } else {
            isHom = false;
        }
        return isHom ? 0 : 1;
    }

    /**
     * Only HOM_VAR and HET are accepted; any other called genotype, such as HOM_REF, aborts the
     * ISCN.
     */
    private boolean isHomGenotype(String svEventId, @NotNull GenotypeType genotypeType) {
        boolean isHom;
        if (genotypeType == GenotypeType.HOM_VAR) {
            isHom = true;
        } else if (genotypeType == GenotypeType.HET) {
            isHom = false;
        } else {
            String msg = "Unexpected genotype for deletion "
                    + svEventId
                    + " (" + genotypeType + ")";
            throw new IscnUnavailableException(msg);
        }
        return isHom;
    }

    /**
     * Hemizygous is treated like homozygous, so both give copy number 0; any value other than the
     * three named aborts.
     */
    private boolean isHomZygosity(String svEventId, SvZygosity zygosity) {
        boolean isHom;
        if (zygosity == SvZygosity.HOMOZYGOUS || zygosity == SvZygosity.HEMIZYGOUS) {
            isHom = true;
        } else if (zygosity == SvZygosity.HETEROZYGOUS) {
            isHom = false;
        } else {
            String msg = "Unexpected zygosity for deletion "
                    + svEventId
                    + " (" + zygosity + ")";
            throw new IscnUnavailableException(msg);
        }
        return isHom;
    }

    /**
     * The duplicated region is the gap between the confidence regions: end of the lower one to
     * start of the upper one, with no offset, written in forward order with "_".
     */
    private String createTandemDuplicationIscn(SvEventDetails svEventDetails) {
        String svDesc = "duplication " + svEventDetails.getId();
        requireBreakEnds(svDesc, svEventDetails, 2);
        OuterBreakends outerBreakends = extractOuterBreakends(svDesc, svEventDetails);
        ChromosomeInfo chromosome = outerBreakends.getChromosome(svDesc);
        PosExtent dupRegion = outerBreakends.getInnerConfExtents();
        String dupBands = lookupRegionBands(chromosome, dupRegion).coalesced();
        String dupRegionText = dupRegion.toIscnForward("_");
        return "dup(" + chromosome.shortName() + ")(" + dupBands + ")(" + dupRegionText + ")";
    }

    /**
     * Needs two fusions of two break-ends each; the outer break-ends are chosen over all four. The
     * span is the inner gap with the upper end pulled in by one, printed high-to-low by
     * toIscnReverse.
     */
    private String createInvertedDuplicationIscn(SvEventDetails svEventDetails) {
        String svDesc = "duplication_inverted " + svEventDetails.getId();
        requireBreakEnds(svDesc, svEventDetails, 2, 2);
        OuterBreakends outerBreakends = extractOuterBreakends(svDesc, svEventDetails);
        ChromosomeInfo chromosome = outerBreakends.getChromosome(svDesc);
        PosExtent dupRegion = outerBreakends.getInnerConfExtents(0, -1);
        String dupBands = lookupRegionBands(chromosome, dupRegion).coalesced();
        String dupRegionText = dupRegion.toIscnReverse();
        return "dup(" + chromosome.shortName() + ")(" + dupBands + ")(" + dupRegionText + ")";
    }

    /**
     * Both fusions must have break-ends pointing the same way; then both inversion ends are moved
     * inward by one position.
     */
    private String createPairedInversionIscn(SvEventDetails svEventDetails) {
        String svDesc = "inversion_paired " + svEventDetails.getId();
        requireBreakEnds(svDesc, svEventDetails, 2, 2);
        List<FusionDetails> fusions = svEventDetails.getFusions();
        requireBreakEndsSameDir(svDesc, fusions.get(0));
        requireBreakEndsSameDir(svDesc, fusions.get(1));
        OuterBreakends outerBreakends = extractOuterBreakends(svDesc, svEventDetails);
        int invStartAdjustment = 1;
        int invEndAdjustment = -1;
        return createInversionIscn(svDesc, outerBreakends, invStartAdjustment, invEndAdjustment);
    }

    /**
     * Offsets depend on the directions of the two outer break-ends: both absent gives no shift,
     * both RIGHT moves the start up by one, both LEFT moves the end down by one. Mixed directions,
     * or only one present, abort. E.g. positions 2000 and 8000 with both RIGHT give a band span of
     * 2001..8000.
     */
    private String createUnpairedInversionIscn(SvEventDetails svEventDetails) {
        String svDesc = "inversion_partial " + svEventDetails.getId();
        requireBreakEnds(svDesc, svEventDetails, 2);
        OuterBreakends adjacentBreakends = extractOuterBreakends(svDesc, svEventDetails);
        PairedBreakendDirs adjacentBreakendDirs = adjacentBreakends.getBreakendDirs();
        int invStartAdjustment;
        int invEndAdjustment;
        if (adjacentBreakendDirs.areBothUndefined()) {
            invStartAdjustment = 0;
            invEndAdjustment = 0;
        } else if (adjacentBreakendDirs.areBoth(Direction.RIGHT)) {
            invStartAdjustment = 1;
            invEndAdjustment = 0;
        } else if (adjacentBreakendDirs.areBoth(Direction.LEFT)) {
            invStartAdjustment = 0;
            invEndAdjustment = -1;
        } else {
            String msg = "Unexpected breakend directions for " + svDesc;
            throw new IscnUnavailableException(msg);
        }
        return createInversionIscn(svDesc, adjacentBreakends, invStartAdjustment, invEndAdjustment);

    }

    /**
     * The same offsets are applied to the break-end positions for the band lookup and to both
     * bounds of each confidence region for the printed coordinates, so bands and coordinates stay
     * aligned.
     */
    private String createInversionIscn(String svDesc, OuterBreakends outerBreakends,
                                       int invStartAdjustment, int invEndAdjustment)
    {
        ChromosomeInfo chromosome = outerBreakends.getChromosome(svDesc);
        PosExtent invBandRegion = outerBreakends.getBreakendPosExtents(invStartAdjustment, invEndAdjustment);
        // separate always concatenates both bands, even when they are equal, unlike coalesced.
        String invBands = lookupRegionBands(chromosome, invBandRegion).separate();
        PosExtent invStartExtents = outerBreakends.getConfExtentsOfMinBreakend(invStartAdjustment);
        PosExtent invEndExtents = outerBreakends.getConfExtentsOfMaxBreakend(invEndAdjustment);
        String invStartText = invStartExtents.toIscnForward("~");
        String invEndText = invEndExtents.toIscnForward("~");
        return "inv(" + chromosome.shortName() + ")(" + invBands
                + ")(" + invStartText + "_" + invEndText + ")";
    }

    /**
     * Same break-end layout as a deletion, but written as a fusion of two points on one
     * chromosome, each with its own band and confidence span joined by "::".
     */
    private String createIntrachrFusionIscn(SvEventDetails svEventDetails) {
        String svDesc = "intrachr_fusion " + svEventDetails.getId();
        requireBreakEnds(svDesc, svEventDetails, 2);
        OuterBreakends adjacentBreakends = extractOuterBreakends(svDesc, svEventDetails);
        ChromosomeInfo chromosome = adjacentBreakends.getChromosome(svDesc);
        String chromShortName = chromosome.shortName();
        PosExtent bandPosExtents = adjacentBreakends.getBreakendPosExtents();
        String band1 = chromosome.getBandName(bandPosExtents.getPosMin());
        String band2 = chromosome.getBandName(bandPosExtents.getPosMax());
        PosExtent posExtents1 = adjacentBreakends.getConfExtentsOfMinBreakend();
        PosExtent posExtents2 = adjacentBreakends.getConfExtentsOfMaxBreakend();
        String posText1 = posExtents1.toIscnForward("~");
        String posText2 = posExtents2.toIscnForward("~");
        return chromShortName + "::" + chromShortName
                + "(" + band1 + "::" + band2 + ")"
                + "(" + posText1 + "::" + posText2 + ")";
    }

    /**
     * Expects one fusion of two break-ends lying on different chromosomes. The raw fusion is
     * checked first for null break-ends and equal chromosome names before the detail break-ends
     * are used.
     */
    private String createInterchrTranslocationIscn(SvEventDetails svEventDetails) {
        String svDesc = "translocation_interchr " + svEventDetails.getId();
        requireBreakEnds(svDesc, svEventDetails, 2);
        List<FusionDetails> fusionDetailsList = svEventDetails.getFusions();
        FusionDetails fusionDetails0;
        {
            SvFusion svFusion1 = fusionDetailsList.get(0).getFusion();
            SvBreakEnd svBreakEnd1 = svFusion1.getBreakEnd1();
            SvBreakEnd svBreakEnd2 = svFusion1.getBreakEnd2();
            requireAllBreakEnds(svDesc, svBreakEnd1, svBreakEnd2);
            requireDifferentChromosomes(svDesc, svBreakEnd1, svBreakEnd2);
        }
        fusionDetails0 = svEventDetails.getFusions().get(0);
        // Built from the list order, not by position, so min and max here mean the first and
        // second break-end of the fusion on their own chromosomes.
        OuterBreakends outerBreakends = new OuterBreakends(fusionDetails0.getBreakEnds());
        ChromosomeInfo chromosome1 = outerBreakends.getChromOfMinBreakend();
        ChromosomeInfo chromosome2 = outerBreakends.getChromOfMaxBreakend();
        PosExtent bandPosExtents = outerBreakends.getBreakendPosExtents();
        // Each band is looked up on that break-end's own chromosome, using its own position.
        String band1 = chromosome1.getBandName(bandPosExtents.getPosMin());
        String band2 = chromosome2.getBandName(bandPosExtents.getPosMax());
        PosExtent posExtents1 = outerBreakends.getConfExtentsOfMinBreakend();
        PosExtent posExtents2 = outerBreakends.getConfExtentsOfMaxBreakend();
        String posText1 = posExtents1.toIscnForward("~");
        String posText2 = posExtents2.toIscnForward("~");
        return xyBeforeAutosomesForTransloc(
                chromosome1, chromosome2, band1, band2, posText1, posText2);
    }

    /**
     * Puts a sex chromosome first when only the second break-end lies on X or Y; otherwise the
     * first break-end comes first. When both or neither are X/Y the order is unchanged.
     */
    private String xyBeforeAutosomesForTransloc(
            ChromosomeInfo chromosome1, ChromosomeInfo chromosome2,
            String band1, String band2, String posText1, String posText2)
    {
        String iscn;
        if (chromosome2.isXorY() && !chromosome1.isXorY()) {
            iscn = "t(" + chromosome2.shortName() + ";" + chromosome1.shortName() + ")"
                    + "(" + band2 + ";" + band1 + ")"
                    + "(" + posText2 + ";" + posText1 + ")";
        } else {
            iscn = "t(" + chromosome1.shortName() + ";" + chromosome2.shortName() + ")"
                    + "(" + band1 + ";" + band2 + ")"
                    + "(" + posText1 + ";" + posText2 + ")";
        }
        return iscn;
    }

    /**
     * The number of varargs sets the required number of fusions and each value the break-end count
     * of the fusion at that index, e.g. (2, 2) means two fusions with two break-ends each.
     */
    private void requireBreakEnds(String svDesc, SvEventDetails svEventDetails, int... breakEndCounts) {
        List<FusionDetails> fusions = svEventDetails.getFusions();
        if (fusions.size() != breakEndCounts.length) {
            String msg = "Expected " + breakEndCounts.length + " fusions"
                    + " for " + svDesc
                    + " (" + fusions.size() + ")";
            throw new IscnUnavailableException(msg);
        }

        // Runs only after the fusion count matches, so breakEndCounts[fusionIndex] is always in
        // range.
        for (int fusionIndex = 0; fusionIndex < fusions.size(); ++fusionIndex) {
            int nBreakEnds = fusions.get(fusionIndex).getBreakEnds().size();
            if (nBreakEnds != breakEndCounts[fusionIndex]) {
                String msg = "Expected " + breakEndCounts[fusionIndex] + " break-ends"
                        + " for " + svDesc + "[" + fusionIndex + "]"
                        + " (" + nBreakEnds + ")";
                throw new IscnUnavailableException(msg);
            }
        }
    }

    private void requireBreakEndsSameDir(String svDesc, FusionDetails fusion) {
        Optional<Direction> optDir1 = fusion.getFusion().getBreakEnd1().getDirection();
        Optional<Direction> optDir2 = fusion.getFusion().getBreakEnd2().getDirection();
        // A missing direction on either break-end fails the check as well as a mismatch.
        if (!optDir1.isPresent() || !optDir2.isPresent() || optDir1.get() != optDir2.get()) {
            String msg = "Expected fusions with same-direction break-ends for " + svDesc;
            throw new IscnUnavailableException(msg);
        }
    }

    private void requireAllBreakEnds(String svDesc, SvBreakEnd... svBreakEnds) {
        for (SvBreakEnd svBreakEnd : svBreakEnds) {
            if (svBreakEnd == null) {
                String msg = "Expected all break-ends to be defined for " + svDesc;
                throw new IscnUnavailableException(msg);
            }
        }
    }

    private void requireDifferentChromosomes(String svDesc, SvBreakEnd breakEnd1, SvBreakEnd breakEnd2) {
        // Compares the chromosome names from the raw break-ends; the message includes both
        // positions for the log.
        if (breakEnd1.getChr().equals(breakEnd2.getChr())) {
            String msg = "Expected different chromosomes for " + svDesc
                    + " (" + breakEnd1.getChr() + ":" + breakEnd1.getPos()
                    + " != " + breakEnd2.getChr() + ":" + breakEnd2.getPos() + ")";
            throw new IscnUnavailableException(msg);
        }
    }

    /**
     * Scans every break-end of every fusion. Strict comparisons keep the first one seen on ties,
     * and a single break-end becomes both min and max. No break-ends at all aborts.
     */
    private OuterBreakends extractOuterBreakends(String svDesc, SvEventDetails svEventDetails) {
        SvBreakEndDetails minBreakend = null;
        SvBreakEndDetails maxBreakend = null;
        for (FusionDetails fusion : svEventDetails.getFusions()) {
            for (SvBreakEndDetails breakEnd : fusion.getBreakEnds()) {
                if (minBreakend == null || breakEnd.getPos() < minBreakend.getPos()) {
                    minBreakend = breakEnd;
                }
                if (maxBreakend == null || breakEnd.getPos() > maxBreakend.getPos()) {
                    maxBreakend = breakEnd;
                }
            }
        }

        if (minBreakend == null) {
            String msg = "Unable to determine min/max breakends for " + svDesc;
            throw new IscnUnavailableException(msg);
        }
        return new OuterBreakends(minBreakend, maxBreakend);
    }

    /**
     * Holds the two break-ends that bound an event and derives every span the builders print from
     * them. Most builders pass the lowest and highest by position; the translocation builder
     * passes the fusion's two break-ends in order.
     */
    private static class OuterBreakends {

        SvBreakEndDetails minBreakend;
        SvBreakEndDetails maxBreakend;

        /**
         * Accepts exactly two break-ends, taken in list order with no sorting by position.
         */
        OuterBreakends(List<SvBreakEndDetails> breakends) {
            if (breakends.size() != 2) {
                String msg = "Expected 2 breakends (" + breakends.size() + ")";
                throw new IscnUnavailableException(msg);
            }
            minBreakend = breakends.get(0);
            maxBreakend = breakends.get(1);
        }

        ChromosomeInfo getChromosome(String svDesc) {
            ChromosomeInfo minChrom = getChromOfMinBreakend();
            ChromosomeInfo maxChrom = getChromOfMaxBreakend();
            // Compared by name, so one chromosome reached through two separate ChromosomeInfo
            // objects still passes.
            if (!minChrom.name.equals(maxChrom.name)) {
                String msg = "Chromosomes differ"
                        + "(" + minChrom.name + ", " + maxChrom.name + "): " + svDesc;
                throw new IscnUnavailableException(msg);
            }
            return minChrom;
        }

        ChromosomeInfo getChromOfMinBreakend() {
            return getChromOfBreakend(minBreakend);
        }

        ChromosomeInfo getChromOfMaxBreakend() {
            return getChromOfBreakend(maxBreakend);
        }

        private ChromosomeInfo getChromOfBreakend(SvBreakEndDetails breakend) {
            return breakend.getConfidenceRegion().getChromInfo();
        }

        PairedBreakendDirs getBreakendDirs() {
            // Directions come from the raw break-end; an empty Optional becomes null so
            // PairedBreakendDirs can test for absence.
            Direction dirMin = getBreakendDir(minBreakend).orElse(null);
            Direction dirMax = getBreakendDir(maxBreakend).orElse(null);
            return new PairedBreakendDirs(dirMin, dirMax);
        }

        private Optional<Direction> getBreakendDir(SvBreakEndDetails breakend) {
            return breakend.getRawBnd().getDirection();
        }

        PosExtent getConfExtentsOfMinBreakend() {
            return getConfExtentsOfMinBreakend(0);
        }

        /**
         * The offset shifts both bounds, moving the whole confidence span without changing its
         * width.
         */
        PosExtent getConfExtentsOfMinBreakend(int posAdjustment) {
            ChromosomeRegion confRegion = minBreakend.getConfidenceRegion();
            int posMin = roundPos(confRegion.start()) + posAdjustment;
            int posMax = roundPos(confRegion.end()) + posAdjustment;
            return new PosExtent(posMin, posMax);
        }

        PosExtent getConfExtentsOfMaxBreakend() {
            return getConfExtentsOfMaxBreakend(0);
        }

        PosExtent getConfExtentsOfMaxBreakend(int posAdjustment) {
            ChromosomeRegion confRegion = maxBreakend.getConfidenceRegion();
            int posMin = roundPos(confRegion.start()) + posAdjustment;
            int posMax = roundPos(confRegion.end()) + posAdjustment;
            return new PosExtent(posMin, posMax);
        }

        PosExtent getBreakendPosExtents() {
            return getBreakendPosExtents(0, 0);
        }

        /**
         * Uses the break-end positions themselves rather than their confidence regions; the two
         * offsets are independent.
         */
        PosExtent getBreakendPosExtents(int posMinAdjustment, int posMaxAdjustment) {
            int adjustedPosMin = minBreakend.getPos() + posMinAdjustment;
            int adjustedPosMax = maxBreakend.getPos() + posMaxAdjustment;
            return new PosExtent(adjustedPosMin, adjustedPosMax);
        }

        PosExtent getInnerConfExtents() {
            return getInnerConfExtents(0, 0);
        }

        /**
         * Spans from the end of the lower confidence region to the start of the upper one, i.e.
         * the part certainly between the break-ends.
         */
        PosExtent getInnerConfExtents(int posMinAdjustment, int posMaxAdjustment) {
            int posMin = roundPos(minBreakend.getConfidenceRegion().end()) + posMinAdjustment;
            int posMax = roundPos(maxBreakend.getConfidenceRegion().start()) + posMaxAdjustment;
            return new PosExtent(posMin, posMax);
        }

        /**
         * Spans from the start of the lower confidence region to the end of the upper one, the
         * widest span the break-ends allow.
         */
        PosExtent getOuterConfExtents(int posMinAdjustment, int posMaxAdjustment) {
            int posMin = roundPos(minBreakend.getConfidenceRegion().start()) + posMinAdjustment;
            int posMax = roundPos(maxBreakend.getConfidenceRegion().end()) + posMaxAdjustment;
            return new PosExtent(posMin, posMax);
        }

        private int roundPos(double pos) {
            // Math.round rounds halves up, so 2.5 becomes 3 and -2.5 becomes -2; the long result
            // is narrowed to int.
            return (int) Math.round(pos);
        }

        public OuterBreakends(SvBreakEndDetails minBreakend, SvBreakEndDetails maxBreakend) {
            this.minBreakend = minBreakend;
            this.maxBreakend = maxBreakend;
        }
    }

    /**
     * Either direction may be null when the break-end has none; both tests compare by identity, so
     * null never equals a queried direction.
     */
    private static class PairedBreakendDirs {

        @Nullable
        private final Direction dirMin;

        @Nullable
        private final Direction dirMax;

        private boolean areBothUndefined() {
            return (dirMin == null && dirMax == null);
        }

        private boolean areBoth(Direction dirQuery) {
            return (dirMin == dirQuery && dirMax == dirQuery);
        }

        public PairedBreakendDirs(@Nullable Direction dirMin, @Nullable Direction dirMax) {
            this.dirMin = dirMin;
            this.dirMax = dirMax;
        }
    }

    /**
     * Stores its bounds as given without ordering them; callers decide which bound comes first.
     */
    private static class PosExtent {
        private final int posMin;
        private final int posMax;

        private String toIscnForward(String separator) {
            return toIscnText(separator, posMin, posMax);
        }

        private String toIscnReverse() {
            // The reverse form always uses "_", printing the upper bound before the lower one.
            String separator = "_";
            return toIscnText(separator, posMax, posMin);
        }

        private String toIscnText(String separator, int leftPos, int rightPos) {
            // Both bounds go through the shared coordinate format, so forward and reverse text
            // format positions in the same way.
            String leftPosText = CallDetailsNomenclature.ISCN_COORDINATE_FORMAT.format(leftPos);
            String rightPosText = CallDetailsNomenclature.ISCN_COORDINATE_FORMAT.format(rightPos);
            return (leftPosText + separator + rightPosText);
        }

        public PosExtent(int posMin, int posMax) {
            this.posMin = posMin;
            this.posMax = posMax;
        }

        public int getPosMin() {
            return posMin;
        }

        public int getPosMax() {
            return posMax;
        }
    }

    /**
     * Looks up bands at the two bounds only; bands lying in between are not listed.
     */
    private RegionBands lookupRegionBands(ChromosomeInfo chromosome, PosExtent region) {
        String startBand = chromosome.getBandName(region.getPosMin());
        String endBand = chromosome.getBandName(region.getPosMax());
        return new RegionBands(startBand, endBand);
    }

    private static class RegionBands {

        private final String startBand;
        private final String endBand;

        private String separate() {
            return startBand + endBand;
        }

        /**
         * Equal band names collapse to one, e.g. A and A give A, while A and B give AB.
         */
        private String coalesced() {
            boolean includeBothBands = !startBand.equals(endBand);
            return (includeBothBands) ? (startBand + endBand) : startBand;
        }

        public RegionBands(String startBand, String endBand) {
            this.startBand = startBand;
            this.endBand = endBand;
        }
    }
}
