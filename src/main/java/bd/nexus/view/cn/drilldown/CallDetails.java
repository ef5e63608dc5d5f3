/*
 * Holds one detected genomic call (copy-number, allele, sequence-variant or structural-variant)
 * for a sample, with its imprecision bounds, scores and annotations. The constructor derives the
 * minimal and maximal regions, their sizes and the gain flag, then copies notes, variant
 * interpretation, audit log and classification label as strings into a CallInfo. Each add or set
 * method changes the underlying object and refreshes only its own cached string, and the string
 * getters read those cached copies. If a Notes object from a getter is changed directly, the
 * matching updateCached method must be called or readers see stale text. The ISCN name and the
 * hemizygous flag are built on first use and cached, and setParentOfOrigin clears the cached ISCN.
 */
package bd.nexus.view.cn.drilldown;

import bd.dbentities.SampleTestType;
import bd.dbentities.SeqVarConstants;
import bd.dbentities.io.iae.gson.IAETranscript;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.dnacomputation.score.DGVSimilarityResult;
import bd.domainentities.core.Sample;
import bd.kb.domain.EventKind;
import bd.nexus.VcfFilterTag;
import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.view.cn.drilldown.callmodel.EvidenceScoreModel;
import bd.nexus.view.cn.drilldown.callmodel.LowProbFormatVal;
import bd.nexus.view.cn.drilldown.callmodel.MosaicCallValue;
import bd.nexus.view.cn.drilldown.filter.LinkedInheritanceFilter;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOrigin;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.SNPSegConstants;
import legacy.bd.nexus.data.CallConstants;
import legacy.bd.nexus.ui.sampledrilldown.CallInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contains all attributes of a given call.
 */
@SuppressWarnings("rawtypes")
public class CallDetails implements Comparable<CallDetails>, EventDetails {

    public final ChromosomeRegion minRegion;

    public final ChromosomeRegion maxRegion;

    public final int minSize;

    public final int maxSize;

    public final ChromosomeRegion region;

    // CN: copy-number, SNP: allele
    public final int value;

    public final boolean gain;

    public final CallType callType;

    public double overlappingCNVPrcnt;

    public DGVSimilarityResult cnvSimilarity;

    public Double medianProbeValue;

    public Double bafSegmentValue;

    public Double heterFreq;

    public Double aberrantCellFraction;

    public MosaicCallValue mosaic = MosaicCallValue.UNDEFINED;

    public Double confidenceScore;

    /**
     * NaN by default, so an unset p-value stays distinct from a real 0.0.
     */
    public double pvalue = Double.NaN;

    public int callIndex;

    public Integer probeCount;

    /**
     * Holds the string copies that notes(), variantInterpretation(), auditLogs() and
     * getClassification() return.
     */
    @NotNull
    private final CallInfo callExtras;

    @NotNull
    private final Notes notes;

    @NotNull
    private final Notes audit;

    @NotNull
    private final Notes variantInterpretation;

    @NotNull
    private final ClassificationRef classificationRef;

    public String preclassification;

    public String relevantGenes;

    public AcmgInterpretation acmgInterpretation;

    public String selectedTranscriptDet;

    public String bpGenes;

    public boolean eventMarked;

    /**
     * The set of VCF filter tags for sequence variants.
     */
    public Set<VcfFilterTag> acceptedVcfFilterTags;

    /**
     * VCF filter tags which have not been accepted for displaying.
     */
    public List<String> unusedVcfFilterTags;

    /**
     * Null until getISCN builds it; setParentOfOrigin resets it to null so the next call rebuilds
     * it.
     */
    private String iscn;

    public Sample sample;

    /**
     * Starts empty rather than null, so getLinkedEventInheritance never returns null unless the
     * public field is reassigned.
     */
    public EnumSet<LinkedInheritanceFilter> linkedEventInheritance = EnumSet.noneOf(LinkedInheritanceFilter.class);
    public LinkedSampleInheritance linkedSampleInheritance = LinkedSampleInheritance.UNSPECIFIED;

    /**
     * Parent of origin of the call, or {@code null} if not available.
     */
    private ParentOfOrigin parentOfOrigin = null;

    public IAEVariant sequenceVariant = null;
    /**
     * Defaults to the shared EMPTY instance, which getPrimaryTranscriptAsList treats as having no
     * transcript.
     */
    public IAETranscript primaryTranscript = IAETranscript.EMPTY;

    /**
     * Null means not yet computed; isHemizygousEvent fills it on first use.
     */
    private Boolean isHemizygous = null;

    /**
     * Constructor with imprecision intervals given as {left, right} arrays.
     */
    public CallDetails(Sample sample,
                       int callIndex,
                       ChromosomeRegion region,
                       int value,
                       CallType callType,
                       int[] minBounds,
                       int[] maxBounds,
                       @NotNull Notes notes,
                       @NotNull Notes variantInterpretation,
                       @NotNull Notes audit,
                       @NotNull ClassificationRef classificationRef) {
        // Each array must have at least two elements, left at index 0 and right at index 1; a
        // shorter array throws ArrayIndexOutOfBoundsException before any field is set.
        this(sample, callIndex, region, value, callType, minBounds[0], minBounds[1], maxBounds[0], maxBounds[1], notes, variantInterpretation, audit, classificationRef);
    }

    /**
     * Constructor with imprecision intervals; a minimal interval of (0, 0) means no minimal region.
     */
    public CallDetails(Sample sample,
                       int callIndex,
                       ChromosomeRegion region,
                       int value,
                       CallType callType,
                       int minLeft, int minRight,
                       int maxLeft, int maxRight,
                       @NotNull Notes notes,
                       @NotNull Notes variantInterpretation,
                       @NotNull Notes audit,
                       @NotNull ClassificationRef classificationRef) {
        this.sample = sample;
        this.callIndex = callIndex;
        this.callType = callType;
        // Sizes are inclusive: minimal bounds 100..199 give minSize 100. An interval of (0, 0)
        // gives minSize 0 and a null minRegion, so readers of minRegion must check for null.
        this.minSize = (minLeft == 0 && minRight == 0) ? 0 : minRight - minLeft + 1;
        this.minRegion = (minLeft == 0 && minRight == 0) ? null : new ChromosomeRegion(region.getOrganism(), region.chromosome(), minLeft, minRight);
        // The maximal region is always built, on the same organism and chromosome as region;
        // bounds 50..249 give maxSize 200.
        this.maxRegion = new ChromosomeRegion(region.getOrganism(), region.chromosome(), maxLeft, maxRight);
        this.maxSize = maxRight - maxLeft + 1;
        this.region = region;
        this.value = value;
        // Only CN and SNP calls can be gains, each judged by its own constants table; SEQVAR and
        // SV calls are always false whatever their value.
        this.gain = (callType == CallType.CN && CallConstants.treatAsGain(value)) || (callType == CallType.SNP && SNPSegConstants.treatLikeGain(value));
        this.callExtras = new CallInfo();
        this.notes = notes;
        this.variantInterpretation = variantInterpretation;
        this.audit = audit;
        this.classificationRef = classificationRef;

        // Seeds all four cached strings from the objects passed in, so the string getters reflect
        // them from construction on.
        updateCachedFields();
    }

    @Override
    public Optional<ParentOfOrigin> getParentOfOrigin() {
        return Optional.ofNullable(parentOfOrigin);
    }

    public void setParentOfOrigin(ParentOfOrigin parentOfOrigin) {
        this.parentOfOrigin = parentOfOrigin;

        // reset ISCN, which should now include parent-of-origin
        iscn = null;
    }

    public String getISCN(boolean hasProbesOnYPAR) {
        // The hasProbesOnYPAR flag only matters while iscn is null; once a name is cached, later
        // calls return it even if they pass a different flag.
        final CallDetailsNomenclature callDetailsNomenclature = new CallDetailsNomenclature(hasProbesOnYPAR);
        if (iscn == null) {
            // Only SEQVAR uses sequence nomenclature; CN, SNP and SV calls all use the array
            // naming.
            if (callType == CallType.SEQVAR) {
                iscn = callDetailsNomenclature.generateSeqIscnName(this);
            } else {
                iscn = callDetailsNomenclature.generateArrIscnName(this);
            }
        }
        return iscn;
    }

    public Double getGuardedAberrantCellFraction() {
        // Turns a missing fraction into NaN so callers always receive a non-null Double.
        if (aberrantCellFraction == null) {
            return Double.NaN;
        }
        return aberrantCellFraction;
    }

    public List<IAETranscript> getPrimaryTranscriptAsList() {
        // Compared by identity, so only the shared EMPTY instance counts as absent; any other
        // transcript yields a one-element list.
        if (primaryTranscript == IAETranscript.EMPTY) {
            return Collections.emptyList();
        }
        return Collections.singletonList(primaryTranscript);
    }

    /**
     * Wraps the text in a note element and goes through the private overload, which also refreshes
     * the cached notes string.
     */
    void addNote(String note) {
        addNote(NoteElement.createNoteElement(note));
    }

    @Override
    public void addVariantInterpretation(String note) {
        addVariantInterpretation(NoteElement.createVariantInterpretationElement(note));
    }

    public void addAudit(String audit) {
        addAudit(NoteElement.createAuditElement(audit));
    }

    /**
     * Each private add pairs the change with a refresh of that one cached string, keeping notes()
     * in step with the Notes object.
     */
    private void addNote(NoteElement noteElement) {
        notes.add(noteElement);
        updateCachedNotes();
    }

    private void addVariantInterpretation(NoteElement noteElement) {
        variantInterpretation.add(noteElement);
        updateCachedVariantInterpretation();
    }

    /**
     * Takes a prebuilt element; the String overload above delegates here after creating one.
     */
    public void addAudit(NoteElement notElement) {
        audit.add(notElement);
        updateCachedAuditLogs();
    }

    /**
     * The label is stored on the ClassificationRef and then copied, because getClassification
     * reads the copy in callExtras.
     */
    public void setClassification(String label) {
        classificationRef.setLabel(label);
        updateCachedClassification();
    }


    private void updateCachedFields() {
        updateCachedNotes();
        updateCachedVariantInterpretation();
        updateCachedAuditLogs();
        updateCachedClassification();
    }

    /**
     * Public so callers that changed the Notes from getNotes directly can resync the cached text.
     */
    public void updateCachedNotes() {
        callExtras.setNotes(notes.toString());
    }

    public void updateCachedVariantInterpretation() {
        callExtras.setVariantInterpretation(variantInterpretation.toString());
    }

    private void updateCachedAuditLogs() {
        callExtras.setAuditLogs(audit.toString());
    }

    private void updateCachedClassification() {
        callExtras.setClassification(classificationRef.getLabel());
    }


    /**
     * Returns the cached text, not a fresh notes.toString(), so it can lag if the Notes object was
     * changed without a refresh.
     */
    public String notes() {
        return callExtras.getNotes();
    }


    public String variantInterpretation() {
        return callExtras.getVariantInterpretation();
    }

    public String auditLogs() {
        return callExtras.getAuditLogs();
    }

    @Override
    public String getClassification() {
        return callExtras.getClassification();
    }


    @Override
    public int compareTo(CallDetails other) {
        // Region order comes first; only calls with equal regions fall through to the value
        // comparison.
        int c = region.compareTo(other.region);
        if (c != 0) {
            return c;
        }
        // Ties are broken on the display text from strValue, not on the numeric value, so the
        // order follows the names, and two calls with the same region and name compare as 0 even
        // if their types differ.
        return strValue().compareTo(other.strValue());
    }


    /**
     * @return String representation of the event (such as loss, 3, 0LOH, etc)
     */
    public String strValue() {
        switch (callType) {
            case CN:
                // Hemizygous CN calls use a separate naming table; the hemizygous check runs once
                // and is then cached.
                return isHemizygousEvent() ? CallConstants.getHemizygousCallValueName(value) : CallConstants.getCallValueName(value);
            case SNP:
                return SNPSegConstants.getAlleleCallValueName(value);
            case SEQVAR:
                return SeqVarConstants.getSeqVarEventOrThrow(value).name();
            default:
                // SV has no case of its own and lands here, so SV calls show as "Unknown" and sort
                // by that text.
                return "Unknown";
        }
    }

    /**
     * Returns the set of VCF filter tags based on {@link VcfFilterTag} enum.
     * Those VCF filter tags which are not located in this enum, are then located in {@link #unusedVcfFilterTags}.
     *
     * @return the set of VCF filter tags for sequence variants.
     */
    @NotNull
    public Set<VcfFilterTag> getAcceptedVcfFilterTags() {
        // Returns the field itself, not a copy, so changes to the returned set change this call's
        // tags.
        return acceptedVcfFilterTags;
    }


    public String relevantGenes() {
        return relevantGenes;
    }


    /**
     * Checks whether call (and testType) supports KB submission.
     */
    public boolean canSubmitCallToKb(SampleTestType testType) {
        // Only ONCOLOGY and CONSTITUTIONAL qualify; any other test type, including null, makes the
        // method return false.
        boolean isTestTypeDefined = (testType == SampleTestType.ONCOLOGY || testType == SampleTestType.CONSTITUTIONAL);
        boolean isCn = (callType == CallType.CN);
        // An SNP call counts as AOH only when its value is exactly 1; for example an SNP call with
        // value 1 under CONSTITUTIONAL returns true, while an SV call never qualifies.
        boolean isAoh = (callType == CallType.SNP && value == 1);
        boolean isUpd = (callType == CallType.SNP && SNPSegConstants.isUpd(value));
        boolean isSeqVar = (callType == CallType.SEQVAR);

        return isTestTypeDefined && (isCn || isAoh || isUpd || isSeqVar);
    }

    /**
     * Enum holding copy number, allele, sequence (SEQVAR) and structural variant (SV) call types.
     */
    public enum CallType {

        /**
         * The integers are what valueOfCallType matches on, and the event kinds are what
         * valueOfEventKind matches on.
         */
        CN(0, EventKind.CNV),
        SNP(1, EventKind.ZYGOSITY),
        SEQVAR(2, EventKind.SEQVAR),
        SV(3, EventKind.SV);

        private final int callTypeInt;
        private final EventKind eventKind;

        /**
         * Private constructor.
         */
        CallType(int callTypeInt, EventKind eventKind) {
            this.callTypeInt = callTypeInt;
            this.eventKind = eventKind;
        }

        public EventKind getEventKind() {
            return this.eventKind;
        }

        /** Reverse translation from an eventKind to its corresponding call type.
         *
         * @return the corresponding call type
         */
        public static CallType valueOfEventKind(EventKind eventKind) {
            // Linear scan that stops at the first constant whose event kind matches.
            CallType foundCallType = null;
            for (CallType callType : CallType.values()) {
                if (callType.eventKind == eventKind) {
                    foundCallType = callType;
                    break;
                }
            }

            // An event kind with no mapped constant, null included, throws rather than returning
            // null.
            if (foundCallType == null) {
                throw new IllegalArgumentException("Unexpected event kind: " + eventKind);
            }
            return foundCallType;
        }

        /**
         * Package-private reverse lookup from the stored integer: 2 gives SEQVAR, and any value
         * outside 0..3 throws IllegalArgumentException.
         */
        static CallType valueOfCallType(int callTypeInt) {
            CallType foundCallType = null;
            for (CallType callType : CallType.values()) {
                if (callType.callTypeInt == callTypeInt) {
                    foundCallType = callType;
                    break;
                }
            }

            if (foundCallType == null) {
                throw new IllegalArgumentException("Unexpected call-type: " + callTypeInt);
            }
            return foundCallType;
        }

        public int getCallTypeInt() {
            return callTypeInt;
        }

    }

    @Override
    public LowProbFormatVal getSapScore(EvidenceScoreModel evidenceScoreModel) {
        // The cast requires the SAP column to return a LowProbFormatVal for this call; any other
        // type throws ClassCastException.
        return (LowProbFormatVal) evidenceScoreModel.getSAPScoreColumn().getValueForCallDetails(this);
    }

    @Override
    @Nullable
    public IAEVariant getSequenceVariant() {
        return sequenceVariant;
    }

    @Override
    public ChromosomeRegion getRegion() {
        return region;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public CallType getCallType() {
        return callType;
    }

    @Override
    public DGVSimilarityResult getCnvSimilarity() {
        return cnvSimilarity;
    }

    @Override
    public int getCallIndex() {
        return callIndex;
    }

    @Override
    @NotNull
    public Notes getNotes() {
        return notes;
    }

    @Override
    @NotNull
    public Notes getAudit() {
        return audit;
    }

    @Override
    @NotNull
    public Notes getVariantInterpretation() {
        return variantInterpretation;
    }

    @NotNull
    public ClassificationRef getClassificationRef() {
        return classificationRef;
    }

    @Override
    public String getPreclassification() {
        return preclassification;
    }

    @Override
    public AcmgInterpretation getAcmgInterpretation() {
        return acmgInterpretation;
    }

    @Override
    public boolean isEventMarked() {
        return eventMarked;
    }

    @Override
    public EnumSet<LinkedInheritanceFilter> getLinkedEventInheritance() {
        return linkedEventInheritance;
    }

    private boolean isHemizygousEvent() {
        // The result is cached, so reassigning the public sample field afterwards does not change
        // the hemizygous answer or the CN value names built from it.
        if (isHemizygous == null) {
            isHemizygous = HemizygousUtil.isHemizygousEvent(region, sample);
        }
        return isHemizygous;
    }
}
