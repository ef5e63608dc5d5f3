/*
 * Builds HTML table-row fragments (tr, th and td strings with no enclosing table tag) that
 * describe how a sample was processed: DNA data-loading and processing parameters,
 * sequence-variant step settings, NCN settings and pre-classification rule names. Each public
 * render method writes a section header and then hands off to private helpers. These helpers walk
 * a processing type's parameter table and each named step's StepAdapter, append rows to a
 * StringBuilder and return its string. Labels go through I18nSampleInfoLabels translation, while
 * values are appended as they come. The SampleInfo and SampleTypeModel given to the constructor
 * supply sample attributes, setting names, aneusomy and data-kind checks, and whether the
 * pre-classification block appears.
 */
package bd.nexus.view.cn.drilldown;

import bd.domainentities.core.BamReference;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.MethCnReference;
import bd.nexus.DNAProcessingType;
import bd.nexus.DecisionTreePreClassification;
import bd.nexus.SNVProcessingType;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.settings.StepAdapterBuilder;
import bd.nexus.settings.ncn.NCNParam;
import bd.nexus.settings.ncn.NCNProcessingStep;
import bd.nexus.settings.ncn.NCNProcessingType;
import bd.nexus.view.seqvarallelefreqtree.SeqVarFreqNameShortener;
import bd.uiutil.I18nSampleInfoLabels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import legacy.bd.nexcommon.settings.OperationType;
import legacy.bd.nexcommon.settings.ProcessingType;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.ui.table.ParamValue;
import legacy.bd.ui.table.ParamValues;

import scala.collection.JavaConversions;
import scala.collection.Seq;

public class ProcTypeContentRenderer {

    /**
     * Only isExternal() is read from this model, and it decides whether the DNA panel ends with
     * pre-classification rows.
     */
    private final SampleTypeModel sampleType;
    /**
     * Instance sample info read by the DNA step table (aneusomy check), the PDF report and the SNV
     * panel, even when a render method also receives its own SampleInfo argument.
     */
    private final SampleInfo info;

    /**
     * Opening of a step heading row indented 10pt; callers append the translated title and then
     * close it with "</th></tr>".
     */
    private static final String PADDED_HEADER = "<tr><th colspan='2' align='left' style ='padding-left:10pt;'>";
    private static final String HEADER = "<tr><th colspan='2' align='left'>";
    /**
     * Parameter names sit at 10pt, and shortened allele-frequency names under a group prefix sit
     * at 20pt so they nest visually below that prefix row.
     */
    private static final String TD_PNAME = "<td style ='padding-left:10pt;'>";
    private static final String TD_FILTER_NAME = "<td style ='padding-left:20pt;'>";
    /**
     * Translated once, when the class is initialised, so later changes to the translation source
     * do not affect this label.
     */
    private static final String SAMPLE_PROCESSING = i18nTranslate("SampleProcessing");
    
    public ProcTypeContentRenderer(SampleTypeModel sampleTypeModel, SampleInfo sampleInfo) {
    	this.sampleType = sampleTypeModel;
    	this.info = sampleInfo;
    }

    private static String i18nTranslate(String text) {
    	return I18nSampleInfoLabels.translate(text);
    }
    
    /**
     * Rows are emitted in a fixed order: header, optional reference genotype, at most one MSR
     * reference, data type, processing setting, data-loading block, DNA processing block, and
     * finally pre-classification for non-external sample types. Attribute reads here use the info
     * argument, not the field.
     */
    public String renderDnaProcTypePanelHtmlContent(SampleInfo info, String estimatedGender, DNAProcessingType procType, FileProcessingType fileProcType, String arrayPreclassificationLabel, String ruleName) {
        StringBuilder content = new StringBuilder();

        content.append("<tr><th colspan='2' align='left'>" + SAMPLE_PROCESSING + "</th></tr>");

        // Each getAttributeVal result is tested with isEmpty, so it must be non-null; an empty
        // value means the row is left out.
        String refGenotype = info.getSample().dnaData().getAttributeVal(DNASampleData.REF_GENOTYPE());
        if (!refGenotype.isEmpty()) { content.append("<tr><td text-allign:left>Agilent Reference:</td><td text-allign:left>" + refGenotype + "</td></tr>"); }

        String bamRef = info.getSample().dnaData().getAttributeVal(BamReference.ENTITY_TYPE());
        String methRef = info.getSample().dnaData().getAttributeVal(MethCnReference.ENTITY_TYPE());
        String ogmBamRef = info.getSample().dnaData().getAttributeVal(BamReference.OGM_BAM_ENTITY_TYPE());

        
        // Only the first non-empty reference is shown, checked in the order BAM, methylation CN,
        // OGM BAM; a sample with both a BAM and a methylation reference shows only the BAM one.
        if (!bamRef.isEmpty()) {
        	content.append(createReferenceContent(bamRef));
        } else if (!methRef.isEmpty()) {
        	content.append(createReferenceContent(methRef));
        } else if (!ogmBamRef.isEmpty()) {
        	content.append(createReferenceContent(ogmBamRef));
        }

        // With version "3", the text " Version 3" is appended after the data type name; an empty
        // version appends nothing.
        String dataTypeVersion = !info.getDataTypeVersion().isEmpty() ? " Version " + info.getDataTypeVersion() : "";

        content.append("<tr><td text-allign:left>" + i18nTranslate("DataType") + ":</td><td text-allign:left>"
                + fileProcType.getName() + dataTypeVersion + "</td></tr>");

        content.append("<tr><td text-allign:left>" + i18nTranslate("ProcessingType") + ":</td><td text-allign:left>"
                + info.getProcessingSetting() + "</td></tr>");

        // fileProcType must be non-null here, because getName is called on it in the data type row
        // above, even though the helper itself tolerates null.
        content.append(renderFileProcHtmlTable(fileProcType));

        content.append(renderDNAProcHtmlTable(estimatedGender, procType));

        if(!this.sampleType.isExternal()) {
	        content.append("<tr><th colspan='2' align='left'>" + i18nTranslate("Pre-classification") + "</th></tr>");
	        // An empty rule name is displayed as "None" so the row never shows a blank value.
	        if("".equals(ruleName)) { ruleName = "None"; }
	        // The label is a translation key chosen by the caller, and the rule name is shown
	        // untranslated.
	        content.append(" <tr><td>" + i18nTranslate(arrayPreclassificationLabel) + ":</td><td>" + ruleName + "</td></tr>");
        }
        
        return content.toString();
    }

	/**
	 * One reference row whose label is "MSR" followed by the translated word for Reference.
	 */
	private String createReferenceContent(String reference) {
		return "<tr><td text-allign:left>MSR "+i18nTranslate("Reference")+":</td><td text-allign:left>"
        		+ reference + "</td></tr>";
	}

    /**
     * Renders the type-level parameter table, then one block per step in the order returned by
     * getStepNames, skipping steps with nothing meaningful to show.
     */
    private String renderDNAProcHtmlTable(String estimatedGender, DNAProcessingType procType) {
        StringBuilder content = new StringBuilder();

        ParamValues typePVs = procType.getParamTableModel(true);
        content.append(renderTypeParamsTableHtml(typePVs, i18nTranslate("ProcessingTypeParameters")));

        for (String step : procType.getStepNames()) {
            // The gender step is skipped only for an exactly empty estimated gender; any other
            // value, including null, keeps it.
            if (step.equals("Auto Gender Detection") && "".equals(estimatedGender)) { continue; }
            if (step.equals("Aneusomy") && !info.hasAneusomyCalls()) { continue; } // Don't render Aneusomy step if there are no aneusomy calls
            content.append(renderProcTypeStepTableHtml(step, procType));
        }

        return content.toString();
    }

    /**
     * A null type yields an empty string. The header and step blocks are emitted only when the
     * type has at least one step or one parameter, so an empty type adds no lone "Data Loading
     * Parameters" heading.
     */
    private String renderFileProcHtmlTable(FileProcessingType fileProcType) {
        StringBuilder content = new StringBuilder();

        if (fileProcType != null) {
            ParamValues fTypePVs = fileProcType.getParamTableModel(true);
            String[] fStepNames = fileProcType.getStepNames();
            if (fStepNames.length > 0 || fTypePVs.getParamNames().length > 0) {
                content.append(renderTypeParamsTableHtml(fTypePVs, i18nTranslate("DataLoadingParameters")));
                for (String step : fStepNames) {
                    content.append(renderProcTypeStepTableHtml(step, fileProcType));
                }
            }
        }

        return content.toString();
    }

    /**
     * The title row is always written, even when there are no parameters. Each row pairs the
     * translated parameter name with getValue(name) concatenated as text.
     */
    private String renderTypeParamsTableHtml(ParamValues typePVs, String title) {
        StringBuilder content = new StringBuilder();

        String[] typeParamNames = typePVs.getParamNames();
        content.append("<tr><th colspan='2' align='left'>" + title + "</th></tr>");
        for (String name : typeParamNames) {
            content.append("<tr>");
            content.append("<td>" + i18nTranslate(name) + ":</td>");
            content.append("<td>" + typePVs.getValue(name) + "</td>");
            content.append("</tr>");
        }

        return content.toString();
    }

    /**
     * Step block: a heading with the adapter's translated display name, every common parameter,
     * then a "Type" row and the operation's parameters if an operation is selected. Unlike the
     * sequence-variant variant, it ignores selection flags and always writes the heading.
     */
    private String renderProcTypeStepTableHtml(String step, ProcessingType procType) {
        StringBuilder content = new StringBuilder();

        StepAdapter<?> adapter = procType.getStepAdapter(step);
        content.append(PADDED_HEADER + i18nTranslate(adapter.displayName()) + "</th></tr>");

        ParamValues pvs = adapter.getCommonParamValues();
        if (pvs.getParamNames().length > 0) {
            for (String pname : pvs.getParamNames()) {
                ParamValue pv = pvs.getByName(pname);
                content.append("<tr>");
                content.append("<td style ='padding-left:10pt;'>" + i18nTranslate(pv.getDisplayName()) + ":</td>");
                content.append("<td>" + pv.getValue() + "</td>");
                content.append("</tr>");
            }
        }

        OperationType<?> opType = adapter.getSelectedOperationType();
        if (opType != null) {
            content.append("<tr><td style ='padding-left:10pt;'>" + i18nTranslate("Type") + ":</td>"
                    + "<td>" + opType.getDisplayName() + "</td></tr>");

            ParamValues paramValues = opType.getParamTableModel();
            for (int i = 0; i < paramValues.getRowCount(); i++) {
                ParamValue pv = paramValues.getAt(i);
                content.append("<tr>");
                // Falls back to the internal name when a parameter has no display name.
                String paramName = pv.getDisplayName() == null ? pv.getName() : pv.getDisplayName();
                content.append("<td style ='padding-left:10pt;'>" + i18nTranslate(paramName) + ":</td>");

                // toString is called directly, so every operation parameter value must be non-null
                // here.
                content.append("<td>" + pv.getValue().toString() + "</td>");
                content.append("</tr>");
            }
        }

        return content.toString();
    }


    // Returns a List of selected ParamValues objects from supplied ParamValues.  The order is consistent with
    // the order in the underlying ParamValues.
    private List<ParamValue> getSelectedParamValues(ParamValues paramValues) {
        // Keeps a parameter when isSelected is null (no selection flag) or true; only an explicit
        // false drops it.
        return Arrays.stream(paramValues.getParamNames())
                .map(paramValues::getByName)
                .filter(pv -> pv.isSelected() == null || pv.isSelected())
                .collect(Collectors.toList());
    }

    /**
     * Renders only selected parameters, and omits the whole step, heading included, when neither
     * the common nor the operation list has any. The SNV filter step's common parameters and the
     * "Filter Variants" step's operation parameters are grouped by allele-frequency prefix with
     * shortened names.
     */
    private String renderSvProcTypeStepTableHtml(String step, ProcessingType procType) {
        StringBuilder content = new StringBuilder();
        StepAdapter<?> adapter = procType.getStepAdapter(step);
        ParamValues pvs = adapter.getCommonParamValues();
        List<ParamValue> selectedCommonParamValues = getSelectedParamValues(pvs);

        OperationType<?> opType = adapter.getSelectedOperationType();
        // A missing operation type becomes an empty list, so opType is only dereferenced below
        // when it is non-null.
        List<ParamValue> selectedOperationTypeParamValues = opType == null ?
                Collections.emptyList() : getSelectedParamValues(opType.getParamTableModel());

        if (!selectedCommonParamValues.isEmpty() || !selectedOperationTypeParamValues.isEmpty()) {
            content.append(PADDED_HEADER).append(i18nTranslate(adapter.displayName())).append("</th></tr>");

            // The two grouping checks use different identifiers: the builder's SNV filter step
            // name for common parameters and the literal "Filter Variants" for operation
            // parameters.
            if (step.equals(StepAdapterBuilder.SNV_FILTER_STEP())) {
                appendShortenedSeqVarParams(selectedCommonParamValues, content);
            } else {
                appendSeqVarParams(selectedCommonParamValues, content);
            }

            // The operation's "Type" row appears only when at least one of its parameters is
            // selected, so an operation with none selected is not named.
            if (!selectedOperationTypeParamValues.isEmpty()) {
                content.append("<tr>" + TD_PNAME).append(i18nTranslate("Type")).append(":")
                        .append("</td><td>").append(opType.getDisplayName()).append("</td></tr>");
                if (step.equals("Filter Variants")) {
                    appendShortenedSeqVarParams(selectedOperationTypeParamValues, content);
                } else {
                    appendSeqVarParams(selectedOperationTypeParamValues, content);
                }
            }
        }
        return content.toString();
    }

    /**
     * Parameters without an allele-frequency prefix come first as ordinary name: value rows. After
     * that, each prefix gets a heading row (no colon, no value cell) followed by its parameters,
     * with names streamlined by the same shortener instance that assigned the groups.
     */
    private void appendShortenedSeqVarParams(List<ParamValue> paramValueList, StringBuilder content) {
        SeqVarFreqNameShortener shortener = new SeqVarFreqNameShortener();
        Map<String, List<ParamValue>> paramGroups = organizeSvFilterVariantParams(paramValueList, shortener);

        // Render non-allele freq params
        List<ParamValue> nonAlleleParams = paramGroups.remove(null);
        // Removing the null key before the loop means the loop sees only prefixed groups;
        // LinkedHashMap allows a null key.
        if (nonAlleleParams != null) {
            for (ParamValue pv : nonAlleleParams) {
                content.append("<tr>");
                content.append(TD_PNAME).append(i18nTranslate(pv.getDisplayName())).append(":</td>");
                content.append("<td>").append(pv.getValue().toString()).append("</td>");
                content.append("</tr>");
            }
        }

        // Groups come out in the order each prefix was first seen. For example, A(P1), B(none),
        // C(P2), D(P1) renders B, then a P1 heading with A and D, then a P2 heading with C.
        for (Map.Entry<String, List<ParamValue>> entry : paramGroups.entrySet()) {
            String prefix = entry.getKey();
            List<ParamValue> params = entry.getValue();
            content.append("<tr>");
            content.append(TD_PNAME).append(i18nTranslate(prefix)).append("</td>");
            content.append("</tr>");
            for (ParamValue pv : params) {
                String shortName = shortener.streamlineName(pv.getDisplayName());
                content.append("<tr>");
                content.append(TD_FILTER_NAME).append(i18nTranslate(shortName)).append("</td>");
                content.append("<td>").append(pv.getValue().toString()).append("</td>");
                content.append("</tr>");
            }
        }
    }

    /**
     * Flat rendering with no grouping; each value is converted with toString, so values must be
     * non-null.
     */
    private void appendSeqVarParams(List<ParamValue> paramValueList, StringBuilder content) {
        for (ParamValue pv : paramValueList) {
            content.append("<tr>");
            content.append(TD_PNAME).append(i18nTranslate(pv.getDisplayName())).append(":</td>");
            content.append("<td>").append(pv.getValue().toString()).append("</td>");
            content.append("</tr>");
        }
    }

    // In this method we list all the parameters sorted into categories based on the parameter names.
    // There is a 'groups' entry for each allele frequency prefix, and a null entry which will map to all
    // remaining params that have no allele frequency prefix.
    // All parameters are then placed into the relevant Lists in the group Map.
    // The shortener parameter is used to determine the relevant group based on the parameter name.
    private LinkedHashMap<String, List<ParamValue>> organizeSvFilterVariantParams(List<ParamValue> freqFilterParams, SeqVarFreqNameShortener shortener) {
        LinkedHashMap<String, List<ParamValue>> groups = new LinkedHashMap<>();
        for (ParamValue param : freqFilterParams) {
            String prefix = shortener.alleleFrequencyPrefix(param.getDisplayName());
            // computeIfAbsent creates a group's list the first time its prefix appears, so
            // parameters keep their input order within each group.
            List<ParamValue> listForPrefix = groups.computeIfAbsent(prefix, p -> new ArrayList<>());
            listForPrefix.add(param);
        }
        return groups;
    }

    /**
     * Builds the report from the instance info. The processing section appears only when a DNA
     * processing type exists, and in that case the file processing type must be non-null.
     * Pre-classification rows always follow, one for each data kind the sample has.
     */
    public String renderProcTypePdfReport() {
        StringBuilder content = new StringBuilder();

        String estimatedGender = info.getEstimatedGender();
        FileProcessingType fileProcType = info.getFileProcType();
        DNAProcessingType procType = info.getProcessingType();

        if (procType != null) {
            content.append("<tr><th colspan='2' align='left'>").append(SAMPLE_PROCESSING).append("</th></tr>");
            // The label is literal and untranslated, and unlike the panel no version is appended.
            content.append("<tr><td>Data Type:</td><td>").append(fileProcType.getName()).append("</td></tr>");

            content.append(renderFileProcHtmlTable(fileProcType));
            content.append(renderDNAProcHtmlTable(estimatedGender, procType));
        }

        content.append("<div>");
        // All three rule names are read up front, including for data kinds the sample lacks; only
        // the rows are conditional.
        DecisionTreePreClassification dtPreClassification = new DecisionTreePreClassification(info.getSample());
        String arrayDT = dtPreClassification.getArrayDT();
        String seqVarDT = dtPreClassification.getSeqVarDT();
        String svDT = dtPreClassification.getSvDT();
        content.append("<tr><th colspan='2' align='left'>Pre-classification</th></tr>");
        if (info.getSample().hasArrayData()) {
            content.append(renderProcTypePreClassificationContent(dtPreClassification, arrayDT,
                    DecisionTreePreClassification.preClassType.preClassCnv));
        }
        if (info.getSample().hasSeqVarData()) {
            content.append(renderProcTypePreClassificationContent(dtPreClassification, seqVarDT,
                    DecisionTreePreClassification.preClassType.preClassSeqVar));
        }
        if (info.getSample().hasSvData()) {
            content.append(renderProcTypePreClassificationContent(dtPreClassification, svDT,
                    DecisionTreePreClassification.preClassType.preClassSv));
        }
        content.append("</div>");

        return content.toString();
    }

    /**
     * A null or empty rule name is shown as "None", and the row label comes from the
     * pre-classification object for the given type.
     */
    private String renderProcTypePreClassificationContent(DecisionTreePreClassification dtPreClassification,String ruleName, DecisionTreePreClassification.preClassType preClassType) {
        StringBuilder content = new StringBuilder();

        if((ruleName == null) || "".equals(ruleName)) { ruleName = "None"; }
        content.append(" <tr><td>").append(dtPreClassification.getPreClassificationName(preClassType)).append(":</td><td>").append(ruleName).append("</td></tr>");
        return content.toString();
    }

    /**
     * The header carries an "(NCN)" suffix and is followed by the type name and its translated
     * parameter table. Each step, in sequence order, gets an untranslated name heading, its step
     * parameters, an optional "Type" row and then its operation parameters.
     */
    public String renderNcNProcessingTypePanelHtmlContent(NCNProcessingType processingType) {
        StringBuilder content = new StringBuilder();

        content.append(HEADER).append(SAMPLE_PROCESSING)
                .append(" (NCN)").append("</th></tr>");

        content.append("<tr><td text-allign:left>").append(i18nTranslate("ProcessingType"));
        content.append(":</td><td text-allign:left>").append(processingType.name()).append("</td></tr>");

        content.append(renderNCNSettingsParams(processingType.params(), i18nTranslate("ProcessingTypeParameters")));

        // JavaConversions.seqAsJavaList presents the Scala Seq as a java.util.List so it can drive
        // a for-each loop.
        for (NCNProcessingStep step : JavaConversions.seqAsJavaList(processingType.steps())) {
            content.append(HEADER).append(step.name()).append("</th></tr>");
            content.append(renderNCNSettingsParams(step.stepParams(), null));

            if (step.operation().isDefined()) {
                content.append("<tr><td text-allign:left>").append(i18nTranslate("Type"));
                // operation is a Scala Option, and get is reached only after isDefined confirms a
                // value; that value is cast to String.
                content.append(":</td><td text-allign:left>").append((String) step.operation().get()).append("</td></tr>");
            }
            content.append(renderNCNSettingsParams(step.operationParams(), null));
        }

        return content.toString();
    }

    /**
     * A null title writes no header row, which lets step-level parameters sit directly under their
     * step heading. Names are translated and values use toString, so they must be non-null.
     */
    private String renderNCNSettingsParams(Seq<NCNParam> params, String title) {
        StringBuilder content = new StringBuilder();
        if (title != null) {
            content.append(HEADER).append(title).append("</th></tr>");
        }
        for ( NCNParam ncnParam : JavaConversions.seqAsJavaList(params)) {
            content.append("<tr>");
            content.append("<td>").append(i18nTranslate(ncnParam.name())).append(":</td>");
            content.append("<td>").append(ncnParam.value().toString()).append("</td>");
            content.append("</tr>");
        }
        return content.toString();
    }
    
    /**
     * The SNV setting row reads the instance info field, not the sampleInfo argument. The type
     * parameter table appears only when it has rows, unlike the DNA path, and each step goes
     * through the selection-aware renderer, so empty steps vanish.
     */
    public String renderSvProcTypePanelHtmlContent(SampleInfo sampleInfo, SNVProcessingType snvProcessingType) {
        StringBuilder content = new StringBuilder();

        content.append("<tr><th colspan='2' align='left'>").append("SNV Processing").append("</th></tr>");

        content.append("<tr><td text-allign:left>" + i18nTranslate("SNV ProcessingType") + ":</td><td text-allign:left>"
                + info.getSnvProcessingSetting() + "</td></tr>");

        ParamValues typePVs = snvProcessingType.getParamTableModel(true);
        if(typePVs.getRowCount() != 0) {
            content.append(renderTypeParamsTableHtml(typePVs, i18nTranslate("SNV ProcessingTypeParameters")));
        }
        for (String step : snvProcessingType.getStepNames()) {
            content.append(renderSvProcTypeStepTableHtml(step, snvProcessingType));
        }

        return content.toString();
    }
}
