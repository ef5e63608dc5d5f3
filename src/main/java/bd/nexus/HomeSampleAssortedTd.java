/*
 * Builds the HTML table-cell fragments that make up one sample's row on the home page. The
 * constructor reads the sample's name, type, DNA data and processed flag once. populateTd must run
 * before the getters; until it does, every getter returns an empty string or an empty list. Each
 * optional cell is built from a has…/create… pair: the guard decides whether the cell appears, and
 * a false guard stores an empty string so callers can join the fragments without checking. The
 * sequence-variant, structural-variant and processing-info cells are lists because each yields a
 * variable number of cells.
 */
package bd.nexus;

import bd.common.util.StringUtil;
import bd.dbentities.SampleTestType;
import bd.domainentities.core.BamReference;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;
import bd.nexus.access.AccessBrowse;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.datatype.OgmAttributes;
import bd.nexus.ui.config.preferences.AccessConnectivityPreferences;
import bd.nexus.view.cn.drilldown.sampleinfo.SampleInfoPanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Holds the inputs as final fields and the generated fragments as mutable fields that only
 * populateTd and its helpers write.
 */
class HomeSampleAssortedTd {
  private final HomeHtmlImgSrcUrls imgSrcUrls;
  private final AccessConnectivityPreferences accessPrefs;
  private final Sample sample;
  private final SampleTypeModel sampleType;
  private final SampleDisplayInfo displayInfo;
  private final String sampleName;
  private final String sampleTypeName;
  private final DNASampleData dnaSampleData;
  private final boolean isSampleProcessed;
  private final DecisionTreePreClassification dtPreClassification;

  /**
   * Every fragment starts out empty, so reading a getter before populateTd yields no markup rather
   * than null.
   */
  private String sampleUriTd = "";
  private String lockTd = "";
  private String downloadTd = "";
  private String editTd = "";
  private String infoTd = "";
  private String circosTd = "";
  private String stageTd = "";
  private String oncProfileTd = "";
  private String buildTd = "";
  private String sampleTypeTd = "";
  private String dataTypeTd = "";
  private String msrRefTd = "";
  private String procTypeJoinedTd = "";
  private String dtPreClassJoinedTd = "";
  private String diploidRegionsJoinedTd = "";
  /**
   * These start as shared immutable empty lists. populateTd replaces them with new lists only when
   * the matching data exists, so an absent section stays an empty list.
   */
  private List<String> seqVarTdList = Collections.emptyList();
  private List<String> svTdList = Collections.emptyList();
  private List<String> procInfoTdList = Collections.emptyList();

  /**
   * Reads derived values eagerly, so sample and its DNA data must be non-null here.
   * DecisionTreePreClassification is built once and reused by every decision-tree cell.
   */
  HomeSampleAssortedTd(final HomeHtmlImgSrcUrls imgSrcUrls,
                       final AccessConnectivityPreferences accessPrefs,
                       final Sample sample,
                       final SampleTypeModel sampleType,
                       final SampleDisplayInfo displayInfo) {
    this.imgSrcUrls = imgSrcUrls;
    this.accessPrefs = accessPrefs;
    this.sample = sample;
    this.sampleType = sampleType;
    this.displayInfo = displayInfo;

    this.sampleName = sample.name();
    this.sampleTypeName = sample.sampleType();
    this.dnaSampleData = sample.dnaData();
    this.isSampleProcessed = dnaSampleData.isProcessed();
    this.dtPreClassification = new DecisionTreePreClassification(sample);
  }

  /**
   * Control cells are built first, then the processing-type cells, then the three list sections.
   * Each list is assigned only when its data exists; otherwise the field keeps its empty default.
   * Calling this again recomputes and overwrites every field.
   */
  void populateTd() {
    this.populateGeneralControlTd();
    this.populateGeneralProcTypeTd();

    if (this.hasSeqVarForTd()) {
      this.seqVarTdList = this.createSeqVarTdList();
    }

    if (this.hasSvForTd()) {
      this.svTdList = this.createSvTdList();
    }

    if (this.hasProcInfoForTd()) {
      this.procInfoTdList = this.createProcInfoTdList();
    }
  }

  /**
   * The sample link and the info link are always produced. The other control cells depend on lock,
   * edit, stage and processing state.
   */
  private void populateGeneralControlTd() {
    this.sampleUriTd = this.createSampleUriTd();
    this.lockTd = this.hasLockTd() ? this.createLockTd() : "";
    this.downloadTd = this.hasDownloadTd() ? this.createDownloadTd() : "";
    this.editTd = this.hasEditTd() ? this.createEditTd() : "";
    this.infoTd = this.createInfo();
    this.circosTd = this.hasCircosTd() ? this.createCircosTd() : "";
    this.stageTd = this.hasStageTd() ? this.createStageTd() : "";
    this.oncProfileTd = this.hasOncProfileTd() ? this.createOncProfileTd() : "";
  }

  private String createSampleUriTd() {
    final String sampleUri = HomeHtmlUriUtil.createSampleUri(this.sampleName);
    final String displayName = this.displayInfo.getDisplayName();
    // The link's href points to the sample URI, and the visible text is the display name from
    // SampleDisplayInfo, not the raw sample name.
    return "<td><a style='color: #365f91; font-weight: bold;' href=\"" + sampleUri + "\">" + displayName + "</a></td>";
  }

  private boolean hasLockTd() {
    return this.displayInfo.isLocked();
  }

  private String createLockTd() {
    // The tooltip text goes into the img id attribute. For example, a sample locked by X with a
    // marked classification summary yields "Locked by X; only selected variants displayed…".
    // Without such a summary it yields "Locked by X.".
    final String lockedTooltip = this.getLockedTooltip(this.displayInfo);
    final String lockImgSrcUrl = this.imgSrcUrls.getLockImgSrcUrl();
    return "<td><img id='" + lockedTooltip + "' border='0' src='" + lockImgSrcUrl + "'/></td>";
  }

  private String getLockedTooltip(final SampleDisplayInfo displayInfo) {
    final StringBuilder result = new StringBuilder("Locked by " + displayInfo.getLockedBy());
    if (displayInfo.hasMarkedClassificationSummary()) {
      result.append("; only selected variants displayed in variant count when sample has been locked.");
    } else {
      result.append(".");
    }
    return result.toString();
  }

  private boolean hasDownloadTd() {
    // A download cell needs both a lock and a locked export, so an unlocked sample never gets one,
    // even if an export exists.
    return (this.displayInfo.isLocked()) && (this.displayInfo.hasLockedExport());
  }

  private String createDownloadTd() {
    final String exportUri = HomeHtmlUriUtil.createExportUri(this.sampleName);
    final String sampleNotesImgSrcUrl = this.imgSrcUrls.getSampleNotesImgSrcUrl();
    return "<td><a href='" + exportUri + "'><img border='0' id='Detailed Events Table' src='"
        + sampleNotesImgSrcUrl + "'></a></td>";
  }

  private boolean hasEditTd() {
    // An empty editedBy string means nobody is editing; any non-empty value produces the edit
    // icon.
    return !this.displayInfo.getEditedBy().isEmpty();
  }

  private String createEditTd() {
    final String editedBy = this.displayInfo.getEditedBy();
    final String editImgSrcUrl = this.imgSrcUrls.getEditImgSrcUrl();
    return "<td><img border='0' id='currently edited by " + editedBy + "' src='" + editImgSrcUrl + "'/></td>";
  }

  private String createInfo() {
    final String infoUri = HomeHtmlUriUtil.createInfoUri(this.sampleName);
    final String infoImgSrcUrl = this.imgSrcUrls.getInfoImgSrcUrl();
    return "<td><a href=\"" + infoUri + "\"><img border='0' id='Sample Info' src='" + infoImgSrcUrl + "'/></a></td>";
  }

  private boolean hasCircosTd() {
    // Short-circuit order means the job id is read only for processed samples when Access support
    // is enabled.
    return (this.isSampleProcessed) && (this.accessPrefs.isAccessSupport()) && (this.getOgmJobPk().isPresent());
  }

  private String createCircosTd() {
    final Optional<String> optJobPk = this.getOgmJobPk();
    // This check repeats hasCircosTd's job-id condition. Called directly without a job id, the
    // method throws instead of building a link with no job.
    if (!optJobPk.isPresent()) {
      throw new UnsupportedOperationException("CircosTd requires jobPk");
    }

    // toASCIIString returns the URI with any non-ASCII characters percent-encoded, so the href
    // stays plain ASCII.
    final String circosPlotUri = AccessBrowse.getCircosPlotURI(this.accessPrefs, optJobPk.get()).toASCIIString();
    final String circosImgSrcUrl = this.imgSrcUrls.getCircosImgSrcUrl();
    return "<td><a href=\"" + circosPlotUri + "\"><img border='0' id='Launch Access Circos plot' src='"
        + circosImgSrcUrl + "'/></a></td>";
  }

  private Optional<String> getOgmJobPk() {
    // A job id that is null or empty is treated as absent, so only a non-empty factor value
    // enables the Circos cell.
    final String jobId = this.sample.factorValue(OgmAttributes.JOB_ID());
    if (StringUtil.emptyOrNull(jobId)) {
      return Optional.empty();
    }
    return Optional.of(jobId);
  }

  private boolean hasStageTd() {
    return !this.displayInfo.getStage().isEmpty();
  }

  private String createStageTd() {
    return "<td color='#00b050'>" + this.displayInfo.getStage() + "</td>";
  }

  private boolean hasOncProfileTd() {
    // The oncology profile link appears only for processed samples whose sample type is ONCOLOGY.
    // Unprocessed oncology samples get no link.
    return (this.isSampleProcessed) && (this.sampleType.getTestType() == SampleTestType.ONCOLOGY);
  }

  private String createOncProfileTd() {
    final String oncProfileUri = HomeHtmlUriUtil.createOncProfileUri(this.sampleName);
    final String oncProfImgSrcUrl = this.imgSrcUrls.getOncProfImgSrcUrl();
    return "<td><a style='color: #365f91; font-weight: bold;' href=\"" + oncProfileUri
        + "\"><img border='0' height=20 width=24 id='Oncology Profile' src='"
        + oncProfImgSrcUrl + "'/></a></td>";
  }

  /**
   * Build and sample type are always emitted. Data type, MSR reference, decision tree and diploid
   * regions depend on attributes being non-empty.
   */
  private void populateGeneralProcTypeTd() {
    this.buildTd = this.createBuildTd();
    this.sampleTypeTd = this.createSampleTypeTd();
    this.dataTypeTd = this.hasDataTypeTd() ? this.createDataTypeTd() : "";
    this.msrRefTd = this.hasMsrRefTd() ? this.createMsrRefTdIfPresent() : "";
    // Unlike the other optional cells, a missing processing setting yields an empty cell, not an
    // empty string, so the row still gets a cell in that position.
    this.procTypeJoinedTd = this.hasPocTypeJoinedTd() ? this.createProcTypeJoinedTd() : "<td></td>";
    this.dtPreClassJoinedTd = this.hasDtPreClassJoinedTd() ? this.createDtPreClassJoinedTd() : "";
    this.diploidRegionsJoinedTd = this.hasDiploidRegionsJoinedTd() ? this.createDiploidRegionsJoinedTd() : "";
  }

  private String createBuildTd() {
    return "<td>Build: "
        + this.sampleType.getBuild()
        + "</td>";
  }

  private String createSampleTypeTd() {
    final String sampleTypeUri = HomeHtmlUriUtil.createSampleTypeUri(this.sampleTypeName);
    return "<td>" + SampleInfoPanel.i18nTranslate("Sample Type")
        + ":</td><td color='lightGray'><a style='"
        + "color: #365f91; font-weight: bold;"
        + "' href=\""
        + sampleTypeUri
        + "\">   "
        + HomeHtmlForSample.escapeHtml(this.sampleTypeName)
        + "</a></td>";
  }

  private boolean hasDataTypeTd() {
    // An empty attribute value means the sample has no data type.
    final String dataType = this.dnaSampleData.getAttributeValue(DNASampleData.DATATYPE());
    return !dataType.isEmpty();
  }

  private String createDataTypeTd() {
    final String dataType = this.dnaSampleData.getAttributeValue(DNASampleData.DATATYPE());
    // The version is optional. Data type "A" with version "2" gives "<td>Data Type: A Version
    // 2</td>", and with an empty version it gives "<td>Data Type: A</td>".
    final String dataTypeVersion = this.dnaSampleData.getAttributeValue(DNASampleData.DATA_TYPE_VERSION());

    final StringBuilder tdBuilder = new StringBuilder();
    tdBuilder.append("<td>Data Type: ");
    tdBuilder.append(HomeHtmlForSample.escapeHtml(dataType));
    if (!dataTypeVersion.isEmpty()) {
      tdBuilder.append(" Version ");
      tdBuilder.append(HomeHtmlForSample.escapeHtml(dataTypeVersion));
    }
    tdBuilder.append("</td>");
    return tdBuilder.toString();
  }

  private boolean hasMsrRefTd() {
    final String ngsMsrRef = this.dnaSampleData.getAttributeValue(BamReference.ENTITY_TYPE());
    final String ogmMsrRef = this.dnaSampleData.getAttributeValue(BamReference.OGM_BAM_ENTITY_TYPE());
    // The cell is shown if either the NGS or the OGM reference attribute is non-empty.
    return (!ngsMsrRef.isEmpty()) || (!ogmMsrRef.isEmpty());
  }

  private String createMsrRefTdIfPresent() {
    // The NGS reference wins when both are set. Only when it is empty does the OGM reference fill
    // the cell. For example, NGS "" and OGM "R" give "MSR Reference: R", with the label
    // translated.
    String msrRef = this.dnaSampleData.getAttributeValue(BamReference.ENTITY_TYPE());
    if (msrRef.isEmpty()) {
      msrRef = this.dnaSampleData.getAttributeValue((BamReference.OGM_BAM_ENTITY_TYPE()));
    }

    return "<td>MSR " + SampleInfoPanel.i18nTranslate("Reference") + ": " + HomeHtmlForSample.escapeHtml(msrRef) + "</td>";
  }

  private boolean hasPocTypeJoinedTd() {
    final String procType = this.dnaSampleData.getAttributeValue(DNASampleData.PROCESSING_SETTING());
    // An empty processing-setting value is treated as no processing type.
    return !"".equals(procType);
  }

  private String createProcTypeJoinedTd() {
    final String procTypeName = this.dnaSampleData.getAttributeValue(DNASampleData.PROCESSING_SETTING());
    // The link is built from both the sample type name and the processing type name, while only
    // the name is escaped for display.
    final String procTypeUri = HomeHtmlUriUtil.createProcTypeUri(this.sampleTypeName, procTypeName);

    return "<td>" + SampleInfoPanel.i18nTranslate("Processing Type")
        + ":</td><td color='lightGray'><a style='"
        + "color: #365f91; font-weight: bold;"
        + "' href=\""
        + procTypeUri
        + "\">"
        + HomeHtmlForSample.escapeHtml(procTypeName)
        + "</a></td>";
  }

  private boolean hasDtPreClassJoinedTd() {
    return this.dtPreClassification.shouldDisplayArrayDT();
  }

  private String createDtPreClassJoinedTd() {
    // The label cell and the link cell are concatenated into one string, because this slot is a
    // single fragment rather than a list.
    final List<String> tdList = this.createCnvDecisionTreeTdList();
    return String.join("", tdList);
  }

  private boolean hasDiploidRegionsJoinedTd() {
    final String diploidRegions = this.dnaSampleData.getAttributeValue(DNASampleData.DIPLOID_REGIONS());
    return !"".equals(diploidRegions);
  }

  private String createDiploidRegionsJoinedTd() {
    final String diploidRegions = this.dnaSampleData.getAttributeValue(DNASampleData.DIPLOID_REGIONS());
    return "<td>" + SampleInfoPanel.i18nTranslate("Diploid Regions") + ":</td><td>" + HomeHtmlForSample.escapeHtml(diploidRegions) + "</td>";
  }

  private boolean hasSeqVarForTd() {
    return this.dnaSampleData.seqvarData().exists();
  }

  private List<String> createSeqVarTdList() {
    final List<String> tdList = new ArrayList<>();
    tdList.add("<td>" + SampleInfoPanel.i18nTranslate("SeqVar Status") + ":</td>");
    tdList.add("<td><i>" + this.displayInfo.getSeqVarStatus() + "</i></td>");

    if (this.displayInfo.getHasSeqvarEvents()) {
      // The status cells are always present once sequence-variant data exists. This branch adds
      // the processing type and decision tree only when events were found.
      final String seqVarSettingName = this.dnaSampleData.seqvarData().settingName().get();

      // An empty setting name skips both processing-type cells, but the decision-tree cells can
      // still be added below.
      if (!"".equals(seqVarSettingName)) {
        tdList.add("<td>" + SampleInfoPanel.i18nTranslate("SeqVar Processing Type") + ":</td>");

        // External sample types get no link to the processing type
        if (this.sampleType.isExternal()) {
          tdList.add("<td>" + HomeHtmlForSample.escapeHtml(seqVarSettingName) + "</td>");
        } else {
          // Internal sample types link to their processing type page, using the sample type name
          // and the setting name to build the URI.
          final String seqVarProcTypeUri = HomeHtmlUriUtil.createSeqVarProcTypeUri(this.sampleTypeName, seqVarSettingName);
          final String procTypeTd = "<td color='lightGray'><a style='" + "color: #365f91; font-weight: bold;" + "' href=\"" + seqVarProcTypeUri
              + "\">"
              + HomeHtmlForSample.escapeHtml(seqVarSettingName)
              + "</a></td>";
          tdList.add(procTypeTd);
        }
      }

      // Decision-tree cells come after the processing-type cells and depend on the
      // pre-classification, not on the setting name.
      if (this.dtPreClassification.shouldDisplaySeqVarDT()) {
        tdList.addAll(this.createSeqVarDecisionTreeTdList());
      }
    }

    return tdList;
  }

  private boolean hasSvForTd() {
    return this.dnaSampleData.svData().exists();
  }

  private List<String> createSvTdList() {
    final List<String> tdList = new ArrayList<>();
    tdList.add("<td>" + SampleInfoPanel.i18nTranslate("SV Status") + ":</td>");
    tdList.add("<td><i>" + this.displayInfo.getSvStatus() + "</i></td>");

    // The SV decision tree needs both recorded SV events and a pre-classification that allows
    // showing it. Otherwise only the two status cells are returned.
    if ((this.displayInfo.hasSvEvents()) && (this.dtPreClassification.shouldDisplaySvDT())) {
      tdList.addAll(this.createSvDecisionTreeTdList());
    }

    return tdList;
  }

  private List<String> createCnvDecisionTreeTdList() {
    // CNV, sequence-variant and SV cells differ only in the pre-classification type and the tree
    // name they pass to createDecisionTreeTdList.
    final DecisionTreePreClassification.preClassType cnvType = DecisionTreePreClassification.preClassType.preClassCnv;
    final String dtTypeName = this.dtPreClassification.getPreClassificationName(cnvType);
    final String dtName = this.dtPreClassification.getArrayDT();
    return this.createDecisionTreeTdList(dtTypeName, dtName);
  }

  private List<String> createSeqVarDecisionTreeTdList() {
    final DecisionTreePreClassification.preClassType seqVarType = DecisionTreePreClassification.preClassType.preClassSeqVar;
    final String dtTypeName = this.dtPreClassification.getPreClassificationName(seqVarType);
    final String dtName = this.dtPreClassification.getSeqVarDT();
    return this.createDecisionTreeTdList(dtTypeName, dtName);
  }

  private List<String> createSvDecisionTreeTdList() {
    final DecisionTreePreClassification.preClassType svType = DecisionTreePreClassification.preClassType.preClassSv;
    final String dtTypeName = this.dtPreClassification.getPreClassificationName(svType);
    final String dtName = this.dtPreClassification.getSvDT();
    return this.createDecisionTreeTdList(dtTypeName, dtName);
  }

  /**
   * Produces exactly two cells: the translated type label and a link to the decision tree. The
   * displayed name is HTML-escaped, while the raw name goes to the URI builder.
   */
  private List<String> createDecisionTreeTdList(final String dtTypeName, final String dtName) {
    final String i18nDtTypeName = SampleInfoPanel.i18nTranslate(dtTypeName);
    final String htmlDtName = HomeHtmlForSample.escapeHtml(dtName);
    final String dtUri = HomeHtmlUriUtil.createDecisionTreeUri(this.sampleTypeName, dtName);

    // Arrays.asList returns a fixed-size list. Callers copy it with addAll or join it, and never
    // add to it directly.
    return Arrays.asList(
        "<td>" + i18nDtTypeName + ":</td>",
        "<td><a style='"
            + "color: #365f91; font-weight: bold;"
            + "' href=\""
            + dtUri
            + "\">"
            + htmlDtName
            + "</a></td>"
    );
  }

  private boolean hasProcInfoForTd() {
    // Processing-info cells require a sample type and at least one processing info. An empty info
    // list leaves the field as the empty default.
    return (this.sampleType != null) && (!this.displayInfo.getProcessingInfos().isEmpty());
  }

  private List<String> createProcInfoTdList() {
    // Each info becomes one cell, in the same order as getProcessingInfos. For example, prefix
    // "Processed by ", user "U" and date "D" give "<td>Processed by <i>U</i> D</td>".
    return this.displayInfo.getProcessingInfos().stream().map(info ->
        "<td>"
            + info.prefix
            + "<i>"
            + info.user
            + "</i> "
            + info.date
            + "</td>"
    ).collect(Collectors.toList());
  }

  /**
   * The string getters return whatever populateTd last stored, or the empty default if it has not
   * run.
   */
  public String getSampleUriTd() {
    return sampleUriTd;
  }

  public String getLockTd() {
    return lockTd;
  }

  public String getDownloadTd() {
    return downloadTd;
  }

  public String getEditTd() {
    return editTd;
  }

  public String getInfoTd() {
    return infoTd;
  }

  public String getCircosTd() {
    return circosTd;
  }

  public String getStageTd() {
    return stageTd;
  }

  public String getOncProfileTd() {
    return oncProfileTd;
  }

  public String getBuildTd() {
    return buildTd;
  }

  public String getSampleTypeTd() {
    return sampleTypeTd;
  }

  public String getDataTypeTd() {
    return dataTypeTd;
  }

  public String getMsrRefTd() {
    return msrRefTd;
  }

  public String getProcTypeJoinedTd() {
    return procTypeJoinedTd;
  }

  public String getDtPreClassJoinedTd() {
    return dtPreClassJoinedTd;
  }

  public String getDiploidRegionsJoinedTd() {
    return diploidRegionsJoinedTd;
  }

  /**
   * The list getters return the field itself, not a copy. After populateTd the list is a mutable
   * ArrayList, except for the empty defaults.
   */
  public List<String> getSeqVarTdList() {
    return seqVarTdList;
  }

  public List<String> getSvTdList() {
    return svTdList;
  }

  public List<String> getProcInfoTdList() {
    return procInfoTdList;
  }
}
