/*
 * Serves one sample's calls and events as rows of a Swing table model, working out each cell's
 * value from the row's details and the column's identifier. Row data lives in a SampleCallData. A
 * SampleCallModelColumnManager maps column indexes to identifiers or to delegated column objects.
 * A SampleCallDtRunner runs decision-tree scripts on data changes, and cell edits are forwarded to
 * a CallDataController rather than written here. The column manager and the runner each hold their
 * own reference to the current SampleCallData, so replacing it has to go through setData to keep
 * all three in step.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.common.util.StringUtil;
import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAESample;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.dbentities.io.iae.gson.IAEVariantPercentages;
import bd.dnacomputation.score.DGVSimilarity;
import bd.domainentities.core.Sample;
import bd.kb.RemoteKb;
import bd.nexus.RegionManager;
import bd.nexus.VcfFilterTag;
import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.sap.GeneSapProvider;
import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.view.CompositeChromosomeRegion;
import bd.nexus.view.cn.drilldown.AutoClassificationUI;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.SeqVarInSilicoCellRenderer;
import bd.nexus.view.cn.drilldown.SeqVarPopupCellRenderer;
import bd.nexus.view.cn.drilldown.elements.sv.SvUiConstants;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarTranscriptDetailCellRenderer;
import bd.nexus.view.cn.drilldown.table.DataChangeTableModel;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.util.Pair;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Rows share one index space: isSvEvent decides whether a row index is read through getSvEvent or
 * getDetail. Value lookup, editability and region lookup all branch on that same test, so a row
 * index must mean the same thing to every method here.
 */
public class SampleCallModel extends DataChangeTableModel implements FilterSampleCallModel, ReportTableModel {

    /**
     * Passed to the static getSeqVarColumnValue for sequence-variant columns and handed to the
     * decision-tree runner at construction.
     */
    public final OrganismInfo organism;
    private final CallDataController controller;
    private final Sample sample;
    private final SampleCallModelColumnManager columnManager;
    private final SampleCallDtRunner decisionTreeRunner;
    /**
     * Not final because setData swaps it. Reads in this class always go through this field, so
     * they see the latest data as soon as setData returns.
     */
    private SampleCallData data;

    public SampleCallModel(CallDataController controller,
                           OrganismInfo organism,
                           Sample sample,
                           SampleTypeModel stm,
                           SampleInfo sampleInfo,
                           boolean includeInheritanceColumns,
                           SampleCallData data) {
        this.organism = organism;
        this.sample = sample;
        this.controller = controller;
        // The column manager is given the data argument directly, because this.data is only
        // assigned at the end of the constructor.
        this.columnManager = new SampleCallModelColumnManager(this, data, includeInheritanceColumns);
        this.decisionTreeRunner = new SampleCallDtRunner(
                organism, stm, sample, sampleInfo, controller, data);
        this.data = data;
    }

    /**
     * Updates this model, the column manager and the decision-tree runner together. No table event
     * is fired here, so a caller that needs the view redrawn must fire one after the swap.
     */
    public void setData(SampleCallData updated) {
        this.data = updated;
        columnManager.setData(updated);
        decisionTreeRunner.setSampleCallData(updated);
    }

    public void setAutoClassificationUI(AutoClassificationUI autoClassificationUI) {
        decisionTreeRunner.setAutoClassificationUI(autoClassificationUI);
    }

    public Set<String> relevantColumnNamesForType(CallDetails.CallType callType) {
        return columnManager.relevantColumnNamesForType(callType);
    }

    /**
     * Delegates to SampleCallData, which turns the call's details into its valued region.
     */
    public ValuedRegion<Integer> getCall(CallDetails det) {
        return data.getCallValuedRegion(det);
    }

    /**
     * Package-private views of the copy-number and SNP call genomes and the sequence-variant
     * events held by the current data.
     */
    ValuedGenome<Integer> getCnCalls() {
        return data.cnVgs.getCalls();
    }

    ValuedGenome<Integer> getSnpCalls() {
        return data.snpVgs.getCalls();
    }

    ValuedGenome<Integer> getSeqVarEvents() {
        return data.seqVarEvents;
    }

    public boolean hasProbesOnYPar() {
        return data.hasProbesOnYPar();
    }

    /**
     * Resolves the view column to its model index, so the lookup still works after columns are
     * reordered. Returns null for any column that is not a region data column.
     */
    public ValuedRegionList<RegionManager.RegionValue> getRegionValues(TableColumn c, int row) {
        RegionDataColumn rdc = columnManager.getRegionColumnOrNull(c.getModelIndex());
        return rdc != null ?
                rdc.getValuedRegionListAt(row) : null;
    }

    public void setRegionColumnCountData(Map<String, ValuedGenome<RegionManager.RegionValue>> regionData) {
        columnManager.setRegionColumnCountData(regionData);
    }

    /**
     * Delegated columns are told about the change before super notifies the table's listeners, so
     * those columns have reacted before any listener reads a value.
     */
    @Override
    public void fireTableChanged(final TableModelEvent e) {
        columnManager.delegatedColumnsChanged(e);
        super.fireTableChanged(e);
    }

    /**
     * @param g genome with cell fractions
     * @return true if any region has a saved (non-NaN) cell fraction
     */
    private boolean sampleHasSavedAberrantCellFraction(ValuedGenome<Double> g) {
        // A null or empty genome counts as having no saved fraction. Otherwise the first non-NaN
        // value ends the scan; for example, values NaN then 0.4 return true at the second region.
        if (g == null || g.size() == 0) return false;
        for (ValuedRegion<Double> r : g.allRegions()) {
            if (!r.getValue().isNaN())
                return true;
        }
        return false;
    }


    /**
     * Resets the parent-of-origin column for the given call, then for every call of the opposite
     * kind overlapping its region. Parent of origin is then rerun on those overlapping calls only.
     * Any call type other than CN is paired with CN calls, so a non-CN type always looks at the
     * copy-number genome.
     */
    void resetParentOfOriginProbeColors(CallDetails.CallType callType,
                                        Integer callValue,
                                        ChromosomeRegion callRegion) {
        // The cast requires the column registered under PARENT_OF_ORIGIN to be a
        // ParentOfOriginDataColumn; any other type throws ClassCastException here.
        ParentOfOriginDataColumn col = (ParentOfOriginDataColumn) columnManager.getStaticDelegatedColumn(ColumnIdentifier.PARENT_OF_ORIGIN);
        col.resetParentOfOrigin(callType,
                callValue,
                callRegion);

        // see if the calls of the other type overlap
        CallDetails.CallType otherCallType = (callType == CallDetails.CallType.CN) ? CallDetails.CallType.SNP : CallDetails.CallType.CN;

        // gets other calls
        ValuedGenome<Integer> otherCalls = (callType == CallDetails.CallType.CN) ? data.snpVgs.getCalls() : data.cnVgs.getCalls();

        // When there are no calls of the other kind, nothing more happens; the original call's
        // reset above still stands.
        if (otherCalls != null) {
            ValuedRegionList<Integer> overlapping = otherCalls.getOverlapping(callRegion);
            if (!overlapping.isEmpty()) {
                List<CallDetails> overlappingDetails = new ArrayList<>(overlapping.size());
                for (ValuedRegion<Integer> overlappingCall : overlapping) {
                    // Maps each overlapping region back to its table row, so the matching
                    // CallDetails can be collected for the rerun.
                    int callIndex = data.getRow(otherCallType, overlappingCall);
                    CallDetails det = data.getDetail(callIndex);

                    // reset the parent of origin value
                    col.resetParentOfOrigin(otherCallType,
                            overlappingCall.getValue(),
                            overlappingCall.getRegion());

                    overlappingDetails.add(det);
                }
                // Only the overlapping calls' details are rerun; the original call is reset but
                // not included in this list.
                col.runParentOfOrigin(overlappingDetails);
            }
        }
    }

    /**
     * Delegates to the runner, which works on whatever data the last setData call gave it.
     */
    void runDtScriptsForDataChange(Change change, HPOAccessor hpoAccessor,
                                   RemoteKb remoteKb, GeneSapProvider geneSapProvider) {
        decisionTreeRunner.runDtScriptsForDataChange(change, hpoAccessor, remoteKb, geneSapProvider);
    }

    /**
     * Counts call rows and SV event rows together, the same total that getCount reports.
     */
    @Override
    public int getRowCount() {
        return data.getCount();
    }

    @Override
    public int getColumnCount() {
        return columnManager.getColumnCount();
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columnManager.getColumnName(columnIndex);
    }

    @Override
    public Class getColumnClass(int columnIndex) {
        return columnManager.getColumnClass(columnIndex);
    }

    public Comparator getComparator(int column) {
        return columnManager.getComparator(column);
    }

    public Double getCopyNumber(CallDetails details) {
        return data.getCopyNumber(details);
    }

    /**
     * An SV event may carry several regions, while a call has one. Both are wrapped in a
     * CompositeChromosomeRegion, so callers always receive its region array.
     */
    @Override
    public ChromosomeRegion[] getEventRegions(int eventIndex) {
        final CompositeChromosomeRegion compositeRegion;
        if (isSvEvent(eventIndex)) {
            final SvEventDetails svEventDetails = data.getSvEvent(eventIndex);
            compositeRegion = new CompositeChromosomeRegion(svEventDetails.getRegions());
        } else {
            final CallDetails callDetails = data.getDetail(eventIndex);
            compositeRegion = new CompositeChromosomeRegion(callDetails.getRegion());
        }
        return compositeRegion.getRegions();
    }

    @Override
    public Object getValueAt(final int rowIndex, final int columnIndex) {
        // Rows are routed by kind, because SV events and calls are read from different detail
        // types.
        if (isSvEvent(rowIndex)) {
            return getSvEventDetailsValueAt(rowIndex, columnIndex);
        }
        return getCallDetailsValueAt(rowIndex, columnIndex);
    }

    /**
     * Resolution order: static local columns are computed here from CallDetails fields. Failing
     * that, a static delegated column and then a dynamic delegated column is wrapped in a
     * CallDetailsDataValue together with the row index, and the column computes its own value.
     * Anything unmatched returns null.
     */
    private Object getCallDetailsValueAt(int rowIndex, int columnIndex) {
        final CallDetails details = data.getDetail(rowIndex);
        // A missing detail fails at once, naming the row and column, instead of failing later on a
        // field read.
        if (details == null) {
            throw new NullPointerException("No call detail at("+rowIndex+", "+columnIndex+")");
        }
        // A null identifier means the column is not local, and the delegated lookups in the else
        // branch are tried.
        ColumnIdentifier colId = columnManager.staticLocalColumnIDOrNull(columnIndex);

        if (colId != null) {
            switch (colId) {
                case MARK_EVENT:
                    return details.eventMarked;
                case CALL_REG:
                    return new CompositeChromosomeRegion(details.region);
                case NOTES:
                    return details.notes();
                case VARIANT_INTERPRETATION:
                    return details.variantInterpretation();
                case RELEVANT_GENES:
                    return details.relevantGenes();
                case CLASSIFICATION:
                    return details.getClassification();
                case AUDIT_LOG:
                    return details.auditLogs();
                case PRECLASSIFICATION:
                    return details.preclassification;
                case SAMPLE:
                    return this.sample.name();
                case EVNT:
                    return details.strValue();
                case LEN:
                    return details.region.inclusiveLength();
                case CYTO:
                    // Shows cytoband text but sorts by the region, through DisplayComparable.
                    return new DisplayCompositeRegion(
                            new CompositeChromosomeRegion(details.region),
                            formatAsCytoband(details.region)
                    );
                case MIN_SIZE:
                    // A minimum size of zero is shown as blank, and every size, region,
                    // heterozygosity, probe and overlap column is blank for sequence variants.
                    return details.callType == CallDetails.CallType.SEQVAR ? null : (details.minSize == 0 ? null : details.minSize);
                case MAX_SIZE:
                    return details.callType == CallDetails.CallType.SEQVAR ? null : details.maxSize;
                case MIN_REGION:
                    return details.callType == CallDetails.CallType.SEQVAR ? null : details.minRegion;
                case MAX_REGION:
                    return details.callType == CallDetails.CallType.SEQVAR ? null : details.maxRegion;
                case BAF_SEGMENT_VALUE:
                    // The BAF segment value only means something for SNP calls; CN and
                    // sequence-variant rows show blank.
                    return (details.callType == CallDetails.CallType.SNP) ? details.bafSegmentValue : null;
                case PCT_HETERO:
                    return details.callType == CallDetails.CallType.SEQVAR ? null : details.heterFreq;
                case BP_GENES:
                    return details.bpGenes;
                case PROBE_MEDIAN:
                    return details.callType == CallDetails.CallType.SEQVAR ? null : details.medianProbeValue;
                case ABER_CELL_FRACTION:
                    // send the cell fraction only to cn and snp, not seq.var
                    return details.callType == CallDetails.CallType.SEQVAR ? null : details.aberrantCellFraction;
                case COPY_NUMBER:
                    return getCopyNumber(details);
                case MOSAIC:
                    // Sequence variants get MosaicCallValue.UNDEFINED rather than null, so the
                    // column always holds a MosaicCallValue.
                    return details.callType == CallDetails.CallType.SEQVAR ? MosaicCallValue.UNDEFINED : details.mosaic;
                case CONFIDENCE_SCORE:
                    // The score is unwrapped to a double and wrapped in LowProbFormatVal for
                    // display; an absent score stays null.
                    return (details.confidenceScore == null) ? null : new LowProbFormatVal(details.confidenceScore.doubleValue());
                case CALL_PVALUE:
                    // The p-value is shown only for CN calls.
                    return (details.callType == CallDetails.CallType.CN) ? details.pvalue : null;
                case NO_OF_PROBES:
                    return  details.callType == CallDetails.CallType.SEQVAR ? null : details.probeCount;
                case PRCNT_CNV_OVERLAP:
                    return details.callType == CallDetails.CallType.SEQVAR ? null : details.overlappingCNVPrcnt;
                case CNV_SIMILARITY:
                    return details.callType == CallDetails.CallType.SEQVAR ? null : details.cnvSimilarity.maxAdjustedOverlap();
                case CNV_SIMILARITY_EXPLAIN:
                    // The similarity explanation is produced only for CN calls, while the
                    // similarity value itself is shown for CN and SNP.
                    return details.callType == CallDetails.CallType.CN ? DGVSimilarity.similarityExplanation(details.cnvSimilarity) : null;
                case VCF_FILTER_VALUES:
                    // Filter values appear only for CN calls that carry an accepted-tag set; every
                    // other row is blank.
                    return details.callType != CallDetails.CallType.CN || details.acceptedVcfFilterTags == null ?
                            null :
                            renderVcfFilterTags(details.acceptedVcfFilterTags, details.unusedVcfFilterTags);
                case ISCN_NOMENCLATURE:
                    CompositeChromosomeRegion compositeRegion =
                            new CompositeChromosomeRegion(details.region);
                    return new DisplayCompositeRegion(
                            compositeRegion,
                            details.getISCN(hasProbesOnYPar())
                    );
                case INHERITANCE_COMMENTS:
                    // Joins the linked events' inheritance entries with ", ".
                    return StringUtils.join(details.linkedEventInheritance, ", ");
                case ACMG_INTERPRETATION:
                    // Evidence categories are turned into display strings and joined with "; "; no
                    // interpretation gives a blank cell.
                    return details.acmgInterpretation == null ?
                            null : String.join("; ",
                            AcmgInterpretation.displayStrings(details.acmgInterpretation.getEvidenceCategories()));



                // Every sequence-variant column goes to the shared static lookup, which returns
                // null for any call that is not SEQVAR.
                case SV_FILTER_LABEL:
                case SV_QUALITY:
                case SV_READ_FRACTION:
                case SV_TOTAL_DEPTH:
                case SV_ALLELE_DEPTH:
                case SV_GENOTYPE:
                case SV_ANCESTRAL_ALLELE:
                case SV_REF_ALLELE:
                case SV_ALT_ALLELE:
                case SV_PHYLOP_SCORE:
                case SV_DBSNP:
                case SV_GMAF:
                case SV_TRANSCRIPTS:
                case SV_CLINVAR:
                case SV_COSMIC:
                case SV_REGULATORY:
                case SV_ALLELE_FREQ:
                case SV_TRANSCRIPTS_ID:
                case SV_TRANSCRIPTS_HGNC:
                case SV_TRANSCRIPTS_HGVSC:
                case SV_TRANSCRIPTS_HGVSP:
                case SV_TRANSCRIPTS_CODONS:
                case SV_TRANSCRIPTS_CONSEQUENCE:
                case SV_TRANSCRIPTS_POLYPHEN_SCORE:
                case SV_TRANSCRIPTS_POLYPHEN_PREDICTION:
                case SV_TRANSCRIPTS_SIFT_SCORE:
                case SV_TRANSCRIPTS_SIFT_PREDICTION:
                case SV_TRANSCRIPTS_PROTEIN_ID:
                case SV_TRANSCRIPTS_AMINO_ACIDS:
                case SV_TRANSCRIPTS_PROTEIN_POSITION:
                case SV_TRANSCRIPTS_CDS_POSITION:
                case SV_TRANSCRIPTS_CDNA_POSITION:
                case SV_TRANSCRIPTS_EXONS:
                case SV_INSILICO_MUT_ASSESSOR:
                case SV_INSILICO_METASVM:
                case SV_INSILICO_METALR:
                case SV_INSILICO_FATHMM_PREDICTION:
                case SV_INSILICO_FATHMM_SCORE:
                    return getSeqVarColumnValue(colId, details, this.organism);

                // Identifiers not listed, including SV-event-only ones such as SV_EVENT_QUALITY or
                // SV_MOLECULE_COUNT, fall through to null for call rows.
                default:
            }

        } else {
            // The assignment reuses colId, so the delegated column is fetched under the identifier
            // just found.
            if ((colId = columnManager.staticDelegatedColumnIDOrNull(columnIndex)) != null) {
                SimpleDataColumn col = columnManager.getStaticDelegatedColumn(colId);
                return new CallDetailsDataValue<>(details, col, rowIndex);

            } else if ((columnManager.getDynamicDelegatedColumn(columnIndex))!=null) {
                DataColumn col = columnManager.getDynamicDelegatedColumn(columnIndex);
                return new CallDetailsDataValue<>(details, col, rowIndex);
            }
        }

        return null;
    }

    // provides a central place for getting column values for the seqvar columns.
    // static so that other code can use it (pop-up classes, e.g., which need these values)
    static public Object getSeqVarColumnValue(ColumnIdentifier colId, CallDetails details, OrganismInfo org) {
        // Non-SEQVAR calls return null before sequenceVariant is read. Otherwise the variant, its
        // parent position and that position's sample are resolved up front, and the percentages
        // helper is built for every column even when the column does not use it.
        if (details.callType != CallDetails.CallType.SEQVAR) return null;

        final IAEVariant variant = details.sequenceVariant;
        IAEVariantPercentages variantPercentages = new IAEVariantPercentages(variant);
        IAEPosition position = variant.getParent();
        IAESample sample = position.getSample();

        switch (colId) {
            case SV_FILTER_LABEL:
                // The filters are sorted case-insensitively on a copy, so the position's own list
                // keeps its order. For example, q10, LowQual, PASS sort to LowQual, PASS, q10 and
                // are then passed to StringUtil.separate with a comma.
                List<String> filters = position.getFilters();
                if (filters != null) {
                    List<String> sorted = new ArrayList<>(filters);
                    sorted.sort(String.CASE_INSENSITIVE_ORDER);
                    return StringUtil.separate(sorted, ",");
                }
                return null;

            case SV_QUALITY:
                return position.getQuality();
            case SV_READ_FRACTION:
                return variantPercentages.getReadFraction();
            case SV_TOTAL_DEPTH:
                return sample.getTotalDepth();
            case SV_ALLELE_DEPTH:
                return variant.getAlleleDepth();
            case SV_GENOTYPE:
                return sample.getZygosity();
            case SV_ANCESTRAL_ALLELE:
                return variant.getAncestralAllele();
            case SV_REF_ALLELE:
                return variant.getRefAllele();
            case SV_ALT_ALLELE:
                return variant.getAltAllele();
            case SV_PHYLOP_SCORE:
                return variant.getPhylopScore();
            case SV_DBSNP:
                return variant.getDbsnpAsJoinedString(",");
            case SV_GMAF:
                return variantPercentages.getGmaf();
            case SV_TRANSCRIPTS:
            case SV_CLINVAR:
            case SV_COSMIC:
            case SV_REGULATORY:
                // These columns hold popup cell values built from the variant, and the renderer
                // shows them as expandable lists.
                return SeqVarPopupCellRenderer.newCellValue(variant, colId);
            case SV_ALLELE_FREQ:
                final SeqVarPopupCellRenderer.AlleleFrequenciesCellValue cellValue =
                        new SeqVarPopupCellRenderer.AlleleFrequenciesCellValue(variant);
                return cellValue;
            case SV_TRANSCRIPTS_ID:
            case SV_TRANSCRIPTS_HGNC:
            case SV_TRANSCRIPTS_HGVSC:
            case SV_TRANSCRIPTS_HGVSP:
            case SV_TRANSCRIPTS_CODONS:
            case SV_TRANSCRIPTS_CONSEQUENCE:
            case SV_TRANSCRIPTS_PROTEIN_ID:
            case SV_TRANSCRIPTS_AMINO_ACIDS:
            case SV_TRANSCRIPTS_PROTEIN_POSITION:
            case SV_TRANSCRIPTS_CDS_POSITION:
            case SV_TRANSCRIPTS_CDNA_POSITION:
            case SV_TRANSCRIPTS_EXONS:
                // Per-transcript fields are read through the transcript detail renderer, which
                // takes the whole CallDetails rather than only the variant.
                return SeqVarTranscriptDetailCellRenderer.getColumnValue(details, colId);
            case SV_TRANSCRIPTS_POLYPHEN_SCORE:
            case SV_TRANSCRIPTS_POLYPHEN_PREDICTION:
            case SV_TRANSCRIPTS_SIFT_SCORE:
            case SV_TRANSCRIPTS_SIFT_PREDICTION:
            case SV_INSILICO_MUT_ASSESSOR:
            case SV_INSILICO_METASVM:
            case SV_INSILICO_METALR:
            case SV_INSILICO_FATHMM_PREDICTION:
            case SV_INSILICO_FATHMM_SCORE:
                // In-silico scores and predictions also need the organism, which is why this
                // method takes org.
                return SeqVarInSilicoCellRenderer.newCellValue(details, colId, org);
            default:
                // Any identifier outside these groups throws. A new sequence-variant column must
                // therefore be added both here and to the case list in getCallDetailsValueAt.
                throw new IllegalArgumentException("Unrecognized SeqVar column (" + colId.getName() + ")");
        }
    }

    /**
     * Mirrors getCallDetailsValueAt for SV event rows. Its delegated values are SvDetailsDataValue
     * wrappers, which take no row index, and a missing event throws with the row and column.
     */
    private Object getSvEventDetailsValueAt(int rowIndex, int columnIndex) {
        final SvEventDetails details = data.getSvEvent(rowIndex);
        if (details == null) {
            throw new NullPointerException("No SV event at index ("+rowIndex+", "+columnIndex+")");
        }
        ColumnIdentifier colId = columnManager.staticLocalColumnIDOrNull(columnIndex);
        if (colId != null) {
            switch (colId) {
                case MARK_EVENT:
                    return details.isEventMarked();
                case CALL_REG:
                    return new CompositeChromosomeRegion(details.getRegions());
                case NOTES:
                    // Notes, interpretation and audit are converted with toString here, so those
                    // cells hold strings for SV rows.
                    return details.getNotes().toString();
                case VARIANT_INTERPRETATION:
                    return details.getVariantInterpretation().toString();
                case CLASSIFICATION:
                    return details.getClassification();
                case AUDIT_LOG:
                    return details.getAudit().toString();
                case PRECLASSIFICATION:
                    return details.getPreclassification();
                case EVNT:
                    // The type label comes from a visitor over the vendor-specific info, so the
                    // label depends on which kind of vendor info the event carries.
                    return details.acceptVendorInfoVisitor(SvUiConstants.TYPE_LABEL_VISITOR);
                case LEN:
                    // Uses the filtering length, cast to long, rather than a span computed from
                    // the event's regions.
                    return (long) details.getFilteringLen();
                case CYTO: {
                    // Each region is formatted with formatAsCytoband and the results are joined
                    // with ";". Sorting still goes by the composite region, not by this text.
                    final List<ChromosomeRegion> regions = details.getRegions();
                    final String displayText = regions.stream()
                            .map(SampleCallModel::formatAsCytoband)
                            .collect(Collectors.joining(";"));
                    return new DisplayCompositeRegion(
                            new CompositeChromosomeRegion(regions),
                            displayText);
                }
                case VCF_FILTER_VALUES:
                    return renderVcfFilterTags(details.getVcfFilterTags(), details.getUnusedVcfFilterTags());
                case ISCN_NOMENCLATURE:
                    final CompositeChromosomeRegion compositeRegion = new CompositeChromosomeRegion(details.getRegions());
                    return new DisplayCompositeRegion(
                            compositeRegion,
                            details.getIscn()
                    );
                case SV_EVENT_QUALITY:
                    // Quality, zygosity and the fusion junctions are blank when the event lacks
                    // them, instead of showing a default value.
                    return details.hasQuality() ? details.getQuality() : null;

                case SV_MOLECULE_COUNT:
                    return details.getMoleculeCount();
                case PERCENT_IN_OGM_CONTROL_DATABASE:
                    // Read through the same vendor visitor as the type label, applying
                    // BnSvInfo::getPcntBng.
                    return details.acceptVendorInfoVisitor(BnSvInfo::getPcntBng);
                case SV_VAF:
                    return details.getVaf();
                case SV_EVENT_ID:
                    return details.getId();
                case SV_ZYGOSITY:
                    return details.hasZygosity() ? details.getZygosity() : null;
                case FUSION_JUNCTION_1:
                    // The two junction columns take fusion entries at index 0 and 1;
                    // DisplayFusion.createForIndex handles lists shorter than that.
                    return DisplayFusion.createForIndex(details.getFusions(), 0);
                case FUSION_JUNCTION_2:
                    return DisplayFusion.createForIndex(details.getFusions(), 1);
                // Identifiers with no SV meaning, such as COPY_NUMBER or the sequence-variant
                // columns, yield null for SV rows.
                default:
            }

        } else {
            if ((colId = columnManager.staticDelegatedColumnIDOrNull(columnIndex)) != null) {
                SimpleDataColumn col = columnManager.getStaticDelegatedColumn(colId);
                return new SvDetailsDataValue<>(details, col);
            } else if ( getColumnManager().getDynamicDelegatedColumn(columnIndex) != null ) {
                DataColumn col = getColumnManager().getDynamicDelegatedColumn(columnIndex);
                return new SvDetailsDataValue<>(details, col);
            }
        }
        return null;
    }

    /**
     * Accepted tags come first as enum names, followed by the unused strings as given, all joined
     * by ";". For example, one accepted tag plus unused ["q10"] gives "<tag name>;q10", and two
     * empty inputs give "". The accepted names follow the Set's iteration order.
     */
    public static String renderVcfFilterTags(Set<VcfFilterTag> acceptedVcfFilters,
                                       List<String> unusedVcfFilters) {
        return Stream.concat(
                acceptedVcfFilters.stream().map(Enum::name),
                unusedVcfFilters.stream()
        ).collect(Collectors.joining(";"));
    }

    @NotNull
    public static String formatAsCytoband(@NotNull ChromosomeRegion region) {
        final ChromosomeInfo chrInfo = region.getChromInfo();
        String startCBL = chrInfo.getBandName(region.start());
        String endCBL = chrInfo.getBandName(region.end());

        final String display;
        if (startCBL.equals(endCBL)) {
            display = chrInfo.shortName() + startCBL;
        } else {
            display = chrInfo.shortName() + startCBL + " - " + endCBL;
        }
        return display;
    }

    @Override
    public CallDetails getDetail(int row) {
        return data.getDetail(row);
    }

    /**
     * Both accessors return the same current data object; one is public and the other
     * package-private.
     */
    public SampleCallData getSampleCallData() {
        return data;
    }

    SampleCallData getData() {
        return data;
    }

    public List<CallDetails> getDetailForType(CallDetails.CallType seqdetail) {
        return data.getDetailForType(seqdetail);
    }

    /**
     * Edits are not written to the data here: each supported column is routed to the controller,
     * which applies the change. NOTES passes only the row, ignoring the value. Any column not
     * listed is ignored, and the casts assume each editor supplies the matching type.
     */
    @Override
    public void setValueAt(final Object value, final int rowIndex, final int columnIndex) {
        ColumnIdentifier colId = columnManager.staticLocalColumnIDOrNull(columnIndex); // identifier for the column we are editing
        if (colId == ColumnIdentifier.MARK_EVENT) {
            controller.modifyEventMarked(rowIndex, (Boolean) value);
        } else if (colId == ColumnIdentifier.NOTES) {
            controller.notesChanged(rowIndex);
        } else if (colId == ColumnIdentifier.CLASSIFICATION) {
            controller.updateClassification(rowIndex, (String) value);
        } else if (colId == ColumnIdentifier.MOSAIC) {
            controller.modifyMosaic(rowIndex, (MosaicCallValue) value);
        }
        else if (colId == ColumnIdentifier.ABER_CELL_FRACTION) {
            controller.modifyAberrantCellFraction(rowIndex, (Double) value);
        }
    }

    public void updateEventMarked(final Object value, final int rowIndex) {
        controller.modifyEventMarked(rowIndex, (Boolean) value);
    }

    public void updateAcmgInterpretation(final int rowIndex, final AcmgInterpretation newInterpretation) {
        controller.modifyAcmgInterpretations(rowIndex, newInterpretation);
    }

    /**
     * The data is updated first and the cell event fired after, so listeners reading the cell see
     * the new notes. variantInterpretationChanged below follows the same order.
     */
    public void notesChanged(final int rowIndex, final int columnIndex) {
        data.notesChanged(rowIndex);
        fireTableCellUpdated(rowIndex, columnIndex);
    }

    public void variantInterpretationChanged(final int rowIndex, final int columnIndex) {
        data.variantInterpretationChanged(rowIndex);
        fireTableCellUpdated(rowIndex, columnIndex);
    }

    /**
     * SV event rows allow four columns to be edited. Call rows add MOSAIC, and ABER_CELL_FRACTION
     * for non-SEQVAR calls.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        final ColumnIdentifier colId = columnManager.staticLocalColumnIDOrNull(columnIndex);
        if (isSvEvent(rowIndex)) {
            return colId == ColumnIdentifier.NOTES
                    || colId == ColumnIdentifier.AUDIT_LOG
                    || colId == ColumnIdentifier.CLASSIFICATION
                    || colId == ColumnIdentifier.MARK_EVENT;
        } else {
            // aberrant cell fraction is editable for cn and snp calls, not seq.var
            return colId == ColumnIdentifier.NOTES ||
                    colId == ColumnIdentifier.AUDIT_LOG ||
                    colId == ColumnIdentifier.CLASSIFICATION ||
                    ((colId == ColumnIdentifier.ABER_CELL_FRACTION) && (data.getDetail(rowIndex).callType != CallDetails.CallType.SEQVAR) ||
                            colId == ColumnIdentifier.MOSAIC   ||
                            colId == ColumnIdentifier.MARK_EVENT);
        }
    }

    @Override
    public boolean isSvEvent(int index) {
        return data.isSvEvent(index);
    }

    /**
     * Returns the data's own list field, so the list belongs to the current SampleCallData and is
     * replaced by the next setData.
     */
    public List<SvEventDetails> getAllSv() {
        return data.svEventDetails;
    }

    @Override
    public SvEventDetails getSvEvent(int index) {
        return data.getSvEvent(index);
    }

    public Optional<Pair<Integer, SvEventDetails>> findSvCallById( UUID svEventId ) {
        return data.findSvCallById( svEventId );
    }

    @Override
    public EventDetails getEventDetail(int index) {
        return data.getEventDetail(index);
    }

    @Override
    public int getCount() {
        return data.getCount();
    }

    @Override
    public SampleCallModelColumnManager getColumnManager() {
        return columnManager;
    }

    /**
     * Compares the unwrapped values with TableSorter.COMPARABLE_COMPARATOR instead of going
     * through DataValue.compareTo.
     */
    static final Comparator<DataValue> DefaultDataValueComparator = new Comparator<DataValue>() {
        @Override public int compare(DataValue o1, DataValue o2) {
            return TableSorter.COMPARABLE_COMPARATOR.compare(o1.getValue(), o2.getValue());
        }
    };

    /**
     * Cell value for delegated columns, pairing a comparable value with the event's regions and
     * details so a renderer or sorter can use either.
     */
    public static abstract class DataValue<K extends Comparable<K>> implements Comparable<DataValue<K>> {
        public abstract K getValue();
        public abstract List<ChromosomeRegion> getRegions();
        public abstract EventDetails getDetails();
        /**
         * Nulls sort first: a value against null gives 1, null against a value gives -1, and two
         * nulls give 0.
         */
        public int compareTo(@NotNull DataValue<K> o) {
            if (this.getValue() != null && o.getValue() != null)
                return this.getValue().compareTo(o.getValue());
            if (this.getValue() != null) // .compareTo(null); return 1
                return 1;
            if (o.getValue() != null)
                return -1;
            return 0;
        }
    }

    static class DisplayRegion extends DisplayComparable<ChromosomeRegion> {
        DisplayRegion(ChromosomeRegion region, String display) {
            super(region, display);
        }
    }

    static class DisplayCompositeRegion extends DisplayComparable<CompositeChromosomeRegion> {
        DisplayCompositeRegion(CompositeChromosomeRegion compositeRegions, String display) {
            super(compositeRegions, display);
        }
    }

    /**
     * Shows its display text but sorts by the wrapped comparable, except that empty display text
     * sorts before everything. For example, a cell shown as "" comes before one shown as "7p13",
     * whatever their regions.
     */
    static class DisplayComparable<T extends Comparable<T>> implements Comparable<DisplayComparable<T>> {
        public String display;
        public T comparable;

        DisplayComparable(T comparable, String display) {
            this.comparable = comparable;
            this.display = display;
        }

        @Override
        public String toString() {
            return display;
        }

        @Override
        public int compareTo(@NotNull DisplayComparable<T> o) {
            // Two empty displays compare equal even when their comparables differ, which keeps the
            // empty-first rule consistent both ways.
            if (this.display.equals("") && o.display.equals("")) {
                return 0;
            }
            if (this.display.equals("")) {
                return -1;
            }
            if (o.display.equals("")) {
                return 1;
            }

            // Only when both displays are non-empty does the order come from the wrapped value,
            // such as a region or a composite region.
            return this.comparable.compareTo(o.comparable);
        }
    }
}
