/*
 * Writes a list of samples as a tab-separated table: a '#' comment with the sample count, a header
 * record, then one record per sample. Columns are gathered in the shared valueList buffer and
 * flushed with writeRecord. The constructor scans the samples once into a SampleDataUsage, whose
 * flags decide whether the HRD, BAM QC and capture-bias column groups appear. Header and rows read
 * the same flags and the same factor-name array, so the added column groups stay in the same
 * order. export closes the writer when it finishes, so each CsvWriter is used for one export.
 */
package bd.nexus;

import bd.domainentities.core.BAMData;
import bd.domainentities.core.CNEventClassificationModel;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.HRDData;
import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.sampleinfo.BamQCStats;
import bd.uiutil.I18nHomepageLabels;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import legacy.bd.util.CompletionException;

import scala.collection.JavaConversions;

class SampleInfoExporter {

    /**
     * Samples in output order; the scan in the constructor and both export passes (header and
     * rows) walk this same list.
     */
    private final List<Sample> samples;
    /**
     * Computed once in the constructor, so header and row builders see identical column-group
     * decisions.
     */
    private final SampleDataUsage sampleDataUsage;
    /**
     * Reusable buffer for the record being built; export fills it with the header and then clears
     * it before each sample row, so every writeRecord call sees exactly one record.
     */
    private final List<String> valueList = new ArrayList<>();
    
    SampleInfoExporter(List<Sample> samples) {
        this.samples = samples;
        this.sampleDataUsage = getSampleDataUsage(samples);
    }
    
    private void addValues(String...elements) {
        Collections.addAll(valueList, elements);
    }
    
    /**
     * Builds the factor column set as the union, over every sample's type, of factor names marked
     * visible on the home view, minus the display-name factor. Samples whose type lookup returns
     * null contribute nothing. Column order follows HashSet iteration, so export keeps the
     * returned array and passes it to getFactors to keep cells under the right headers.
     */
    private String[] getFactorNames() {
        Set<String> factorSet = new HashSet<>();
        for (Sample s: samples) {
            SampleTypeModel t = SampleTypeModel.getSampleType(s.sampleType());
            if (t != null) {
                for (String f: t.getFactorNames()) {
                    if (t.getFactorHomeVisibility(f)) {
                        if (!f.equals(SampleTypeModel.DISPLAY_NAME_FACTOR))
                            factorSet.add(f);
                    }
                }
            }
        }
        return factorSet.toArray(new String[factorSet.size()]);
    }

    /** Returns a SampleDataUsage tally indicating whether this dataset contains any entries for the given Sample properties. */
    private static SampleDataUsage getSampleDataUsage(final List<Sample> samples) {
        // Each flag is only tested while still false, so once a sample sets it, later samples skip
        // that check.
        boolean bamQcUsed = false;
        boolean bamCaptureBiasUsed = false;
        boolean containsHrdData = false;

        for(Sample sample : samples) {
            final BAMData bamData = sample.dnaData().bamData();
            // Samples without BAM data can set neither BAM flag, even if they carry a capture-bias
            // attribute.
            if (bamData != null) {
                if (!bamQcUsed) {
                    final Map<String, String> bamProcessingStats = JavaConversions.mapAsJavaMap(bamData.processingStats());
                    bamQcUsed = bamProcessingStats != null && !bamProcessingStats.isEmpty();
                }

                if (!bamCaptureBiasUsed) {
                    final String captureBias = sample.dnaData().getAttributeValue(DNASampleData.CAPTURE_BIAS());
                    bamCaptureBiasUsed = captureBias != null && !captureBias.isEmpty();
                }
            }

            if (!containsHrdData) {
                final HRDData hrdData = sample.dnaData().hrdData();
                final double hrdLohScore = hrdData.lohData().score();
                final double taiScore = hrdData.taiData().score();
                final double lstScore = hrdData.lstData().score();
                // Any one non-NaN score among LOH, TAI and LST is enough; percentGLOH is not
                // consulted here. For example, scores (NaN, 12, NaN) set the flag.
                if (!Double.isNaN(hrdLohScore) || !Double.isNaN(taiScore) || !Double.isNaN(lstScore))
                    containsHrdData = true;
            }

            // Stop scanning once all three groups are known to be needed; no later sample can
            // change the result.
            if (bamQcUsed && bamCaptureBiasUsed && containsHrdData)
                break;
        }
        return new SampleDataUsage(bamQcUsed, bamCaptureBiasUsed, containsHrdData);
    }

    /**
     * Null or empty input gives an empty cell; otherwise the text is parsed and re-formatted, e.g.
     * "0.4567" with "%.2f" gives "0.46". Non-numeric text throws NumberFormatException from
     * Double.parseDouble.
     */
    private String formatStringAsDouble(final String stringValue, final String format) {
        if (stringValue != null && stringValue.length() > 0) {
            return String.format(format, Double.parseDouble(stringValue));
        } else return "";
    }
    
    void export(CsvWriter w, HPOAccessor acc) {
        w.setDelimiter('\t');
        w.setComment('#');
        try {
            // The '#' comment set above makes this a comment line ahead of the header record.
            w.writeComment(samples.size() + " samples in query result.");
            addValues("Sample Name", "Stage",
                    "Locked By", "Edited By",
                    "Status", "Array Status", "CN Quality", "BAF Quality",
                    "%Discarded", "%CNV", "%AOH");
            String[] factorNames = getFactorNames();

            if (sampleDataUsage.hrdDataFound)
                addValues("HRD-LOH", "TAI", "LST", "%gLOH");

            if (sampleDataUsage.bamQcUsed)
                addValues(BamQCStats.qcStatColumnNames());

            if (sampleDataUsage.bamCaptureBiasUsed)
                addValues(I18nHomepageLabels.CAPTURE_BIAS);

            addValues(
                     "Sample Type", "Data Type", "Data Type Version", "Processing Type",
                    "Decision Tree", "Diploid Regions",
                    "SeqVar Status", "SeqVar Setting", "SeqVar Decision Tree");

            addValues(factorNames);
            
            addValues("User", "Date", "Event Classifications");
            // The header gets this final column if at least one sample is locked; rows only fill
            // it for locked samples that have a marked summary, so other rows end one cell
            // earlier.
            if (samples.stream().anyMatch(Sample::isLocked))
                addValues("Selected Classifications");
            
            // valueList is not cleared before the header is built, so it must be empty here for
            // the header record to hold only the names added above.
            w.writeRecord(valueList.toArray(new String[0]));
            for (Sample s: samples) {
                // Reset the shared buffer so this row does not carry the header or the previous
                // sample's cells.
                valueList.clear();
                SampleTypeModel t = SampleTypeModel.getSampleType(s.sampleType());
                SampleDisplayInfo displayInfo = new SampleDisplayInfo(s, t, acc);

                String statusMsg = "", arrayStatus="", quality="",
                        bafQuality="",
                        discarded="", percentCNV="", percentAOH="";
                

                // With no sample type model, status, array status and all quality columns stay
                // blank.
                if (t != null) {
                    statusMsg = displayInfo.getStatusMessage();
                    arrayStatus = displayInfo.getArrayStatus(statusMsg);
                    
                    final String q = s.dnaData().getAttributeValue(DNASampleData.QUALITY());
                    // Quality columns are filled when the data is processed and the quality
                    // attribute is not the empty string (a null q still passes this test), or when
                    // there is an array status. A null or empty q then gives a blank quality cell
                    // instead of a parse error.
                    if ((s.dnaData().isProcessed() && !"".equals(q)) || !arrayStatus.isEmpty()) {
                        quality = (q == null || q.isEmpty())?"": String.format("%.5f", Double.parseDouble(q));
                        final String bq = s.dnaData().getAttributeVal(DNASampleData.SNP_QUALITY());

                        bafQuality = bq.isEmpty()?"": String.format("%.5f", Double.parseDouble(bq));
                        discarded = String.format("%.5f", s.dnaData().percentDiscarded());

                        final String pctCNVAttr = s.dnaData().getAttributeVal(DNASampleData.PERCENT_CNV());
                        // Percent CNV is parsed as float and printed with five decimals; percent
                        // AOH below uses three.
                        percentCNV = pctCNVAttr.isEmpty()?"": String.format("%.5f", Float.parseFloat(pctCNVAttr));
                        
                        final String pctAOHAttr = s.dnaData().getAttributeVal(DNASampleData.PERCENT_AOH());
                        percentAOH = pctAOHAttr.isEmpty()?"": String.format("%.3f", Float.parseFloat(pctAOHAttr));
                    }
                }
                String seqVarStatus="", seqVarSetting="", seqVarDT="";
                // SeqVar cells stay blank unless SeqVar data exists; setting and decision tree
                // also need SeqVar events.
                if (s.dnaData().seqvarData().exists()) {
                    seqVarStatus = displayInfo.getSeqVarStatus();
                    seqVarSetting = displayInfo.getHasSeqvarEvents()?(String) s.dnaData().seqvarData().settingName().get():"";
                    seqVarDT = displayInfo.getHasSeqvarEvents()?s.dnaData().seqvarData().getSeqVarDecisionTreeName():"";
                }
                
                // With no type model there are no processing infos, so the User and Date cells
                // become empty strings.
                List<SampleDisplayInfo.ProcessingInfo> infos = t != null
                        ? displayInfo.getProcessingInfos() : Collections.emptyList();
                
                addValues(displayInfo.getDisplayName(), displayInfo.getStage(),
                                 displayInfo.getLockedBy(), displayInfo.getEditedBy(),
                                 statusMsg, arrayStatus, quality,
                                 bafQuality, discarded, percentCNV, percentAOH);

                if(sampleDataUsage.hrdDataFound) {
                    final HRDData hrdData = s.dnaData().hrdData();
                    // Pattern "#" prints the score rounded to a whole number with DecimalFormat's
                    // default half-even rounding, e.g. 17.6 gives "18" and 12.5 gives "12"; NaN
                    // scores become blank cells.
                    final DecimalFormat hrdScoreFormat = new DecimalFormat("#");

                    final double hrdLohScore = hrdData.lohData().score();
                    final double taiScore = hrdData.taiData().score();
                    final double lstScore = hrdData.lstData().score();
                    final String hrdLohExport = Double.isNaN(hrdLohScore) ? "" : hrdScoreFormat.format(hrdLohScore);
                    final String taiExport = Double.isNaN(taiScore) ? "" : hrdScoreFormat.format(taiScore);
                    final String lstExport = Double.isNaN(lstScore) ? "" : hrdScoreFormat.format(lstScore);
                    final String percentGLohExport = Double.isNaN(hrdData.percentGLOH()) ? "" : String.format("%.3f", hrdData.percentGLOH());

                    addValues(hrdLohExport, taiExport, lstExport, percentGLohExport);
                }

                if(sampleDataUsage.bamQcUsed) {
                    String pctNonUsableReads = ""; String pctInvalidReads = ""; String pctLowQualityReads = ""; String pctLowQualityBases = "";

                    final BAMData bamData = s.dnaData().bamData();
                    // Samples without BAM data still add four blank cells so later columns keep
                    // their positions.
                    if (bamData != null) {
                        final Map<String, String> bamProcessingStats = JavaConversions.mapAsJavaMap(s.dnaData().bamData().processingStats());
                        final BamQCStats qcStats = new BamQCStats(bamProcessingStats);

                        final Map<String, String> formattedStatsMap = qcStats.getDefinedFormattedNameValueStrings("%.2f");
                        pctNonUsableReads = formattedStatsMap.get(I18nHomepageLabels.PCT_NONUSABLE_READS);
                        pctInvalidReads = formattedStatsMap.get(I18nHomepageLabels.PCT_INVALID_READS);
                        pctLowQualityReads = formattedStatsMap.get(I18nHomepageLabels.PCT_LOW_QUALITY_READS);
                        pctLowQualityBases = formattedStatsMap.get(I18nHomepageLabels.PCT_LOW_QUALITY_BASES);
                    }

                    addValues(pctNonUsableReads, pctInvalidReads, pctLowQualityReads, pctLowQualityBases);
                }

                if (sampleDataUsage.bamCaptureBiasUsed) {
                    final String captureBias = s.dnaData().getAttributeValue(DNASampleData.CAPTURE_BIAS());

                    addValues(formatStringAsDouble(captureBias, "%.2f"));
                }

                addValues(s.sampleType(),
                        s.dnaData().getAttributeValue(DNASampleData.DATATYPE()),
                        s.dnaData().getAttributeValue(DNASampleData.DATA_TYPE_VERSION()),
                        s.dnaData().getAttributeValue(DNASampleData.PROCESSING_SETTING()),
                        s.dnaData().getArrayDecisionTreeName(),
                        s.dnaData().getAttributeValue(DNASampleData.DIPLOID_REGIONS()),
                        seqVarStatus, seqVarSetting, seqVarDT);
                
                // One cell per entry in factorNames, in the same order as the header's factor
                // columns.
                addValues(getFactors(s, t, factorNames, displayInfo));
                
                // Users and dates are joined in the same info order, so the nth user matches the
                // nth date; each user is preceded by its info's prefix.
                final String userVals = infos.stream()
                        .map(info -> info.prefix + info.user).collect(Collectors.joining(";"));
                final String dateVals = infos.stream()
                        .map(info -> info.date).collect(Collectors.joining(";"));
                final CNEventClassificationModel[] classifications = t==null ? new CNEventClassificationModel[0]
                        : t.getEventClassifications();
                final Map<String, Integer> summary = displayInfo.getClassificationSummary();
                final String events = renderClassifications(classifications, summary);

                addValues(userVals, dateVals, events);
                if (s.isLocked() && displayInfo.hasMarkedClassificationSummary()) {
                    addValues(renderClassifications(classifications, displayInfo.getMarkedClassificationSummary()));
                }
                w.writeRecord(valueList.toArray(new String[0]));
            }
        } catch (IOException e) {
            // Write failures are rethrown unchecked; the finally block closes the writer on this
            // path and on any runtime exception from number parsing.
            throw new CompletionException(e);
        } finally {
            w.close();
        }
    }

    /**
     * Lists every classification the model defines, in model order, as "name:count," using 0 when
     * the summary lacks the name, then appends the count stored under the empty-string key as
     * Unclassified. For example, classifications Gain and Loss with summary {Gain=3, ""=2} give
     * "Gain:3,Loss:0,Unclassified:2"; an empty array gives just "Unclassified:n".
     */
    private String renderClassifications(final CNEventClassificationModel[] classifications, final Map<String, Integer> summary) {
        final scala.collection.mutable.StringBuilder result = new scala.collection.mutable.StringBuilder();
        for (CNEventClassificationModel ent: classifications) {
            final Integer value = summary.get(ent.name());
            String displayValue = value == null ? "0" : value.toString();
            result.append(ent.name())
                    .append(":")
                    .append(displayValue)
                    .append(",");
        }
        final Integer value = summary.get("");
        String displayValue = value == null ? "0" : value.toString();
        result.append("Unclassified:")
                .append(displayValue);
        return result.toString();
    }



    /**
     * Returns an array the length of factorNames, with null left where the type is missing, the
     * value is null or blank, or the factor is hidden for this sample's type. Positions therefore
     * always line up with the header factor columns.
     */
    private String[] getFactors(Sample s, SampleTypeModel t,
                                String[] factorNames, SampleDisplayInfo displayInfo) {
        String[] result = new String[factorNames.length];
        if (t != null) {
            for (int i = 0; i < factorNames.length; i++) {
                String facName = factorNames[i];
                String value = s.factorValue(facName);
                if (value != null && value.trim().length() > 0
                        && t.getFactorHomeVisibility(facName)) {

                    // Phenotype factors are expanded into readable labels with weights instead of
                    // the raw stored value.
                    if (facName.equals(Sample.PHENOTYPES()))
                        value = renderPhenotypes(displayInfo.getPhenotypeInfos(value));
                    result[i] = value;
                }
            }
        }
        return result;
    }

    /**
     * Joins items with ", ", each as its label, or its id when the label is empty, followed by "
     * (Weight=expressivity)". Two items, one labelled L and one with only id I, give "L
     * (Weight=e1), I (Weight=e2)". An empty array gives an empty string.
     */
    private String renderPhenotypes(SampleDisplayInfo.PhenotypeInfo[] infos) {
        scala.collection.mutable.StringBuilder phenoValBuilder = new scala.collection.mutable.StringBuilder();
        for (int itemInd = 0; itemInd < infos.length; itemInd++) {
            SampleDisplayInfo.PhenotypeInfo item = infos[itemInd];
            if (itemInd != 0)
                phenoValBuilder.append(", ");

            if (!item.label.isEmpty()){
                phenoValBuilder.append(item.label);
            } else {
                phenoValBuilder.append(item.id);
            }

            phenoValBuilder.append(" (")
                           .append("Weight")
                           .append("=")
                           .append(item.expressivity)
                           .append(")");
        }
        return phenoValBuilder.toString();
    }

    /**
     * Three flags fixed at construction: whether any sample has BAM processing stats, a
     * capture-bias value, or at least one HRD score.
     */
    private static class SampleDataUsage {
        private final boolean bamQcUsed;
        private final boolean bamCaptureBiasUsed;
        private final boolean hrdDataFound;


        public SampleDataUsage(final boolean bamQcUsed, final boolean bamCaptureBiasUsed, final boolean hrdDataFound) {
            this.bamQcUsed = bamQcUsed;
            this.bamCaptureBiasUsed = bamCaptureBiasUsed;
            this.hrdDataFound = hrdDataFound;
        }
    }
}
