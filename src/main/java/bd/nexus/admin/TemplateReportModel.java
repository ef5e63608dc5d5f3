/*
 * Describes one Word report template: a display name passed to BasicReport, an id, the template
 * file and the set of tags found in it. Tags are prefixed strings, and each has...Tag query checks
 * for prefix plus name, such as "I:Circos".
 */
package bd.nexus.admin;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

public class TemplateReportModel extends BasicReport {

  static final TemplateReportModel EMPTY_REPORT_TYPE = new TemplateReportModel("Cancer Report - Agilent 180K design");

  private UUID id;
  private Set<String> tags;
  private File template;

  /**
   * Built from a newly chosen file: the name is the file name without its extension, so
   * "Summary.docx" becomes "Summary", and a fresh random id is assigned.
   */
  TemplateReportModel(File template, Set<String> tags) {
    super(FilenameUtils.getBaseName(template.getName()));
    this.template = template;
    this.tags = tags;
    this.id = UUID.randomUUID();
  }

  /**
   * Built from stored data: the id is kept, no template file is set, and the tag list is copied
   * into a HashSet, which drops duplicates.
   */
  TemplateReportModel(UUID id, String templateName, List<String> tags) {
    super(templateName);
    this.id = id;
    this.tags = new HashSet<>(tags);
  }

  //Should only be used for EMPTY_REPORT_TYPE
  private TemplateReportModel(String name) {
    super(name);
  }

  public boolean hasEventTags() {
    // True if any tag has the "E:" prefix, whatever follows it.
    return tags.stream().anyMatch(tag -> tag.startsWith("E:"));
  }

  public boolean hasGuidelineVariantsTag() {
    return hasTag("T:", "Guideline Variants");
  }

  public boolean hasCircosTag() {
    return hasTag("I:", "Circos");
  }

  public boolean hasGenomicScarsTag() {
    return hasTag("I:", "Genomic Scars");
  }

  public boolean hasIdeogramTag() {
    return hasTag("I:", "Ideogram");
  }

  public boolean hasWholeGenomeTag() {
    return hasTag("I:", "Whole Genome");
  }

  private boolean hasTag(String prefix, String templateTag) {
    return tags.contains(prefix + templateTag);
  }

  Set<String> getTags() {
    return tags;
  }

  File getTemplate() {
    return template;
  }

  public UUID getId() {
    return id;
  }
}
