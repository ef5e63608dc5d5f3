/*
 * Checks the merge tags in a Word template against the tags it may use: sample attributes, event
 * columns, region names, table tags and image tags. It records an error message for each problem
 * and a set of accepted tags. validate() opens the file with Apache POI and walks the body
 * paragraphs, then the default header and footer, then every paragraph in each top-level table
 * cell, sending each run to a check chosen by its tag prefix. Results build up in the fields and
 * are never cleared, so read isValid, getFoundTags and getErrorMessages after validate; a second
 * validate call appends to them.
 */
package bd.nexus.admin.templateReport;

import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

public class TemplateValidator extends TemplateReportParser {
    private final File wordTemplate;
    /**
     * Holds each accepted tag with its prefix, such as "S:" plus the attribute name, so a tag used
     * many times appears once.
     */
    private final Set<String> foundTags;
    private final SampleTags sampleLevelTags;
    /**
     * Only grows; isValid reports true exactly when nothing was added here.
     */
    private final ArrayList<String> errorMessages;
    private final TemplateTableTags templateTableTags;
    private final TemplateImageTags templateImageTags;
    private final List<String> regionNames;

    /**
     * sampleTypeFactors and isOgmOrNgs only shape the SampleTags lookup; regionNames is kept as
     * given and serves as extra valid event-tag names.
     */
    public TemplateValidator(File wordTemplate, String[] sampleTypeFactors, List<String> regionNames, boolean isOgmOrNgs) {
        this.wordTemplate = wordTemplate;
        this.foundTags = new HashSet<>();
        this.sampleLevelTags = new SampleTags(sampleTypeFactors, isOgmOrNgs);
        this.regionNames = regionNames;
        this.errorMessages = new ArrayList<>();
        this.templateTableTags = new TemplateTableTags();
        this.templateImageTags = new TemplateImageTags();
    }

    public void validate() throws IOException {
		try (FileInputStream stream = new FileInputStream(wordTemplate)) {
            XWPFDocument docx = new XWPFDocument(stream);
			// docx.getParagraphs() gives body-level paragraphs only, so table content is walked
			// separately below with its column count.
			validateTags(docx.getParagraphs());
			validateHeaderFooter(docx.getHeaderFooterPolicy().getDefaultHeader());
			validateHeaderFooter(docx.getHeaderFooterPolicy().getDefaultFooter());
			
			for (XWPFTable tbl : docx.getTables()) {
				for (XWPFTableRow row : tbl.getRows()) {
					// The cell count is taken per row and given to every run in that row, so a row
					// of three cells checks each of its table tags against 3.
					int numberOfCols = row.getTableCells().size();
					
					for (XWPFTableCell cell : row.getTableCells()) {
						for (XWPFParagraph paragraph : cell.getParagraphs()) {
							// Table paragraphs skip repeat tracking; their non-table tags are
							// checked with event tags allowed.
							validateTableParagraph(paragraph.getRuns(), numberOfCols);
						}
					}
				}
			}
        }  
	}

	/**
	 * Each call starts outside a repeat section, so the body, header and footer track repeats
	 * independently. A paragraph takes the first matching branch only: repeat, variant
	 * interpretation, table tag, image tag, then ordinary. For paragraphs [repeat, event tag,
	 * repeat, event tag] the first event tag is allowed and the second is reported.
	 */
	private void validateTags(List<XWPFParagraph> paragraphs) {
		boolean isWithinRepeatSection = false;
        for (XWPFParagraph paragraph : paragraphs) {
            List<XWPFRun> allRuns = paragraph.getRuns();
            // Paragraphs with no run list are skipped without affecting the repeat flag.
            if (allRuns == null) {
                continue;
            }
			if (containsRepeatTag(allRuns)) {
				validateRepeatParagraph(allRuns);
				// Repeat tags open and close a section alternately
				isWithinRepeatSection = !isWithinRepeatSection;
			} else if (isVariantInterpretationParagraph(paragraph)) {
				validateVariantInterpretationParagraph(allRuns, isWithinRepeatSection);
			} else if (isTableTagParagraph(paragraph)) {
				validateTableTagParagraph(allRuns, isWithinRepeatSection);
			} else if (isImageTagParagraph(paragraph)) {
				validateImageTagParagraph(allRuns, isWithinRepeatSection);
			} else {
				validateParagraph(allRuns, isWithinRepeatSection);
			}
        }
	}

    /**
     * A null header or footer means the template has none, so nothing is checked.
     */
    private void validateHeaderFooter(XWPFHeaderFooter headerFooter) {
    	if (headerFooter == null) {
    		return;
		}

        // Anything that is not an XWPFHeader is labelled a footer in messages.
        String location = headerFooter instanceof XWPFHeader ? "header" : "footer";  
        boolean validHeaderFooterStructure = true;
        for (IBodyElement element : headerFooter.getBodyElements()) {
            // One error is added per content control whose text holds both « and »; if any is
            // found, the tags in this header or footer are not checked at all.
            if (element instanceof XWPFSDT) {
				String text = ((XWPFSDT) element).getContent().getText();
                if (text.contains("«") && text.contains("»")) {
                    errorMessages.add("Invalid " + location + " found. Content controls found in the " + location + "  will cause tags to not be replaced correctly.");
                    validHeaderFooterStructure = false;
                }
            }
        }
        
        if (validHeaderFooterStructure) {
			validateTags(headerFooter.getParagraphs());
		}
    }
    
	/**
	 * Whitespace-only runs are allowed; the loop stops at the first other non-repeat text, so each
	 * paragraph yields at most one error.
	 */
	private void validateRepeatParagraph(List<XWPFRun> allRuns) {
		for (XWPFRun run : allRuns) {
			String text = run.text();
			if (text.trim().length() > 0 && !isRepeatTag(text)) {
				errorMessages.add("Repeat tag should be in its own paragraph. Found " + text + " in the same paragraph as a repeat tag."
						+ " Please update the nearby spacing of the repeat tag to resolve the error.");
				break;
			}
		}
	}

	/**
	 * Inside a repeat section the tag is recorded as found even when the own-paragraph error is
	 * also reported; outside, only the error is added.
	 */
	private void validateVariantInterpretationParagraph(List<XWPFRun> allRuns, boolean isWithinRepeatSection) {
		if (isWithinRepeatSection) {
			for (XWPFRun run : allRuns) {
				String text = run.text();
				if (text.trim().length() > 0 && !isVariantInterpretationTag(text)) {
					errorMessages.add("Variant Interpretation tag should be in its own paragraph. "
									+ "Please update the nearby spacing of the Variant Interpretation tag to resolve the error.");
					break;
				}
			}
			this.foundTags.add("E:Variant Interpretation");
		} else {
			String errorMessage = "An Event level tag (Variant Interpretation) was found outside of a table or repeat block";
			this.errorMessages.add(errorMessage);
		}
	}

	private void validateParagraph(List<XWPFRun> allRuns, boolean eventTagsAllowed) {
		allRuns.forEach(run -> validateRun(run, eventTagsAllowed));
	}

	private void validateTableParagraph(List<XWPFRun> allRuns, int numOfCols) {
		allRuns.forEach(run -> validateRunInTableParagraph(run, numOfCols));
	}

	/**
	 * In a table cell, "T:" tags get the column-aware table check, while every other prefix goes
	 * through the ordinary dispatch with event tags allowed.
	 */
	private void validateRunInTableParagraph(XWPFRun run, int numOfCols) {
		String text = run.text();
		if (isMergeField(text)) {
			TemplateTag templateTag = extractTag(text);
			String tagPrefix = templateTag.getPrefix();
    		String tag = templateTag.getTag();
			if (tagPrefix.equals("T:")) {
				this.validateTableLevelTag(tag, numOfCols);
			} else {
				this.validateRunByTag(templateTag, true);
			}
		}
	}

	/**
	 * Runs that are not merge fields are ignored, so plain text never causes an error here.
	 */
	private void validateRun(XWPFRun run, boolean eventTagsAllowed) {
		String text = run.text();
		if (isMergeField(text)) {
			TemplateTag templateTag = extractTag(text);
			this.validateRunByTag(templateTag, eventTagsAllowed);
		}
	}

	/**
	 * "T:" and "I:" reach this switch only from paragraphs not classed as table or image
	 * paragraphs, which is why they are reported as wrongly formatted.
	 */
	private void validateRunByTag(TemplateTag templateTag, boolean eventTagsAllowed) {
		String tagWithPrefix = templateTag.getTagWithPrefix();
		String tagPrefix = templateTag.getPrefix();
		String tag = templateTag.getTag();
		switch (tagPrefix) {
			case "S:":
				this.validateSampleLevelTag(tag);
				break;
			case "E:":
				this.validateEventLevelTag(tag, eventTagsAllowed);
				break;
			case "T:":
				this.errorMessages.add("Table tag " + tagWithPrefix + " has been found in an incorrect format in the document body.");
				break;
			case "I:":
				this.errorMessages.add("Image tag " + tagWithPrefix + " has been found in an incorrect format in the document body.");
				break;
			default:
				this.errorMessages.add("An invalid tag was found " + tagWithPrefix);
				break;
		}
	}

	/**
	 * Membership is decided by the SampleTags built from the constructor's sample type factors.
	 */
	private void validateSampleLevelTag(String tag) {
		if (this.sampleLevelTags.contains(tag)) {
			foundTags.add("S:" + tag);
		} else {
			String error = "Sample attribute (" + tag +
					") has not yet been added to Sample Type";
			errorMessages.add(error);
		}
	}

	/**
	 * Outside a repeat section or table the tag is rejected without lookup. Otherwise it is
	 * accepted if it names a ColumnIdentifier or matches a region name exactly.
	 */
	private void validateEventLevelTag(String tag, boolean eventTagsAllowed) {
		if (!eventTagsAllowed) {
			String errorMessage = "An Event level tag (" + tag + ") was found outside of a table or repeat block";
			this.errorMessages.add(errorMessage);
		} else {
			Optional<ColumnIdentifier> columnIdentifier = ColumnIdentifier.getColumnIdentifierFromName(tag);
			if(!columnIdentifier.isPresent() && !isValidRegionColumn(tag)) {
				String errorMessage = "No Event level tag (" + tag + ") was found";
				this.errorMessages.add(errorMessage);
			} else {
				this.foundTags.add("E:" + tag);
			}
		}
	}

	private boolean isValidRegionColumn(String tag) {
		return this.regionNames.contains(tag);
	}

	/**
	 * Three outcomes: a tag valid only in the body gets a placement error, an unknown tag gets an
	 * invalid-tag error, and a table-valid tag must still match the row's column count before it
	 * is recorded.
	 */
	private void validateTableLevelTag(String tag, int numOfCols) {
		if (!this.templateTableTags.isValidTableTagInTable(tag)) {
			if (this.templateTableTags.isValidTableTagInDocBody(tag)) {
				String errorMessage = "Table tag "
						+ "T:" + tag
						+ " is only supported when found in the document body.";
				this.errorMessages.add(errorMessage);
			} else {
				String errorMessage = "An invalid Table tag was found: " + "T:" + tag;
				this.errorMessages.add(errorMessage);
			}
		} else if (!this.templateTableTags.isTableInCorrectFormat(tag, numOfCols)) {
			String errorMessage = "Table tag "
					+ "T:" + tag
					+ " is not found in a table with the correct format.";
			this.errorMessages.add(errorMessage);
		} else {
			this.foundTags.add("T:" + tag);
		}
	}

	/**
	 * Every run is checked, so one paragraph can add several errors, unlike the repeat check,
	 * which stops at the first. Blank runs are allowed; any other non-tag text is an error.
	 */
	private void validateTableTagParagraph(List<XWPFRun> allRuns, boolean isWithinRepeatSection) {
		for (XWPFRun run : allRuns) {
			String text = run.text();
			if (isMergeField(text)) {
				TemplateTag templateTag = extractTag(text);
				String tagWithPrefix = templateTag.getTagWithPrefix();
				String tagPrefix = templateTag.getPrefix();
				String tag = templateTag.getTag();
				if (!tagPrefix.equals("T:")) {
					this.errorMessages.add("Table tags should be in their own paragraph. Found " + tagWithPrefix + " in the same paragraph as a Table tag.");
				} else if (!this.templateTableTags.isValidTableTagInDocBody(tag)) {
					if (this.templateTableTags.isValidTableTagInTable(tag)) {
						this.errorMessages.add("Table tag " + tagWithPrefix + " is only supported when found in a table.");
					} else {
						this.errorMessages.add("An invalid Table tag was found: " + tagWithPrefix);
					}
				} else {
					// A valid body table tag is recorded only when it is outside repeat tags.
					if (isWithinRepeatSection) {
						this.errorMessages.add("Table tag " + tagWithPrefix + " must not be located within Repeat tags");
					} else {
						this.foundTags.add(tagWithPrefix);
					}
				}
			} else {
				if (run.text().trim().length() > 0) {
					this.errorMessages.add("Table tags should be in their own paragraph. Found " + run.text() + " in the same paragraph as a Table tag.");
				}
			}
		}
	}

	/**
	 * Same shape as the table-tag paragraph check, but validity comes from TemplateImageTags and
	 * there is no column count.
	 */
	private void validateImageTagParagraph(List<XWPFRun> allRuns, boolean isWithinRepeatSection) {
		for (XWPFRun run : allRuns) {
			String text = run.text();
			if (isMergeField(text)) {
				TemplateTag templateTag = extractTag(text);
				String tagWithPrefix = templateTag.getTagWithPrefix();
				String tagPrefix = templateTag.getPrefix();
				String tag = templateTag.getTag();
				if (!tagPrefix.equals("I:")) {
					this.errorMessages.add("Image tags should be in their own paragraph. Found " + tagWithPrefix + " in the same paragraph as an Image tag.");
				} else if (!this.templateImageTags.isImageTagValid(tag)) {
					this.errorMessages.add("An invalid Image tag was found: " + tagWithPrefix + ".");
				} else {
					if (isWithinRepeatSection) {
						this.errorMessages.add("Image tag (" + tagWithPrefix + ") must not be located within Repeat tags.");
					} else {
						this.foundTags.add(tagWithPrefix);
					}
				}
			} else {
				if (run.text().trim().length() > 0) {
					this.errorMessages.add("Image tags should be in their own paragraph. Found " + run.text() + " in the same paragraph as an Image tag.");
				}
			}
		}
	}

	/**
	 * True before validate has run too, since no errors have been gathered yet.
	 */
	public boolean isValid() {
		return this.errorMessages.size() == 0;
	}

	/**
	 * Returns the live set, so changes made by the caller, or by a later validate call, show
	 * through.
	 */
	public Set<String> getFoundTags() {
		return this.foundTags;
	}

	/**
	 * Returns the live list in the order problems were met: body, header, footer, then tables.
	 */
	public ArrayList<String> getErrorMessages() {
		return this.errorMessages;
	}
}
