/*
 * Adapts one structural-variant event to the drilldown EventDetails view. The constructor
 * computes, once, the values that need work: effective regions and filtering length (both through
 * vendor-info visitors), zygosity from the genotype counts, and the VCF filter tags split into
 * accepted and leftover. Vendor-specific fields are read by applying an SvInfoVisitor to the
 * event's vendor info. Notes, audit, marking and classification live in the SvEventExtension, so
 * changes made here show up wherever that extension is shared. Several single-region EventDetails
 * methods throw UnsupportedOperationException, so positions must come from getRegions or
 * getEnclosingChromRegion.
 */
package bd.nexus.view.sv.callmodel;

import bd.dbentities.io.iae.gson.IAEVariant;
import bd.dnacomputation.score.DGVSimilarityResult;
import bd.nexus.VcfFilterTag;
import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.io.sv.SvEffectiveRegionVisitor;
import bd.nexus.io.sv.SvEvent;
import bd.nexus.io.sv.SvGenotypeInfo;
import bd.nexus.io.sv.SvInfoVisitor;
import bd.nexus.io.sv.SvLengthVisitor;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.NoteElement;
import bd.nexus.view.cn.drilldown.Notes;
import bd.nexus.view.cn.drilldown.callmodel.EvidenceScoreModel;
import bd.nexus.view.cn.drilldown.callmodel.LowProbFormatVal;
import bd.nexus.view.cn.drilldown.filter.LinkedInheritanceFilter;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOrigin;

import htsjdk.variant.variantcontext.GenotypeType;
import htsjdk.variant.variantcontext.StructuralVariantType;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.DataCheckException;

import org.jetbrains.annotations.Nullable;

public class SvEventDetails implements EventDetails
{
    private final OrganismInfo organism;
    private final SvEvent event;
    private final List<FusionDetails> fusions;
    /** Effective regions of the event. */
    private final List<ChromosomeRegion> regions;
    /** Use this to cache accepted filter tags. */
    private final Set<VcfFilterTag> acceptedVcfFilterTags;
    private final List<String> unusedVcfFilterTags;
    /** Effective filtering length, computed by {@link SvLengthVisitor}. */
    private final int filteringLen;
    /** Zygosity inferred from the genotype info, {@code null} if the event has none. */
    private final SvZygosity zygosity;
    private final SvEventExtension extendedData;
    private String iscn;
    
    public SvEventDetails(OrganismInfo organism, SvEvent event, List<FusionDetails> fusionDetails,
            SvEventExtension extendedData)
    {
        this.organism = organism;
        this.event = event;
        this.fusions = fusionDetails;
        // Regions may span more than one chromosome, as with fusions or translocations. That is
        // why getEnclosingChromRegion filters them by chromosome name.
        this.regions = event.getVendorSvInfo()
                .accept(new SvEffectiveRegionVisitor(event, organism));
        this.filteringLen = event.getVendorSvInfo().accept(new SvLengthVisitor(event));
        this.zygosity = (event.getSvGenotypeInfo() == null)
                ? null
                : inferZygosity(event.getSvGenotypeInfo());
        this.extendedData = extendedData;
        // Cache the accepted VCF filter tags.
        VcfFilterTag.DeserializedVcfFilterTagsResult extractedFilterTags
                = VcfFilterTag.deserializeSet(event.getFilters());
        // Tags that deserialize into known VcfFilterTag values are kept as a set. All the rest are
        // kept as raw strings.
        acceptedVcfFilterTags = extractedFilterTags.getAcceptedTags();
        unusedVcfFilterTags = extractedFilterTags.getRemainingTags();
    }

    public UUID getUid() { return event.getUid(); }

    /**
     * Only the BnSvInfo case is overridden. The id is the vendor's SMAP id rather than the event
     * UUID.
     */
    public String getId() { return event.getVendorSvInfo().accept(new SvInfoVisitor<String>()
    {
        @Override
        public String visit(BnSvInfo bnSvInfo) { return bnSvInfo.getSmapId(); }
    }); }

    @SuppressWarnings("unchecked")
    public <T> T acceptVendorInfoVisitor(SvInfoVisitor<T> visitor)
    { return event.getVendorSvInfo().accept(visitor); }

    /**
     * @see SvEvent#getSvType()
     */
    public StructuralVariantType getSvType() { return event.getSvType(); }

    public Set<VcfFilterTag> getVcfFilterTags() { return acceptedVcfFilterTags; }

    public List<String> getUnusedVcfFilterTags() { return unusedVcfFilterTags; }

    public int getSvLen() { return event.getSvLen(); }

    public int getFilteringLen() { return filteringLen; }

    public boolean hasQuality() { return event.hasQuality(); }

    public double getQuality() { return event.getQuality(); }

    public Integer getMoleculeCount() { return event.getVendorSvInfo().accept(new SvInfoVisitor<Integer>()
    {
        @Override
        public Integer visit(BnSvInfo bnSvInfo)
        { return bnSvInfo.getMolCount(); }
    }); }

    /**
     * The method reference serves as the visitor, returning the vendor's percentage in its control
     * database.
     */
    public Double getPctInControlDatabase()
    { return event.getVendorSvInfo().accept(BnSvInfo::getPcntBng); }

    public GenotypeType getGenotypeType() { return event.getGenotypeType(); }

    /**
     * A zygosity of UNAVAILABLE counts as absent, the same as an event with no genotype info.
     */
    public boolean hasZygosity()
    { return (zygosity != null) && (zygosity != SvZygosity.UNAVAILABLE);}

    public SvZygosity getZygosity() { return zygosity; }

    private SvZygosity inferZygosity(SvGenotypeInfo genotypeInfo)
    {
        int refAlleleCount = genotypeInfo.getRefAlleleCount();
        int altAlleleCount = genotypeInfo.getAltAlleleCount();
        int missingAlleleCount = genotypeInfo.getMissingAlleleCount();
        // Ploidy is the total allele count, with missing alleles included.
        int ploidy = refAlleleCount + altAlleleCount + missingAlleleCount;
        // Worked cases: ref 1, alt 1, missing 0 gives ploidy 2, so HETEROZYGOUS. Ref 0, alt 2
        // gives HOMOZYGOUS. Ref 2, alt 0 also gives HOMOZYGOUS. Ref 0, alt 1, missing 1 gives
        // ploidy 2 with a missing allele, so UNAVAILABLE. A single allele of any kind gives
        // HEMIZYGOUS.
        if(ploidy == 0) return SvZygosity.UNAVAILABLE;
        if(ploidy == 1) return SvZygosity.HEMIZYGOUS;
        if(refAlleleCount > 0 && altAlleleCount > 0) return SvZygosity.HETEROZYGOUS;
        if(missingAlleleCount == 0) return SvZygosity.HOMOZYGOUS;
        return SvZygosity.UNAVAILABLE;
    }

    public double getVaf() { return event.getVaf(); }

    /**
     * The ISCN string is built by the shared creator on first request and cached in this object.
     */
    public String getIscn()
    { if(iscn == null) iscn = SvEventIscnCreator.getInstance().createIscn(this); return iscn; }

    @Override
    public Notes getNotes() { return extendedData.getNotes(); }

    @Override
    public Notes getAudit() { return extendedData.getAudit(); }

    @Override
    public Notes getVariantInterpretation() { return extendedData.getVariantInterpretation(); }

    @Override
    public boolean isEventMarked() { return extendedData.isMarked(); }

    @Override
    public String getClassification() { return extendedData.getClassification(); }

    @Override
    public String getPreclassification() { return extendedData.getPreclassification(); }

    public void setMarked(boolean mark) { extendedData.setMarked(mark); }

    public void setClassification(String value) { extendedData.setClassification(value); }

    @Override
    public CallDetails.CallType getCallType() { return CallDetails.CallType.SV; }

    @Override
    public void addVariantInterpretation(String note)
    {
        // The notes are fetched, appended and then written back through the setter, so the
        // extension registers the change.
        Notes notes = extendedData.getVariantInterpretation();
        notes.add(NoteElement.createVariantInterpretationElement(note));
        extendedData.setVariantInterpretation(notes);
    }

    @Override
    public AcmgInterpretation getAcmgInterpretation()
    { return null; }

    /**
     * This throws for every call. SV events may cover several regions, so callers use
     * getEnclosingChromRegion or getRegions instead.
     */
    @Override
    public ChromosomeRegion getRegion()
    { throw new UnsupportedOperationException("Single region not yet implemented for SV events"); }

    /**
     * @param chromName the chromosome name.
     * @return the minimum union range of the effective regions involving the chromosome,
     *         empty if none of them does.
     */
    public Optional<ChromosomeRegion> getEnclosingChromRegion(String chromName)
    {
        // The running bounds start at extreme values. If no region matches the chromosome
        // (compared case-insensitively), minStart stays at Double.MAX_VALUE.
        double minStart = Double.MAX_VALUE;
        double maxEnd = Double.MIN_VALUE;
        for(ChromosomeRegion region : this.regions)
        {
            if(region.chromName().equalsIgnoreCase(chromName))
            {
                minStart = Math.min(minStart, region.start());
                maxEnd = Math.max(maxEnd, region.end());
            }
        }
        
        Optional<ChromosomeRegion> optEnclosingRegion;
        // A bound left untouched by the loop makes maxEnd fall below minStart, which signals that
        // no region matched.
        if(maxEnd < minStart)
        {
            optEnclosingRegion = Optional.empty();
        }
        else
        {
            try
            {
                // For example, with regions chr1:100-200, chr1:500-600 and chr2:10-20, asking for
                // chr1 gives 100-600, a span that includes the gap between the two.
                optEnclosingRegion = Optional.of(
                        ChromosomeRegion.create(organism, chromName, minStart, maxEnd));
            }
            catch(DataCheckException e)
            {
                // A bad span is rethrown unchecked, with the chromosome and bounds in the message,
                // so callers need not handle DataCheckException.
                final String msg = "Invalid SV event region: "
                        + chromName + ":" + minStart + "-" + maxEnd;
                throw new IllegalArgumentException(msg);
            }
        }
        return optEnclosingRegion;
    }

    @Override
    public int getValue()
    { throw new UnsupportedOperationException("Call value not yet implemented for SV events"); }

    @Override
    public LowProbFormatVal getSapScore(EvidenceScoreModel evidenceScoreModel)
    {
        // The score is read from the model's SAP column for this event and cast to
        // LowProbFormatVal.
        return (LowProbFormatVal)evidenceScoreModel.getSAPScoreColumn().getValueAt(this);
    }

    @Override
    public DGVSimilarityResult getCnvSimilarity()
    { throw new UnsupportedOperationException("Cnv similarity not yet implemented for SV events"); }

    @Override
    public int getCallIndex() { throw new UnsupportedOperationException("Call index not yet implemented for SV events"); }

    @Override
    public Optional<ParentOfOrigin> getParentOfOrigin()
    { throw new UnsupportedOperationException("Parent of origin not yet implemented for SV events"); }
    
    @Override
    public EnumSet<LinkedInheritanceFilter> getLinkedEventInheritance()
    { throw new UnsupportedOperationException("Event inheritance not yet implemented for SV events"); }

    @Nullable @Override
    public IAEVariant getSequenceVariant() { return null; }

    public OrganismInfo getOrganism()
    { return organism; }

    public SvEvent getEvent()
    { return event; }

    public List<FusionDetails> getFusions()
    { return fusions; }

    public List<ChromosomeRegion> getRegions()
    { return regions; }
}
