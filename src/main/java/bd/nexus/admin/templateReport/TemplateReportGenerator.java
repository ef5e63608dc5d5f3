/*
 * Fills a Word template read from a stream with report data. Paragraphs of the body, the default
 * header and the default footer have sample, table and image fields replaced. In the body,
 * paragraphs between pairs of «Repeat» markers are copied once per reported event with event
 * fields filled, and the template paragraphs are deleted. Table rows holding event fields are then
 * cloned once per event. The document is written out and parsed again before the table generator
 * merges inserted tables, and that reparsed copy is returned.
 */
package bd.nexus.admin.templateReport;

import static bd.nexus.admin.templateReport.TemplateReportConstants.EVENT_TAG_PREFIX;
import static bd.nexus.admin.templateReport.TemplateReportConstants.IMAGE_TAG_PREFIX;
import static bd.nexus.admin.templateReport.TemplateReportConstants.SAMPLE_TAG_PREFIX;
import static bd.nexus.admin.templateReport.TemplateReportConstants.TABLE_TAG_PREFIX;
import static bd.nexus.admin.templateReport.TemplateReportConstants.VARIANT_INTERPRETATION_WITH_PREFIX;

import bd.nexus.view.cn.drilldown.callmodel.ReportTableModel;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModelColumnManager;
import bd.nexus.view.cn.drilldown.sidepanel.GuidelineVarsTableData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.model.OrganismInfo;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;

/**
 * Each instance is built for one set of events, sample values and images, and its helpers are
 * constructed once and used for every field of the report.
 */
public class TemplateReportGenerator extends TemplateReportParser  {
    /**
     * Model row indexes of the events to report, in output order; every repeated paragraph block
     * and every event table row is produced once per entry, so an empty list produces none.
     */
    private final List<Integer> eventRowIndexes;
    private final EventRenderer eventRenderer;
    private final SampleLevelRenderer sampleLevelRenderer;
    private final TemplateReportTableGenerator tableGenerator;
    private final TemplateImageGenerator imageGenerator;
    private final InterpretationDOMConverter interpretationDomConverter;
    private final ListIdHelper listIdHelper;

    public TemplateReportGenerator(
            ReportTableModel model,
            SampleCallModelColumnManager columnManager,
            List<Integer> eventRowIndexes,
            Map<String, String> sampleLevelMap,
            OrganismInfo organismInfo,
            GuidelineVarsTableData guidelineVarsData,
            TemplateImages templateImages) {
        this.eventRowIndexes = eventRowIndexes;
        this.eventRenderer = new EventRenderer(model, columnManager);
        this.sampleLevelRenderer = new SampleLevelRenderer(sampleLevelMap);
        // The table generator receives its own copy of the index list, so neither side sees
        // changes the other makes to its list.
        this.tableGenerator = new TemplateReportTableGenerator(eventRenderer, new ArrayList<>(eventRowIndexes), organismInfo, guidelineVarsData);
        this.imageGenerator = new TemplateImageGenerator(templateImages);
        this.interpretationDomConverter = new InterpretationDOMConverter(model);
        this.listIdHelper = new ListIdHelper();
    }

    public XWPFDocument createReport(InputStream templateStream)  throws IOException, XmlException {
        XWPFDocument docx = new XWPFDocument(templateStream);

        replaceTags(docx.getParagraphs(), docx);

        // Only the default header and footer are processed, and either is skipped when the
        // template defines none.
        final XWPFHeader header = docx.getHeaderFooterPolicy().getDefaultHeader();
        if (header != null) {
            replaceTags(header.getParagraphs(), docx);
        }

        final XWPFFooter footer = docx.getHeaderFooterPolicy().getDefaultFooter();
        if (footer != null) {
            replaceTags(footer.getParagraphs(), docx);
        }

        // Table processing comes only after all paragraph passes, including the expansion of
        // repeated blocks in the body.
        updateTables(docx);

        // Write the document out and read it back in before merging the inserted tables.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        docx.write(byteArrayOutputStream);
        InputStream input = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        // From here the variable holds the reparsed copy; this, not the document built from the
        // template stream, is merged and returned.
        docx = new XWPFDocument(input);

        tableGenerator.mergeInsertedTable(docx);

        return docx;
    }

    /**
     * Index bookkeeping example: paragraphs [text, «Repeat», A, B, «Repeat», C] mark 1 and 4 for
     * deletion and record A and B as 1 and 2, their positions once the markers are gone, because
     * each recorded index is reduced by the number of markers already seen.
     */
    private void replaceTags(List<XWPFParagraph> paragraphs, XWPFDocument docx) {
        boolean repeatingParagraphs = false;
        List<Integer> repeatingParagraphsIndexes = new ArrayList<>();
        List<Integer> paragraphsToDelete = new ArrayList<>();
        for (int i = 0; i < paragraphs.size(); i++) {
            XWPFParagraph paragraph = paragraphs.get(i);
            List<XWPFRun> allRuns = paragraph.getRuns();
            if (allRuns != null) {
                // Identify repeating segments of paragraphs via «Repeat» tags.
                if (containsRepeatTag(allRuns)) {
                    // Remove the «Repeat» tags itself at the end of the method.
                    paragraphsToDelete.add(i);
                    // Each marker flips repeat mode, so markers pair up; an unpaired marker leaves
                    // every following paragraph counted as repeating.
                    repeatingParagraphs = !repeatingParagraphs;
                }
                else {
                    // Event fields are skipped by this pass and stay in the text until the
                    // repeated copies are filled per event.
                    replaceTagsInParagraph(allRuns, paragraph, docx);
                }

                // The marker paragraph itself is never recorded, as it is about to be deleted.
                if (repeatingParagraphs && !paragraphsToDelete.contains(i)) {
                    repeatingParagraphsIndexes.add(i - paragraphsToDelete.size());
                }
            }
        }

        deleteParagraphs(paragraphs, paragraphsToDelete);

        // Repeating segments are only expanded in the document body.
        if (!paragraphs.isEmpty() && paragraphs.get(0).getBody() == docx) {
            replaceTagsInRepeatingParagraphs(repeatingParagraphsIndexes, docx);
        }
    }

    /**
     * A field is found only when one run holds all of it from « to »; a field split across runs,
     * or mixed with other text in its run, stays untouched.
     */
    private void replaceTagsInParagraph(final List<XWPFRun> allRuns, final XWPFParagraph paragraph, final XWPFDocument docx) {
        for (XWPFRun run : allRuns) {
            if (isMergeField(run.text())) {
                TemplateTag templateTag = extractTag(run.text());
                String tagPrefix = templateTag.getPrefix();
                String tag = templateTag.getTag();

                switch (tagPrefix) {
                    case SAMPLE_TAG_PREFIX:
                        replaceSampleLevelTag(tag, run);
                        break;
                    case TABLE_TAG_PREFIX:
                        tableGenerator.insertTable(tag, run, paragraph, docx);
                        break;
                    case IMAGE_TAG_PREFIX:
                        imageGenerator.insertImage(tag, run);
                        break;
                    // Event fields and unknown prefixes are left as they are in this pass.
                    case EVENT_TAG_PREFIX:
                    default:
                        break;
                }
            }
        }
    }

    private void replaceSampleLevelTag(final String tag, final XWPFRun run) {
        final String value = sampleLevelRenderer.getValueForReport(tag);
        // Position 0 replaces the run's first text element, so the field text gives way to the
        // value.
        run.setText(value, 0);
    }

    private void replaceEventLevelTag(final String tag, final XWPFRun run, final int eventRowIndex) {
        eventRenderer.updateRunWithValue(tag, run, eventRowIndex);
    }

    /**
     * Works on indexes into the given list and sorts that index list in place, descending, so
     * removing one element never shifts an index still waiting to be removed.
     */
    private void deleteParagraphs(List<XWPFParagraph> paragraphs, List<Integer> paragraphsToDelete) {
        // Sort in descending order.
        paragraphsToDelete.sort(Collections.reverseOrder());
        for (int i : paragraphsToDelete) {
            XWPFDocument doc = paragraphs.get(i).getDocument();
            int position = doc.getPosOfParagraph(paragraphs.get(i));
            if (position >= 0) {
                doc.removeBodyElement(position);
            } else {
                // Header and footer paragraphs are not body elements, so their XML is removed directly.
                XmlCursor cursor = paragraphs.get(i).getCTP().newCursor();
                cursor.removeXml();
                cursor.dispose();
            }
        }
    }

    /**
     * Inserts an empty paragraph at the cursor, which takes the insert index, and returns a new
     * paragraph object around a copy of the source XML; the caller must then store that copy into
     * the document with setParagraph.
     */
    private XWPFParagraph copyParagraph(int currentParagraphIndex, XWPFDocument doc, XmlCursor cursor) {
        List<XWPFParagraph> paragraphs = doc.getParagraphs();
        XWPFParagraph paragraph = paragraphs.get(currentParagraphIndex);
        doc.insertNewParagraph(cursor);
        return new XWPFParagraph((CTP) paragraph.getCTP().copy(), doc);
    }

    /**
     * Blocks are expanded from the last one backwards, so copies placed after a block never move
     * the indexes of blocks still to be expanded.
     */
    private void replaceTagsInRepeatingParagraphs(List<Integer> repeatingParagraphsIndexes, XWPFDocument docx) {
        List<List<Integer>> listOfRepeatingSets = getListOfRepeatingSets(repeatingParagraphsIndexes);
        List<XWPFParagraph> paragraphs = docx.getParagraphs();

        for (int listIndex = listOfRepeatingSets.size() - 1; listIndex >= 0; listIndex--) {
            List<Integer> repeatingParagraphSet = listOfRepeatingSets.get(listIndex);
            insertCopiesOfRepeatingParagraphs(repeatingParagraphSet, paragraphs, docx);
        }

        // Template paragraphs are removed only after all copies exist, because each copy is made
        // from a template paragraph still in place.
        for (int listIndex = listOfRepeatingSets.size() - 1; listIndex >= 0; listIndex--) {
            List<Integer> repeatingParagraphSet = listOfRepeatingSets.get(listIndex);
            deleteParagraphs(docx.getParagraphs(), repeatingParagraphSet);
        }
    }

    /**
     * Copies go in front of the paragraph just after the block. Since each new paragraph lands at
     * the same insert index and pushes the earlier ones down, events are walked from last to first
     * and the block from bottom to top, which leaves the copies in reading order: the first
     * event's block, then the second's, and so on.
     */
    private void insertCopiesOfRepeatingParagraphs(List<Integer> repeatingParagraphSet, List<XWPFParagraph> paragraphs, XWPFDocument docx) {

        // Taken before the sort, while the set is still ascending, so it is one past the block's
        // last paragraph; for a block [3, 4] it is 5.
        int insertIndex = repeatingParagraphSet.get(repeatingParagraphSet.size() - 1) + 1;
        repeatingParagraphSet.sort(Collections.reverseOrder());

        // When the block ends the document there is no following paragraph to anchor the cursor,
        // so an empty one is appended; the next line relies on paragraphs reflecting the
        // document's live list.
        boolean shouldCreateNewParagraph = paragraphs.size() == insertIndex;
        if (shouldCreateNewParagraph) {
            docx.createParagraph();
        }
        XWPFParagraph paragraphInsertIndex = paragraphs.get(insertIndex);
        XmlCursor cursor =  paragraphInsertIndex.getCTP().newCursor();

        for (int i = eventRowIndexes.size() - 1; i >= 0; i--) {
            final int eventRowIndex = eventRowIndexes.get(i);
            for (int index : repeatingParagraphSet) {
                XWPFParagraph sourceP = paragraphs.get(index);
                // The interpretation paragraph is not copied; it is replaced by the formatted
                // interpretation content for this event, built through the HTML visitors.
                if (isVariantInterpretationParagraph(sourceP)) {
                    insertHtmlObjectsIntoCopy(eventRowIndex, docx, index, cursor, insertIndex);
                    continue;
                }
                XWPFParagraph copy = copyParagraph(index, docx, cursor);
                // The copy is filled before it is stored, so the template paragraph keeps its
                // fields for the next event.
                replaceEventTagsInParagraph(copy, eventRowIndex);
                docx.setParagraph(copy, insertIndex);
                cursor.toParent();
            }
        }
    }

    /**
     * Objects are visited from last to first, the same reverse order used for the copied
     * paragraphs, and each gets a new visitor holding the shared cursor and insert index.
     */
    private void insertHtmlObjectsIntoCopy(int eventRowIndex, XWPFDocument docx, int index, XmlCursor cursor, int insertIndex) {
        List<InterpretationHtmlObject> interpHtmlList = interpretationDomConverter.getInterpretationTextWithStyles(eventRowIndex);
        for (int htmlObjectIndex = interpHtmlList.size() - 1; htmlObjectIndex >= 0; htmlObjectIndex--) {
            InterpretationHtmlObject iho = interpHtmlList.get(htmlObjectIndex);
            HtmlBodyVisitor visitor = new HtmlBodyVisitor(docx, cursor, eventRenderer, listIdHelper, insertIndex, index);
            iho.accept(visitor);
        }
    }

    /**
     * Splits ascending indexes into runs of consecutive values, one per repeated block: [1, 2, 3,
     * 7, 8] gives [[1, 2, 3], [7, 8]]. Starting lastIndex at -1 lets index 0 join the first group,
     * and an empty input gives an empty list.
     */
    private List<List<Integer>> getListOfRepeatingSets(List<Integer> repeatingParagraphsIndexes) {
        List<List<Integer>> listOfSets = new ArrayList<>();
        int lastIndex = -1;
        List<Integer> group = new ArrayList<>();

        for (int repeatIndex : repeatingParagraphsIndexes) {
            if (repeatIndex != lastIndex + 1) {
                if (!group.isEmpty()) {
                    listOfSets.add(group);
                }
                group = new ArrayList<>();
            }
            group.add(repeatIndex);
            lastIndex = repeatIndex;
        }

        if (!group.isEmpty()) listOfSets.add(group);

        return listOfSets;
    }

    /**
     * The prefix is ignored: every run still holding a whole merge field is handed to the event
     * renderer with the text after its first two characters.
     */
    private void replaceEventTagsInParagraph(XWPFParagraph paragraph, int eventRowIndex) {
        final List<XWPFRun> allRuns = paragraph.getRuns();
        if (allRuns != null) {
            for (XWPFRun run : allRuns) {
                if (isMergeField(run.text())) {
                    TemplateTag templateTag = extractTag(run.text());
                    String tag = templateTag.getTag();
                    replaceEventLevelTag(tag, run, eventRowIndex);
                }
            }
        }
    }

    /**
     * Table field data is inserted first, then event rows in the document's tables are expanded.
     */
    private void updateTables(XWPFDocument docx) throws IOException, XmlException {
        tableGenerator.insertDataForTableTags(docx);
        replaceTagsInTable(docx);
    }

    private void replaceTagsInTable(XWPFDocument docx) throws IOException, XmlException {
        // For each table in the document.
        for (XWPFTable tbl : docx.getTables()) {
            // List to find out which rows are the “dynamic” ones.
            ArrayList<Integer> tableEventRowIndexes = new ArrayList<>();
            // For each row in table.
            int rowIndex = 0;
            // A row is recorded at most once however many event fields it holds, and the indexes
            // come out ascending; sample fields in any row are replaced directly.
            for (XWPFTableRow row : tbl.getRows()) {
                // For each cell in the row.
                for (XWPFTableCell cell : row.getTableCells()) {
                    for (XWPFParagraph paragraph : cell.getParagraphs()) {
                        final List<XWPFRun> allRuns = paragraph.getRuns();
                        if (allRuns != null) {
                            for (XWPFRun run : allRuns) {
                                if (isMergeField(run.text())) {
                                    TemplateTag templateTag = extractTag(run.text());
                                    String tagPrefix = templateTag.getPrefix();
                                    String tag = templateTag.getTag();

                                    if (tagPrefix.equals(SAMPLE_TAG_PREFIX)) {
                                        // Sample Level
                                        replaceSampleLevelTag(tag, run);
                                    } else if ((tagPrefix.equals(EVENT_TAG_PREFIX)) && (!tableEventRowIndexes.contains(rowIndex))) {
                                        // Event Level
                                        tableEventRowIndexes.add(rowIndex);
                                    }
                                }
                            }
                        }
                    }
                }
                rowIndex++;
            }

            // First add all the new rows with the new data, and only then remove the
            // old data-less rows, so the insert positions stay valid.
            int offset = 1;
            // Worked example: event fields in rows 2 and 3 with two events insert copies at 4, 5,
            // 6 and 7 (first event's row 2 and row 3, then the second event's); removal then takes
            // row 2 and row 3 - 1 = 2, leaving the four filled rows where the templates were.
            for (int i = 0; i < eventRowIndexes.size(); i++) {
                // Go through all Event rows and save them to the new table.
                for (int j = 0; j < tableEventRowIndexes.size(); j++) {
                    // Make a copy of the row.
                    XWPFTableRow oldRow = tbl.getRow(tableEventRowIndexes.get(j));
                    // Parsing the row's serialized XML gives an independent copy, so filling it
                    // leaves the template row intact for the next event.
                    CTRow ctrow = CTRow.Factory.parse(oldRow.getCtRow().newInputStream());
                    XWPFTableRow newRow = new XWPFTableRow(ctrow, tbl);

                    // i is the position in eventRowIndexes, not a model row; updateEventRow looks
                    // up the model row itself.
                    tbl.addRow(updateEventRow(newRow, i, docx), tableEventRowIndexes.get(tableEventRowIndexes.size() - 1) + offset);
                    offset++;
                }
            }

            // Now remove the template rows (after all new rows are set up).
            for (int i = 0; i < tableEventRowIndexes.size(); i++) {
                // Each earlier removal shifts later rows up by one, so subtracting i reaches the
                // intended template row; this needs the recorded indexes ascending, as collected
                // above.
                tbl.removeRow(tableEventRowIndexes.get(i) - i);
            }
        }
    }

    /**
     * Fills every merge field of the cloned row as an event field for one event, then adds the
     * formatted interpretation to each cell holding the interpretation field. That check is
     * case-sensitive, unlike isVariantInterpretationTag, and a cell is listed once per matching
     * run, so two such fields in one cell add the content twice.
     */
    private XWPFTableRow updateEventRow(XWPFTableRow row, int callDetailsIndex, XWPFDocument docx) {
        List<Integer> cellsWithInterpretationTag = new ArrayList<>();
        for (int i = 0; i < row.getTableCells().size(); i++) {
            XWPFTableCell cell = row.getTableCells().get(i);
            for (XWPFParagraph paragraph : cell.getParagraphs()) {
                List<XWPFRun> allRuns = paragraph.getRuns();
                if (allRuns != null) {
                    for (XWPFRun run : allRuns) {
                        if (isMergeField(run.text())) {
                            TemplateTag templateTag = extractTag(run.text());
                            String tagWithPrefix = templateTag.getTagWithPrefix();
                            String tag = templateTag.getTag();

                            if (tagWithPrefix.equals(VARIANT_INTERPRETATION_WITH_PREFIX)) {
                                cellsWithInterpretationTag.add(i);
                            }

                            // The interpretation field's run is also passed to the renderer here,
                            // before its cell gets the formatted content.
                            replaceEventLevelTag(tag, run, eventRowIndexes.get(callDetailsIndex));
                        }
                    }
                }
            }
        }

        for (int cellIndex : cellsWithInterpretationTag) {
            XWPFTableCell cell = row.getTableCells().get(cellIndex);

            List<InterpretationHtmlObject> interpHtmlList = interpretationDomConverter.getInterpretationTextWithStyles(eventRowIndexes.get(callDetailsIndex));
            for (InterpretationHtmlObject iho : interpHtmlList) {
                HtmlTableVisitor visitor = new HtmlTableVisitor(docx, cell, eventRenderer, listIdHelper);
                iho.accept(visitor);
            }
        }

        return row;
    }
}
