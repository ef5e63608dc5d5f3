/*
 * Swing panel, built on ReportPanel, that manages the Word report templates of one sample type.
 * Templates come in two ways: from the database through loadReportsFromDB, or from a user-picked
 * .docx file that TemplateValidator must accept. getReportTemplates turns every held model back
 * into a ReportTemplate with its tags as a Scala sequence. The sample type's region names are
 * gathered once at construction and given to each validation.
 */
package bd.nexus.admin;

import bd.domainentities.core.ReportTemplate;
import bd.domainentities.core.ReportTemplateFromDB;
import bd.domainentities.newregions.RegionList;
import bd.nexus.admin.templateReport.TemplateValidator;
import bd.uiutil.filechooser.BdAdvancedFileChooser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import legacy.bd.ui.DialogUtil;
import legacy.bd.util.CompletionException;

import scala.collection.JavaConversions;
import scala.collection.Seq;

class TemplateReportPanel extends ReportPanel<TemplateReportModel, TemplateReportDetails> {

  private final List<String> regionNames;

  TemplateReportPanel(SampleTypeModel sampleType) {
    super(sampleType);
    // Region names are read once here and reused for every later validation.
    this.regionNames = getRegionNames(sampleType.getRegions());
    setComboBoxSize(TemplateReportModel.EMPTY_REPORT_TYPE);
    checkButtons();
  }

  ArrayList<ReportTemplate> getReportTemplates() {
    ArrayList<ReportTemplate> wordReports = new ArrayList<>();

    for (TemplateReportModel model : getAllReports()) {
      // Tags go from a Java set to a Scala Seq for the domain type; models loaded from the
      // database have no template file, so getTemplate gives null for them.
      wordReports.add(new ReportTemplate(model.getId(),
                                            model.getName(),
                                            model.getTemplate(),
                                            JavaConversions.asScalaSet(model.getTags()).toSeq()));
    }
    return wordReports;
  }

  void loadReportsFromDB(List<ReportTemplateFromDB> templates) {
    for (ReportTemplateFromDB template : templates) {
      // The cast to Seq lets asJavaList convert the stored tags, and each database row becomes a
      // model that keeps its stored id.
      TemplateReportModel reportModel = new TemplateReportModel(template.id(),
                                                                   template.displayName(),
                                                                   JavaConversions.asJavaList(
                                                                       (Seq) template.tags()));

      addModelToPanel(reportModel);
    }
  }

  @Override
  Optional<TemplateReportModel> createNewModel() {

    Optional<TemplateReportModel> result = Optional.empty();

    BdAdvancedFileChooser fileChooser = new BdAdvancedFileChooser();
    fileChooser.setDialogTitle("Select Word Template");
    // With the all-files filter turned off, only .docx files can be picked.
    fileChooser.setAcceptAllFileFilterUsed(false);
    fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("Word (.docx)", "docx"));

    File wordTemplate = fileChooser.selectFile(TemplateReportPanel.this);

    if (wordTemplate != null) {
      TemplateValidator validator = new TemplateValidator(wordTemplate,
                                                                getSampleTypeFactors(),
                                                                regionNames,
                                                                isOgmSampleType() || isNgsSampleType());
      try {
        validator.validate();
      } catch (IOException e) {
        // I/O failures while reading the template are rethrown unchecked as CompletionException.
        throw new CompletionException(e);
      }

      if (validator.isValid()) {

        TemplateReportModel model = new TemplateReportModel(wordTemplate, validator.getFoundTags());

        // If a held report already has this name, a dialog is shown and the result stays empty, so
        // nothing is added.
        if (reportNameAlreadyExists(model.getName())) {
          displayInvalidNameDialog(model.getName());
        } else {
          result = Optional.of(new TemplateReportModel(wordTemplate, validator.getFoundTags()));
        }
      } else {
        // All validation errors are joined one per line for the dialog's detail text.
        String errorMessage = String.join("\n", validator.getErrorMessages());

        DialogUtil.displayMessageDialog(SwingUtilities.getWindowAncestor(TemplateReportPanel.this),
                                        "Unable to add template. Errors were detected when validating the report template.",
                                        errorMessage,
                                        "Invalid Template");
      }
    }
    // Empty when the chooser is cancelled, when validation fails or when the name is taken.
    return result;
  }

  @Override
  TemplateReportModel deserializeModel(String k, String v) {
    // Ignores both arguments and returns the shared placeholder model.
    return TemplateReportModel.EMPTY_REPORT_TYPE;
  }

  @Override
  TemplateReportDetails createDetails(TemplateReportModel model) {
    return new TemplateReportDetails(model);
  }

  @Override
  void updateContent(boolean editable) {
  }

  /**
   * Collects the name of each region list, in array order.
   */
  private List<String> getRegionNames(RegionList[] regionLists) {
    List<String> providedRegions = new ArrayList<>();
    for (RegionList r : regionLists) {
      providedRegions.add(r.name());
    }
    return providedRegions;
  }

}
