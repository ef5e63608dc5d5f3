package bd.nexus.view.cn.drilldown;

import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.cn.drilldown.callmodel.MosaicCallValue;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOrigin;
import bd.nexus.view.sv.callmodel.FusionDetails;
import bd.nexus.view.sv.callmodel.SvBreakEndDetails;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.PARRegionData;
import legacy.bd.util.CompletionException;

import lombok.Value;

import scala.Option;

/**
 * The aim of this class is solely to mask the logic of how to present the variants in an
 * ISCN format.
 */
public class CallDetailsNomenclature {
    public static final DecimalFormat ISCN_COORDINATE_FORMAT = new DecimalFormat("#,###");

    /**
     * Chromosome indexes as used by region.chromosome() and organism.chromosomes().
     */
    private static final int CHR_X = 22;
    private static final int CHR_Y = 23;
    /**
     * Positions in the two-element arrays from getXYPARRegions and calculateYEvent.
     */
    private static final int CHR_Y_START_IDX = 0;
    private static final int CHR_Y_END_IDX = 1;
    private static final int INITIAL_STRING_BUILDER_CAPACITY = 128;
    private static final Pattern GENOME_BUILD_PATTERN = Pattern.compile("NCBI Build (\\d\\d)");

    /**
     * When true, male X PAR events are written without the matching Y location.
     */
    private final boolean hasProbesOnYPAR;

    CallDetailsNomenclature(boolean hasProbesOnYPAR){
        this.hasProbesOnYPAR = hasProbesOnYPAR;
    }

    public enum LabTech {
        ARR("arr"),
        SEQ("seq"),
        OGM("ogm");

        private final String prefix;

        LabTech(String prefix) {
            this.prefix = prefix;
        }

        public String getPrefix() {
            return prefix;
        }
    }

    /**
     * Generate the whole ISCN nomenclature for arr technology and sv (if any)
     * @param mixedCalls contains CallDetails of any CallType,
     *                   SEQVAR calls will be ignored
     * @param svDetails contains fusion details
     * @return the whole ISCN nomenclature for arr technology and sv (if any)
     */
    String generateArrIscnNomenclature(List<CallDetails> mixedCalls,
                                              List<SvEventDetails> svDetails,
                                              OrganismInfo organism,
                                              boolean areCnvFromOgm){
        ArrayList<CallDetails> calls = new ArrayList<>(mixedCalls.size());
        for(CallDetails det : mixedCalls){
            // Every call type except SEQVAR is kept.
            if (det.callType != CallDetails.CallType.SEQVAR)
                calls.add(det);
        }
        // OGM CNVs get the "ogm" prefix, which merges them with SVs in buildIscnText.
        LabTech labTech = areCnvFromOgm ? LabTech.OGM : LabTech.ARR;
        return buildIscnText(calls, svDetails, labTech, organism);
    }

    /**
     * Generate the whole ISCN nomenclature for seq technology
     * @param mixedCalls contains call details; non-SEQVAR calls are kept only if areCnvFromNgs
     * @param svDetails contains fusion details
     * @param areCnvFromNgs is true if the CNVs are from NGS
     * @return the whole ISCN nomenclature for seq technology
     */
    String generateSeqIscnNomenclature(List<CallDetails> mixedCalls,
                                              List<SvEventDetails> svDetails,
                                              OrganismInfo organism,
                                              boolean areCnvFromNgs){
        ArrayList<CallDetails> calls = new ArrayList<>(mixedCalls.size());
        for(CallDetails det : mixedCalls){
            // SEQVAR calls are always kept. Other calls are kept only when areCnvFromNgs is set.
            if (det.callType == CallDetails.CallType.SEQVAR || areCnvFromNgs)
                calls.add(det);
        }
        return buildIscnText(calls, svDetails, LabTech.SEQ, organism);
    }


    /**
     * Start and end must both equal the chromosome's limits exactly. A region that is one base
     * short counts as partial.
     */
    private static boolean isCompleteChromosome(ChromosomeRegion region){
        OrganismInfo organism = region.getOrganism();
        ChromosomeInfo chrInfo = organism.chromosomes()[region.chromosome()];
        return (chrInfo.minStart == region.start()) && (chrInfo.maxEnd == region.end());
    }

    private String buildIscnText(List<CallDetails> calls,
                                  List<SvEventDetails> svDetails,
                                  LabTech callDetailsLabTech,
                                  OrganismInfo organism){
        LabTech svDetailsLabTech = LabTech.OGM; // SVs have 'ogm' prefix
        // When the call tech is OGM, CN and SV entries are merged and sorted into one string.
        // Otherwise each tech gets its own prefixed string. Either part may be empty, which leaves
        // only the other part next to the "\n".
        if (callDetailsLabTech == svDetailsLabTech) {
            TreeMap<EventDetailsOrderingInfo, List<String>> iscns =
                    collectOrderedIscns(calls, svDetails, callDetailsLabTech, organism);
            return buildIscnString(iscns, callDetailsLabTech, organism);
        }
        // Call-details(=CN & SEQ) & SV have different lab-tech prefixes
        // and should be represented as separate strings/rows.
        TreeMap<EventDetailsOrderingInfo, List<String>> cnIscns =
                collectOrderedIscns(calls, Collections.emptyList(), callDetailsLabTech, organism);
        TreeMap<EventDetailsOrderingInfo, List<String>> svIscns =
                collectOrderedIscns(Collections.emptyList(), svDetails, svDetailsLabTech, organism);
        String cnIscnText = buildIscnString(cnIscns,
                callDetailsLabTech,
                organism);
        String svIscnText = buildIscnString(svIscns,
                svDetailsLabTech,
                organism);
        return cnIscnText + "\n" + svIscnText;
    }

    private String buildIscnString(TreeMap<EventDetailsOrderingInfo, List<String>> orderedIscns,
                                   LabTech labTech,
                                   OrganismInfo organism){
        // excludeBuild stays true only while every non-empty ISCN lies on a complete chromosome.
        // The first partial region turns it false and adds the build, e.g. "arr[GRCh38]
        // 6p11.2(1,000_2,000)x1" versus "arr (21)x3". SV regions are single points, so any SV
        // entry brings in the build.
        boolean excludeBuild = true;
        StringBuilder fullIscn = new StringBuilder(INITIAL_STRING_BUILDER_CAPACITY);
        for(Map.Entry<EventDetailsOrderingInfo, List<String>> orderedIscn : orderedIscns.entrySet()) {
            EventDetailsOrderingInfo orderingInfo = orderedIscn.getKey();
            List<String> callIscns = orderedIscn.getValue();
            for(String callIscn : callIscns) {
                // Empty ISCNs, such as SNP value 3 or an unnamed seq variant, add no comma and do
                // not affect the build decision.
                if (!callIscn.isEmpty()) {
                    if (fullIscn.length() != 0)
                        fullIscn.append(",");
                    fullIscn.append(callIscn);
                    if (excludeBuild)
                        excludeBuild = isCompleteChromosome(orderingInfo.getRegion());
                }
            }
        }
        // With nothing appended the result is "" and carries no lab-tech prefix.
        if (fullIscn.length() != 0){
            String prefix = labTech.getPrefix();
            fullIscn.insert(0, prefix + (excludeBuild ? " " : "[" + decideIscnGenomeBuild(organism) + "] "));
        }
        return fullIscn.toString();
    }

    private TreeMap<EventDetailsOrderingInfo, List<String>> collectOrderedIscns(List<CallDetails> calls,
                                                                                List<SvEventDetails> svDetails,
                                                                                LabTech labTech,
                                                                                OrganismInfo organism){
        // Entries that the comparator finds equal share one list, in insertion order. This holds
        // even when a CN and an SNP call cover the same span, because the comparator only looks at
        // chromosome, SV-or-not, start and end.
        TreeMap<EventDetailsOrderingInfo, List<String>> orderedIscns = new TreeMap<>(new EventDetailsComparator(organism));
        for(CallDetails det : calls) {
            String callIscn = generateCallDetailsIscn(det, labTech);
            EventDetailsOrderingInfo orderingInfo = new EventDetailsOrderingInfo(det.getRegion(), det.callType);
            orderedIscns
                    .computeIfAbsent(orderingInfo, k -> new ArrayList<>())
                    .add(callIscn);
        }
        for(SvEventDetails svDetail : svDetails){
            ChromosomeRegion region = createSvDetailsRegion(svDetail, organism);
            EventDetailsOrderingInfo orderingInfo = new EventDetailsOrderingInfo(region, svDetail.getCallType());
            orderedIscns
                    .computeIfAbsent(orderingInfo, k -> new ArrayList<>())
                    .add(svDetail.getIscn());
        }
        return orderedIscns;
    }

    /**
     * SEQVAR calls only reach here under SEQ, because generateArrIscnNomenclature drops them. So
     * the arr branch never gets a SEQVAR.
     */
    private String generateCallDetailsIscn(CallDetails det, LabTech labTech){
        boolean isSeqLabTech = labTech == LabTech.SEQ;
        String callIscn;
        if (isSeqLabTech && det.callType == CallDetails.CallType.SEQVAR)
            callIscn = generateSeqIscnName(det);
        else
            callIscn = generateArrIscnName(det);  // ISCN for SNPs from seq and cgh/ogm tech
        return callIscn;
    }

    // compute region labeled with the most significant chromosome name
    private ChromosomeRegion createSvDetailsRegion(SvEventDetails svDetail, OrganismInfo organism){
        TreeSet<String> chroms = new TreeSet<>(new ChromComparator(organism));
        for(FusionDetails fusion : svDetail.getFusions()){
            for(SvBreakEndDetails breakEnd : fusion.getBreakEnds()) {
                chroms.add(breakEnd.getChromName());
            }
        }
        String chromName = chroms.first();
        int chrIndex = organism.getChromosomeIndex(chromName);
        ChromosomeInfo chrInfo = organism.getChromosome(chromName);
        return new ChromosomeRegion(organism, chrIndex, chrInfo.minStart, chrInfo.minStart);
    }

    /**
     * Generate ISCN nomenclature for CallTypes CN and SNP
     * @param callDetails A partially initialised CallDetails object -- but it should contain
     *                    enough information to be able to generate this text.
     * @return The ISCN string for the call-type
     */
    String generateArrIscnName(CallDetails callDetails) {
        CallDetails.CallType callType = callDetails.callType;
        int callValue = callDetails.value;
        boolean isMosaic = (callDetails.mosaic == MosaicCallValue.YES);
        if (callType == CallDetails.CallType.SEQVAR)
            throw new UnsupportedOperationException("Unable to generate arr[] name for SEQVAR call type");
        if (callType == CallDetails.CallType.SNP && callValue == 3)  // SNP calls with value 3 produce no ISCN text
            return "";
        return generateArrIscnName(callType, callValue, isMosaic, callDetails);
    }

    private String generateArrIscnName(CallDetails.CallType callType,
                                    int callValue,
                                    boolean isMosaic,
                                    CallDetails callDetails){
        ChromosomeRegion region = callDetails.region;
        Option<Gender> sampleGender = callDetails.sample.gender();
        // An unknown gender counts as not male.
        boolean isMale = sampleGender.isDefined() && sampleGender.get().equals(Gender.Male);
        String iscnLocation = generateArrIscnLocation(region, sampleGender);
        IscnEventType iscnEventType = getArrIscnEventType(callType, callValue, isMosaic, region, isMale);
        String iscnParentOfOrigin = getParentOfOriginIscnLabel(callDetails);
        StringBuilder fullIscn = new StringBuilder(INITIAL_STRING_BUILDER_CAPACITY);
        fullIscn.append(iscnLocation);
        fullIscn.append(iscnEventType.getIscnRepresentation());
        // The separator is added only with a label. It is "" after a CN representation and " "
        // after an SNP one.
        if (!iscnParentOfOrigin.isEmpty()) {
            fullIscn.append(iscnEventType.getTrailingSeparator());
            fullIscn.append(iscnParentOfOrigin);
        }
        return fullIscn.toString();
    }

    /**
     * POJO to hold all the ISCN data associated with the event
     */
    @Value
    private static class IscnEventType {
        /**
         * iscn string representation of the type
         */
        private String iscnRepresentation;

        /**
         * Separator placed between the representation and a following parent-of-origin label.
         */
        private String trailingSeparator;
    }

    /**
     * Builds the location part of an arr ISCN name.
     * For a complete chromosome only the chromosome in brackets is given, e.g. (6).
     * Otherwise the chromosome, its start band (and end band if different) and the
     * coordinates are given, e.g. 6p11.2q12(1,000_2,000).
     * For male events on the X PAR (without probes on Y PAR) the matching Y band and
     * coordinates are added after " or ".
     *
     * @param region where on the chromosome did the event occur.
     * @param sampleGender whether the gender of the sample is available or not.  It may be
     *                      useful to know incase the event is on either the X or Y
     * @return the ISCN location text
     */
    private String generateArrIscnLocation(ChromosomeRegion region,
                                           Option<Gender> sampleGender)
    {
        OrganismInfo organism = region.getOrganism();
        // human specific assumptions
        ChromosomeInfo chromInfo = organism.chromosomes()[region.chromosome()];
        String chromShortName = chromInfo.shortName();
        PARRegionData parRegionData = organism.getPARRegionData();

        // when the event spans an entire chromosome, only the chromosome is given, e.g. (21)
        boolean isCompleteChrom = isCompleteChromosome(region);
        String startCBL = chromInfo.getBandName(region.start());
        String endCBL = chromInfo.getBandName(region.end());

        // if Y event on PAR then must report X & Y coordinates
        // unless probes on Y, in which case only events reported on chromosome Y
        boolean isMale = sampleGender.isDefined() && sampleGender.get().equals(Gender.Male);
        // With probes on Y PAR the event is reported on X alone, without a Y alternative.
        boolean isMaleParFormat = isMaleIscnParEvent(region, parRegionData, isMale) &&  !hasProbesOnYPAR;
        // The dual X/Y location is only written for events on X. A male PAR event on Y keeps the
        // plain format.
        isMaleParFormat = isMaleParFormat && region.chromosome()==CHR_X;
        double[] yParEvent = new double[0];
        String yParCytoband = null;

        if(isMaleParFormat) {
            ChromosomeRegion[] parRegions = parRegionData.getXYPARRegions(region.start());
            // Anything other than an X and Y pair of PAR regions falls back to the plain X
            // location.
            if (parRegions.length == 2) {
                // Index 0 supplies the X PAR start and index 1 the Y PAR start, as calculateYEvent
                // expects.
                yParEvent = calculateYEvent(region.start(), region.end(), parRegions[CHR_Y_START_IDX].start(), parRegions[CHR_Y_END_IDX].start());
                yParCytoband = getCytoband(ChromosomeRegion.getInfo(organism, CHR_Y), new ChromosomeRegion(organism, CHR_Y, yParEvent[CHR_Y_START_IDX], yParEvent[CHR_Y_END_IDX]));
            } else {  // incomplete PAR defined
                isMaleParFormat = false;
            }
        }

        StringBuilder iscnLocation = new StringBuilder(INITIAL_STRING_BUILDER_CAPACITY);
        if (isCompleteChrom){
            iscnLocation.append("(").append(chromShortName).append(")");
        }
        else // some portion of the chromosome's DNA is involved
        {
            iscnLocation.append(chromShortName).append(startCBL);
            // Y event on PAR; show Y coordinates too
            if(isMaleParFormat) {
                iscnLocation.append(" or ").append(yParCytoband);
            }
            // The end band is written only when it differs, so an event inside one band reads like
            // "6p11.2(1,000_2,000)".
            if (!startCBL.equals(endCBL))
                iscnLocation.append(endCBL);
            // event coordinates, e.g. (1,000_2,000)
            iscnLocation.append("(").append(iscnNumberFormat(region.start()))
                    .append("_").append(iscnNumberFormat(region.end()));
            if(isMaleParFormat) {
                // Y coordinates follow the X ones inside the same brackets, e.g. "(70,000_80,000
                // or 20,000_30,000)".
                iscnLocation.append(" or ").append(iscnNumberFormat(yParEvent[CHR_Y_START_IDX])).append("_").append(iscnNumberFormat(yParEvent[CHR_Y_END_IDX]));
            }
            iscnLocation.append(")");
        }
        return iscnLocation.toString();
    }

    private IscnEventType getArrIscnEventType(CallDetails.CallType callType,
                                    int callValue,
                                    boolean isMosaic,
                                    ChromosomeRegion region,
                                    boolean isMale) {
        IscnEventType eventType;
        if (callType == CallDetails.CallType.CN) {  // copy number change
            eventType = getArrIscnCnEventType(callValue, isMosaic, region, isMale);
        } else if (callType == CallDetails.CallType.SNP) {   // SNP losses of heterocity
            String zygosity = getArrIscnSnpZygosity(callValue);
            // SNP results look like "x2hmz", or "x2mos hmz" if mosaic. The " " separator keeps a
            // following parent-of-origin label apart from the zygosity.
            String iscnRepresentation = isMosaic ? "x2mos " + zygosity : "x2" + zygosity;
            eventType = new IscnEventType(iscnRepresentation, " ");
        } else
            throw new UnsupportedOperationException("Unexpected call-type: " + callType);
        return eventType;
    }

    private IscnEventType getArrIscnCnEventType(int callValue,
                                      boolean isMosaic,
                                      ChromosomeRegion region,
                                      boolean isMale) {
        int normalCn = getArrIscnNormalCn(region, isMale);
        return getArrIscnCnEventType(callValue, isMosaic, normalCn);
    }

    private IscnEventType getArrIscnCnEventType(int callValue, boolean isMosaic, int normalCn){
        // The copy number is clamped at 0. Examples: normal 2 and value -1 give "x1", or "x1~2" if
        // mosaic. Normal 2 and value +1 give "x3", or "x2~3" if mosaic. Male X (normal 1) and
        // value -2 give "x0", or "x0~1" if mosaic. A mosaic value of 0 takes the loss branch.
        int cn = Math.max(0, normalCn + callValue);
        String iscnRepresentation;
        if (isMosaic){
            if (callValue > 0){
                iscnRepresentation = "x" + (cn - 1) + "~" + cn;
            }else {
                iscnRepresentation = "x" + cn + "~" + (cn + 1);
            }
        } else {
            iscnRepresentation = "x" + cn;
        }
        return new IscnEventType(iscnRepresentation, "");
    }

    /**
     * Normal copy number is 0 for chromosome Y outside PAR in a sample that is not male. This
     * includes samples of unknown gender. It is 1 for X or Y outside PAR in a male sample, and 2
     * otherwise, including PAR.
     */
    private int getArrIscnNormalCn(ChromosomeRegion region, boolean isMale){
        ChromosomeInfo chromInfo = region.getChromInfo();
        boolean isX = chromInfo.isX();
        boolean isY = chromInfo.isY();
        boolean isPAR = region.getOrganism().getPARRegionData().isPARRegion(region.chromName(), region.start(), region.end());
        // the only time you would expect single copy number on male sex chromosomes, apart from PAR regions
        boolean isEventOnMaleSexChromosome = isMale && (isX || isY) && !isPAR;
        // the only time you should not expect a copy on female chrmosome y !
        boolean isEventOnFemaleY = !isMale && isY && !isPAR;
        int normalCn;
        if (isEventOnFemaleY)
            normalCn = 0;
        else if (isEventOnMaleSexChromosome)
            normalCn = 1;
        else
            normalCn =  2;
        return normalCn;
    }

    private String getParentOfOriginIscnLabel(CallDetails callDetails){
        Optional<ParentOfOrigin> optParentOfOrigin = callDetails.getParentOfOrigin();
        return optParentOfOrigin.map(ParentOfOrigin::getIscnInheritance)
                .orElse(ParentOfOrigin.IscnInheritance.OTHER)
                .toSuffix();
    }

    /**
     * Convert the SNP call value to the zygosity part of the ISCN string
     * @param callValue The call value of the SNP call
     * @return The part of the ISCN string describing the zygosity, i.e hmz or htz
     */
    private static String getArrIscnSnpZygosity(int callValue) {
        String result;
        // Value 3 is answered with "" before this point, so only 0 and 2 reach the first group
        // through generateArrIscnName. Values 1, 6 and 7 are homozygous and 4 and 5 heterozygous.
        // Any other value throws CompletionException.
        switch (callValue) {
            case 0:
            case 2:
            case 3:
                throw new IllegalArgumentException("Should be handled upstream (" + callValue + ")");
            case 1:
            case 6:
            case 7:
                result = "hmz";
                break;
            case 4:
            case 5:
                result = "htz";
                break;
            default:
                throw new CompletionException("ISCN unavailable for SNP call type (" + callValue + ")");
        }
        return result;
    }

    /**
     * Generate seq style iscn name of the supplied
     * @param callDetails Variant details you care to generate the iscn name from
     * @return The ISCN string for the variant
     */
    String generateSeqIscnName(CallDetails callDetails) {
        IAEVariant variant = callDetails.sequenceVariant;
        String svIscnName = "";
        String variantType = variant.getVariantType();
        // A null type yields "", which buildIscnString skips.
        if (variantType == null)  // If not updated then does not have a ISCN name
            return svIscnName;
        // variant is never guaranteed to contain all the variant information we may need, where possible do not investigate anything other than region.
        switch (variantType) {
            case "insertion":
            case "mobile_element_insertion":
            case "repeat_expansion":
                svIscnName = "ins" + getLocationIscnSeqName(callDetails.region);  // notation is shared for all insertion types and repeat expansion
                break;
            case "novel_sequence_insertion":
                svIscnName = "ins" + getLocationIscnSeqName(callDetails.region);  // notation is shared for all novel sequence variant
                break;
            case "deletion":
            case "mobile_element_deletion":
                svIscnName = "del" + getLocationIscnSeqName(callDetails.region);  // notation is shared for all deletion types
                break;
            case "inversion":
                svIscnName = "inv" + getLocationIscnSeqName(callDetails.region);  // notation is shared for all inversion types
                break;
            case "duplication":
            case "tandem_duplication":
                svIscnName = "dup" + getLocationIscnSeqName(callDetails.region);  // notation is shared for all duplication
                break;
            case "copy_number_loss":
                // Uses arr copy-number notation with a fixed, non-mosaic value of -1 or +1, e.g.
                // "x1" or "x3" on an autosome.
                svIscnName = generateArrIscnName(CallDetails.CallType.CN, -1, false, callDetails);
                break;
            case "copy_number_gain":
                svIscnName = generateArrIscnName(CallDetails.CallType.CN, 1, false, callDetails);
                break;
            case "copy_number_variation":
            case "structural_alteration":
            case "complex_structural_alteration":
            case "indel":
            case "SNV":
            case "unknown":
            case "translocation_breakend":
            case "MNV":
            case "reference_no_call":
            case "reference":
            default: // no ISCN name for these
                break;
        }
        return svIscnName;
    }

    private static String iscnNumberFormat(double value){
        // format as 1,200,300
        return ISCN_COORDINATE_FORMAT.format(value);
    }

    // maps "NCBI Build NN" to "GRChNN", otherwise "???"
    private static String decideIscnGenomeBuild(OrganismInfo organism){
        String genomeBuild = "???";
        Matcher m = GENOME_BUILD_PATTERN.matcher(organism.build());
        // lookingAt anchors at the start only. Exactly two digits must follow, so "NCBI Build 38"
        // gives "GRCh38" and other text keeps "???".
        if (m.lookingAt())
            genomeBuild = "GRCh" + m.group(1);
        return genomeBuild;
    }

    private static class ChromComparator implements Comparator<String>{
        private final OrganismInfo organism;

        ChromComparator(OrganismInfo organism){
            this.organism = organism;
        }

        private int chromOrder(String chrName){  // X and Y sort before the other chromosomes
            ChromosomeInfo chrInfo = organism.getChromosome(chrName);
            int chrIndex = organism.getChromosomeIndex(chrName);
            // X ranks -2 and Y -1, so both come before index 0.
            return (chrInfo.isX()) ? -2 : (chrInfo.isY() ? -1 : chrIndex);
        }

        @Override
        public final int compare(String o1, String o2) {
            int chrom1 = chromOrder(o1);
            int chrom2 = chromOrder(o2);
            return chrom1 - chrom2;
        }
    }

    private static class EventDetailsComparator implements Comparator<EventDetailsOrderingInfo>{
        private final OrganismInfo organism;

        EventDetailsComparator(OrganismInfo organism){
            this.organism = organism;
        }

        private int callTypeOrder(CallDetails.CallType callType){
            // At the same chromosome, every non-SV type ranks 0 and SV ranks 1.
            return callType == CallDetails.CallType.SV ? 1 : 0; // CN & SNP has priority over SV in the case of the same position
        }
        
        @Override
        public final int compare(EventDetailsOrderingInfo o1, EventDetailsOrderingInfo o2) {
            int cmp = new ChromComparator(organism).compare(o1.getRegion().chromName(), o2.getRegion().chromName());
            if (cmp == 0) {
                // order of precedence: call type, then start, then end
                int callType1 = callTypeOrder(o1.getCallType());
                int callType2 = callTypeOrder(o2.getCallType());
                cmp = callType1 - callType2;
                if (cmp == 0) {
                    // Starts and ends are truncated to int before comparing. Regions that differ
                    // only by a fraction on the same chromosome and call-type rank compare equal
                    // and share one key list.
                    cmp = (int) o1.region.start() - (int) o2.region.start();
                    if (cmp == 0)
                        cmp = (int) o1.region.end() - (int) o2.region.end();
                }
            }
            return cmp;
        }
    }

    /**
     * Only the getters are used. The TreeMap ordering and equality come from
     * EventDetailsComparator, not from the generated equals.
     */
    @Value
    private static class EventDetailsOrderingInfo {
        private ChromosomeRegion region;
        private CallDetails.CallType callType;
    }

    /**
     * Both bands are always written, even when equal, e.g. "(7)(q11.2q11.2)".
     */
    private static String getLocationIscnSeqName(ChromosomeRegion region) {
        OrganismInfo organism = region.getOrganism();
        ChromosomeInfo chrInfo = organism.getChromosome(region.chromosome());
        String chrShortName = chrInfo.shortName();
        String startCBL = chrInfo.getBandName(region.start());
        String endCBL = chrInfo.getBandName(region.end());
        return "(" + chrShortName + ")(" + startCBL + endCBL + ")";
    }

    private static boolean isMaleIscnParEvent(ChromosomeRegion region,
                                              PARRegionData parRegionData,
                                              boolean isMale){
        // if Y event on PAR then must report X & Y coordinates for Male samples only
        return isMale && parRegionData.isPARRegion(region.chromName(), region.start(), region.end());
    }

    /**
     * Keeps the event's offset into PAR and its length. Example: X PAR start 60,000, Y PAR start
     * 10,000, X event 70,000-80,000 gives a Y event of 20,000-30,000.
     */
    private static double[] calculateYEvent(double xEventStart, double xEventEnd, double xParStart, double yParStart){
        double xEventLength = xEventEnd - xEventStart;
        double xEventStartDistance = xEventStart - xParStart; // distance from the start of the X PAR1

        // Start the Y event at xEventStartDistance from the start of Y PAR1
        double yEventStart = yParStart + xEventStartDistance;
        double yEventEnd = yEventStart + xEventLength;  // now we are the correct distance from the start/X PAR1
        return new double[]{yEventStart, yEventEnd};
    }

    private static String getCytoband(ChromosomeInfo chrInfo, ChromosomeRegion region){
        return chrInfo.getCytoband(region.start(), region.end());
    }
}
