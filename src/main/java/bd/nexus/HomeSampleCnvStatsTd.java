/*
 * Builds HTML table-cell fragments that summarize a sample's copy-number QC: status, read and base
 * quality percentages, capture bias, HRD scores, CN and BAF quality, and %CNV and %AOH. The
 * constructor captures the sample's DNA data and its processed flag. populateTd then fills the
 * string fields, and callers read each fragment through its getter. populateStatusTd runs first
 * because its array-status cell gates every later cell group. Numeric cells are rounded, and where
 * thresholds apply they are tinted yellow or red by makeValueWithThresholds before makeTd
 * assembles the markup.
 */
package bd.nexus;

import bd.domainentities.core.BAMData;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.HRDData;
import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.sampleinfo.SampleInfoPanel;

import java.text.DecimalFormat;
import java.util.Map;

import scala.collection.JavaConversions;

class HomeSampleCnvStatsTd {

  /**
   * Background colours added as bgcolor attributes on value cells: yellow marks a warning and red
   * marks a QC failure.
   */
  private static final String YELLOW_HIGHLIGHT = "#ffff60";
  private static final String RED_HIGHLIGHT = "#ff2020";

  private final SampleTypeModel sampleType;
  private final SampleDisplayInfo displayInfo;
  private final DNASampleData dnaSampleData;
  /**
   * Read once in the constructor; both gates in populateTd and populatePercentCnvAohTd use this
   * value.
   */
  private final boolean isSampleProcessed;

  // Sample.Status
  private String statusTd = "";
  /**
   * Each *Td field holds a label cell followed by a value cell. It stays empty when its data is
   * absent or its gate is not met, so an empty getter result means no cell to show.
   */
  private String arrayStatusTd = "";
  private String qualityTd = "";
  private String pctNonusableTd = "";
  private String pctInvalidTd = "";
  private String pctMapqLt30Td = "";
  private String pctBaseqLt30Td = "";
  private String snpQualityTd = "";
  private String discardedTd = "";
  private String pctCNVTd = "";
  private String captureTd = "";
  private String pctAOHTd = "";
  private String pctGLOHTd = "";
  // HRD Info TDs
  private String hrdLohTd = "";
  private String hrdTaiTd = "";
  private String hrdLstTd = "";

  /**
   * sample.dnaData() is dereferenced immediately, so the sample must carry DNA data when this
   * object is built.
   */
  HomeSampleCnvStatsTd(Sample sample, SampleTypeModel sampleType, SampleDisplayInfo displayInfo) {
    // sampleType may be null, see hasAnyTd()
    this.sampleType = sampleType;
    this.displayInfo = displayInfo;
    this.dnaSampleData = sample.dnaData();
    this.isSampleProcessed = dnaSampleData.isProcessed();
  }

  /**
   * Reports whether a sample type was supplied; the BAM statistics and CN quality steps read their
   * thresholds from sampleType.
   */
  boolean hasAnyTd() {
    return (sampleType != null);
  }

  void populateTd() {
    populateStatusTd();

    String quality = dnaSampleData.getAttributeValue(DNASampleData.QUALITY());
    // && binds tighter than ||, so detailed cells appear when an array status exists, or when the
    // sample is processed and has a non-empty quality. A processed sample with an empty quality
    // and no array status gets only the status, %CNV and %AOH cells.
    if (!arrayStatusTd.isEmpty() || isSampleProcessed && !"".equals(quality)) {
      populateBamProcStatsTd();
      populateCaptureTd();
      populateHrdTd();
      populateCnQuality(quality);
    }
    populatePercentCnvAohTd();
  }

  private void populateStatusTd() {
    // Populate Status Td
    String statusMsg = displayInfo.getStatusMessage();
    statusTd = "<td valign='top'>" + SampleInfoPanel.i18nTranslate("Status") + ":</td><td><i>" + statusMsg + "</i></td>";
    // The array status is derived from the status message; when it is empty, arrayStatusTd stays
    // empty, and the later gates read that as no array status.
    String arrayStatus = displayInfo.getArrayStatus(statusMsg);
    arrayStatusTd = (!arrayStatus.isEmpty()) ? ("<td valign='top'>" + SampleInfoPanel.i18nTranslate("CNV Status") + ":</td><td><i>" + arrayStatus + "</i></td>") : "";
  }

  private void populateBamProcStatsTd() {
      // The Scala stats map is viewed as a java.util.Map. Its values are numeric strings, so
      // Long.parseLong throws NumberFormatException on any other text.
      Map<String, String> bamProcessingStats = JavaConversions.mapAsJavaMap(dnaSampleData.bamData().processingStats());
      if (bamProcessingStats != null) {
        String totalReads = bamProcessingStats.get(BAMData.TOTAL_READS());
        if (totalReads != null) {
          // Parsed into a double so that the percentage divisions below use floating-point
          // arithmetic.
          double total = Long.parseLong(totalReads);
          String usableReads = bamProcessingStats.get(BAMData.USABLE_READS());
          String invalidReads = bamProcessingStats.get(BAMData.INVALID_READS());
          if (usableReads != null) {
            double usable = Long.parseLong(usableReads);
            // Worked example: total 1,000,000 and usable 950,000 give 100 * 50,000 / 1,000,000 =
            // 5.00% nonusable.
            double percentNonusable = 100 * (total - usable) / total;
            String label = SampleInfoPanel.i18nTranslate("%Nonusable Reads") + ":";
            double warn = sampleType.getQcThreshold(bd.domainentities.core.SampleType.BAM_NONUSABLE_QC_WARN_THRESHOLD());
            double fail = sampleType.getQcThreshold(bd.domainentities.core.SampleType.BAM_NONUSABLE_QC_FAIL_THRESHOLD());
            pctNonusableTd = makeValueWithThresholds(label, percentNonusable, 2, warn, fail);
          }
          if (invalidReads != null) {
            double invalid = Long.parseLong(invalidReads);
            String label = SampleInfoPanel.i18nTranslate("%Invalid Reads") + ":";
            double warn = sampleType.getQcThreshold(bd.domainentities.core.SampleType.BAM_INVALID_QC_WARN_THRESHOLD());
            double fail = sampleType.getQcThreshold(bd.domainentities.core.SampleType.BAM_INVALID_QC_FAIL_THRESHOLD());
            // Invalid reads are also taken as a share of total reads, so they use the same
            // denominator as the nonusable percentage.
            pctInvalidTd = makeValueWithThresholds(label, 100 * invalid / total, 2, warn, fail);
          }
        }

        // The MAPQ and base-quality percentages use their own totals, and each is skipped when a
        // key is missing or its total is zero. For example, lt30 = 200 and total = 10,000 give
        // 2.00%.
        String qcMapqLt30 = bamProcessingStats.get(BAMData.QC_MAPQ_LT_30());
        String qcMapqTotal = bamProcessingStats.get(BAMData.QC_MAPQ_TOTAL());
        if (qcMapqLt30 != null && qcMapqTotal != null) {
          double lt30 = Long.parseLong(qcMapqLt30);
          double total = Long.parseLong(qcMapqTotal);
          if (total > 0) {
            String label = SampleInfoPanel.i18nTranslate("%Low Quality Reads") + ":";
            double warn = sampleType.getQcThreshold(bd.domainentities.core.SampleType.BAM_MAPQ_QC_WARN_THRESHOLD());
            double fail = sampleType.getQcThreshold(bd.domainentities.core.SampleType.BAM_MAPQ_QC_FAIL_THRESHOLD());
            pctMapqLt30Td = makeValueWithThresholds(label, 100 * lt30 / total, 2, warn, fail);
          }
        }

        String qcBaseqLt30 = bamProcessingStats.get(BAMData.QC_BASEQ_LT_30());
        String qcBaseqTotal = bamProcessingStats.get(BAMData.QC_BASEQ_TOTAL());
        if (qcBaseqLt30 != null && qcBaseqTotal != null) {
          double lt30 = Long.parseLong(qcBaseqLt30);
          double total = Long.parseLong(qcBaseqTotal);
          if (total > 0) {
            String label = SampleInfoPanel.i18nTranslate("%Low Quality Bases") + ":";
            double warn = sampleType.getQcThreshold(bd.domainentities.core.SampleType.BAM_BASEQ_QC_WARN_THRESHOLD());
            double fail = sampleType.getQcThreshold(bd.domainentities.core.SampleType.BAM_BASEQ_QC_FAIL_THRESHOLD());
            pctBaseqLt30Td = makeValueWithThresholds(label, 100 * lt30 / total, 2, warn, fail);
          }
        }
      }
  }

  private void populateCaptureTd() {
      String capture = dnaSampleData.getAttributeValue(DNASampleData.CAPTURE_BIAS());
      int decimalPlaces = 2;
      if (!capture.isEmpty()) {
        // The fail check uses the value rounded to two places, while the displayed text formats
        // the raw value. For example, -0.996 rounds to -1.0, reaches |c| >= 1.0 and is highlighted
        // yellow, never red; 0.994 rounds to 0.99 and is not highlighted.
        double c = (double) Math.round(Double.parseDouble(capture) * Math.pow(10, decimalPlaces)) / Math.pow(10, decimalPlaces);
        boolean captureFail = Math.abs(c) >= 1.0;
        String captureColor = captureFail ? (" bgcolor='" + YELLOW_HIGHLIGHT + "'") : "";
        captureTd = makeTd(SampleInfoPanel.i18nTranslate("Capture Bias") + ":", String.format("%." + decimalPlaces + "f", Double.parseDouble(capture)), captureColor);
      }
  }

  private void populateHrdTd() {
      HRDData hrdData = dnaSampleData.hrdData();
      // The "#" pattern prints scores with no fractional digits, using DecimalFormat's default
      // half-even rounding, so 12.5 prints as "12".
      DecimalFormat hrdScoreFormat = new DecimalFormat("#");
      double percentGLOH = hrdData.percentGLOH();
      // NaN marks an absent value; for each HRD score a NaN leaves its cell empty.
      if (!Double.isNaN(percentGLOH)) {
        pctGLOHTd = makeTd("%gLOH:", String.format("%.3f", percentGLOH), "");
      }
      double hrdLohScore = hrdData.lohData().score();
      if (!Double.isNaN(hrdLohScore)) {
        hrdLohTd = makeTd("HRD-LOH:", hrdScoreFormat.format(hrdLohScore), "");
      }
      double taiScore = hrdData.taiData().score();
      if (!Double.isNaN(taiScore)) {
        hrdTaiTd = makeTd("TAI:", hrdScoreFormat.format(taiScore), "");
      }
      double lstScore = hrdData.lstData().score();
      if (!Double.isNaN(lstScore)) {
        hrdLstTd = makeTd("LST:", hrdScoreFormat.format(lstScore), "");
      }
  }

  private void populateCnQuality(String quality) {
      if (!sampleType.isOgmVcfCn()) {
        // only for non-OgmVcfCn SampleTypes
        float percentDiscarded = dnaSampleData.percentDiscarded();
        double qcWarn = sampleType.getQcThreshold(bd.domainentities.core.SampleType.QC_WARN_THRESHOLD());
        double qcFail = sampleType.getQcThreshold(bd.domainentities.core.SampleType.QC_FAIL_THRESHOLD());
        // Needed because populateTd also reaches this point through a non-empty array status, even
        // when the quality attribute is empty.
        if (!"".equals(quality)) {
          qualityTd = makeValueWithThresholds("CN Quality:", Double.parseDouble(quality), 5, qcWarn, qcFail);
        }
        // The "-1" default makes a missing attribute parse as negative, which skips the cell; the
        // same pattern is used for %CNV and %AOH below.
        double snpQuality = Double.parseDouble(dnaSampleData.getAttributeVal(DNASampleData.SNP_QUALITY(), "-1"));
        if (snpQuality >= 0) {
          double warn = sampleType.getQcThreshold(bd.domainentities.core.SampleType.SNP_QC_WARN_THRESHOLD());
          double fail = sampleType.getQcThreshold(bd.domainentities.core.SampleType.SNP_QC_FAIL_THRESHOLD());
          snpQualityTd = makeValueWithThresholds("BAF Quality:", snpQuality, 5, warn, fail);
        }
        if (!sampleType.isExternal()) {
          discardedTd = makeTd(SampleInfoPanel.i18nTranslate("%Discarded") + ":", String.format("%.5f", percentDiscarded), "");
        }
      }
  }

  private void populatePercentCnvAohTd() {
    if (!arrayStatusTd.isEmpty() || isSampleProcessed) {
      float percentCNV = Float.parseFloat(dnaSampleData.getAttributeVal(DNASampleData.PERCENT_CNV(), "-1"));
      if (percentCNV >= 0) {
        pctCNVTd = makeTd(SampleInfoPanel.i18nTranslate("%CNV") + ":", String.format("%.5f", percentCNV), "");
      }
      float percentAOH = Float.parseFloat(dnaSampleData.getAttributeVal(DNASampleData.PERCENT_AOH(), "-1"));
      if (percentAOH >= 0) {
        // %AOH at or above Sample.PRCT_AOH_TRHESHOLD is tinted yellow; there is no red level for
        // this value.
        String aohColor = (percentAOH >= Sample.PRCT_AOH_TRHESHOLD()) ? (" bgcolor='" + YELLOW_HIGHLIGHT + "'") : "";
        pctAOHTd = makeTd(SampleInfoPanel.i18nTranslate("%AOH") + ":", String.format("%.3f", percentAOH), aohColor);
      }
    }
  }

  /**
   * Rounds to decimalPlaces and compares the rounded value, so borderline values round up into a
   * band. A threshold of zero or less disables its check, and fail takes precedence over warn.
   * Example: warn 5, fail 10 and value 9.996 at two places round to 10.00, which is shown red.
   */
  private String makeValueWithThresholds(String name, double value, int decimalPlaces, double warnThreshold, double failThreshold) {
    double roundedVal = (double) Math.round(value * Math.pow(10, decimalPlaces)) / Math.pow(10, decimalPlaces);
    boolean isFail = failThreshold > 0.0 && roundedVal >= failThreshold;
    boolean isWarn = warnThreshold > 0.0 && roundedVal >= warnThreshold;
    String color = isFail ? (" bgcolor='" + RED_HIGHLIGHT + "'") : (isWarn ? (" bgcolor='" + YELLOW_HIGHLIGHT + "'") : "");
    return makeTd(name, String.format("%." + decimalPlaces + "f", roundedVal), color);
  }

  private String makeTd(String label, String valueLabel, String color) {
    // color is either empty or a bgcolor attribute that begins with a space, and it is applied
    // only to the value cell.
    return "<td>" + label + "</td><td" + color + ">" + valueLabel + "</td>";
  }

  public String getStatusTd() {
    return statusTd;
  }

  public String getArrayStatusTd() {
    return arrayStatusTd;
  }

  public String getQualityTd() {
    return qualityTd;
  }

  public String getPctNonusableTd() {
    return pctNonusableTd;
  }

  public String getPctInvalidTd() {
    return pctInvalidTd;
  }

  public String getPctMapqLt30Td() {
    return pctMapqLt30Td;
  }

  public String getPctBaseqLt30Td() {
    return pctBaseqLt30Td;
  }

  public String getSnpQualityTd() {
    return snpQualityTd;
  }

  public String getDiscardedTd() {
    return discardedTd;
  }

  public String getPctCNVTd() {
    return pctCNVTd;
  }

  public String getCaptureTd() {
    return captureTd;
  }

  public String getPctAOHTd() {
    return pctAOHTd;
  }

  public String getPctGLOHTd() {
    return pctGLOHTd;
  }

  public String getHrdLohTd() {
    return hrdLohTd;
  }

  public String getHrdTaiTd() {
    return hrdTaiTd;
  }

  public String getHrdLstTd() {
    return hrdLstTd;
  }
}
