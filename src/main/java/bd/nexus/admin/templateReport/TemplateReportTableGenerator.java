/*
 * Builds the two report tables from in-memory data and writes them into a Word document with
 * Apache POI. Content is first assembled as rows of strings, header row first, from the guideline
 * variant data or from the regions of the selected events, and is then written cell by cell
 * through WordTables. insertTable and insertDataForTableTags run while tags are filled.
 * mergeInsertedTable runs later and depends on the event genes table having exactly the row layout
 * that eventGenesTable produced. For that reason both walk eventRowIndexes in the same order and
 * must see the same region counts.
 */
package bd.nexus.admin.templateReport;

import static bd.nexus.admin.templateReport.TemplateReportConstants.TABLE_TAG_PREFIX;
import static bd.nexus.admin.templateReport.TemplateTableTags.EVENT_GENES_TAG;
import static bd.nexus.admin.templateReport.TemplateTableTags.GUIDELINE_VARIANTS_TAG;

import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.sidepanel.GuidelineVarsRowData;
import bd.nexus.view.cn.drilldown.sidepanel.GuidelineVarsTableData;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;

/**
 * Fills the table tags: a tag alone in a paragraph gets a new table in front of that paragraph,
 * and a tag in a table row is replaced by one copy of that row per entry.
 */
class TemplateReportTableGenerator extends TemplateReportParser {

    /**
     * Marks whichever of the Detected and Not Detected columns applies.
     */
    private static final String DETECTED_MARK = "X";

    private final EventRenderer eventRenderer;
    /**
     * The order of these indexes sets the row order of the event genes table, and
     * mergeInsertedTable relies on that same order.
     */
    private final List<Integer> eventRowIndexes;
    private final OrganismInfo organismInfo;
    private final GuidelineVarsTableData guidelineVarsData;

    TemplateReportTableGenerator(EventRenderer eventRenderer, List<Integer> eventRowIndexes, OrganismInfo organismInfo,
                                 GuidelineVarsTableData guidelineVarsData) {
        this.eventRenderer = eventRenderer;
        this.eventRowIndexes = eventRowIndexes;
        this.organismInfo = organismInfo;
        this.guidelineVarsData = guidelineVarsData;
    }

    /**
     * The tag's run is emptied and its paragraph stays after the table. The event genes table is
     * marked with its tag as caption so that mergeInsertedTable finds it again.
     */
    void insertTable(String tag, XWPFRun run, XWPFParagraph paragraph, XWPFDocument docx) {
        List<List<String>> rows;
        if (tag.equals(GUIDELINE_VARIANTS_TAG)) {
            rows = guidelineVariantsTable();
        } else if (tag.equals(EVENT_GENES_TAG)) {
            rows = eventGenesTable();
        } else {
            // Table tags other than the two known names abort report generation.
            throw new CompletionException("Error: " + tag + " is not a valid table tag.");
        }

        XWPFTable table;
        // A cursor at the tag paragraph makes insertNewTbl place the table directly before it;
        // try-with-resources releases the cursor afterwards.
        try (XmlCursor cursor = paragraph.getCTP().newCursor()) {
            table = paragraph.getBody().insertNewTbl(cursor);
        }
        WordTables.setSingleBorders(table);
        // WordTables.row reuses the row the new table may already have and appends the rest in
        // order.
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            XWPFTableRow row = WordTables.row(table, rowIndex);
            List<String> values = rows.get(rowIndex);
            for (int cellIndex = 0; cellIndex < values.size(); cellIndex++) {
                WordTables.setCellText(WordTables.cell(row, cellIndex), values.get(cellIndex));
            }
        }
        // Repeats the header row on every page the table spans.
        WordTables.row(table, 0).setRepeatHeader(true);
        // The caption is the only marker mergeInsertedTable uses to find this table again.
        setCaption(table, tag);
        run.setText("", 0);
    }

    /**
     * Table tags in the rows of the body's tables. Rows are handled from the bottom up, so the
     * indexes of the rows above stay valid.
     */
    void insertDataForTableTags(XWPFDocument docx) {
        for (XWPFTable table : new ArrayList<>(docx.getTables())) {
            // Example: in a four-row table with a tag in row 2, row 3 is checked first; expanding
            // row 2 then shifts row 3 down, but it has already been handled.
            for (int rowIndex = table.getNumberOfRows() - 1; rowIndex >= 0; rowIndex--) {
                Optional<String> tag = findTableTag(table.getRow(rowIndex));
                if (tag.isPresent()) {
                    fillTemplateRow(table, rowIndex, tag.get());
                }
            }
        }
    }

    /**
     * Runs on the reread document: in each event genes table, the event cell spans the rows of
     * that event's regions.
     */
    void mergeInsertedTable(XWPFDocument docx) {
        List<Integer> regionCounts = new ArrayList<>();
        for (int eventRowIndex : eventRowIndexes) {
            // Uses at least 1, to match the single row that eventGenesTable writes for an event
            // with no regions.
            regionCounts.add(Math.max(1, eventRenderer.getEventRegions(eventRowIndex).length));
        }
        for (XWPFTable table : docx.getTables()) {
            if (hasCaption(table, EVENT_GENES_TAG)) {
                // Row 0 is the header. Example: region counts [3, 1, 2] merge rows 1 to 3, leave
                // row 4 alone and merge rows 5 and 6.
                int firstRow = 1;
                for (int count : regionCounts) {
                    if (count > 1) {
                        for (int offset = 0; offset < count; offset++) {
                            XWPFTableCell cell = table.getRow(firstRow + offset).getCell(0);
                            // Reuses existing cell properties so that other cell formatting is
                            // kept.
                            CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
                            // The first row of the group starts the vertical merge and the
                            // following rows join it, so the event name in the first row covers
                            // the whole group.
                            tcPr.addNewVMerge().setVal(offset == 0 ? STMerge.RESTART : STMerge.CONTINUE);
                        }
                    }
                    firstRow += count;
                }
            }
        }
    }

    private List<List<String>> guidelineVariantsTable() {
        List<List<String>> rows = new ArrayList<>();
        String name = guidelineVarsData.getGuidelineName();
        // The guideline name heads the first column, or "Guideline Variant" when it is empty; the
        // name must not be null.
        rows.add(List.of(name.isEmpty() ? "Guideline Variant" : name, "Detected", "Not Detected"));
        for (GuidelineVarsRowData variant : guidelineVarsData.getRows()) {
            rows.add(guidelineVariantRow(variant));
        }
        return rows;
    }

    private List<String> guidelineVariantRow(GuidelineVarsRowData variant) {
        // The two flags are read separately, so a row can carry a mark in both columns or in
        // neither.
        return List.of(variant.getName(), variant.isDetected() ? DETECTED_MARK : "",
                variant.isNotDetected() ? DETECTED_MARK : "");
    }

    /**
     * One row per region of each selected event, with the genes of the build that overlap it. The
     * event is named in the first of its rows only.
     */
    private List<List<String>> eventGenesTable() {
        List<List<String>> rows = new ArrayList<>();
        rows.add(List.of("Event", "Region", "Genes"));
        for (int eventRowIndex : eventRowIndexes) {
            String event = eventRenderer.getModelValue(eventRowIndex, ColumnIdentifier.EVNT);
            ChromosomeRegion[] regions = eventRenderer.getEventRegions(eventRowIndex);
            // An event without regions still gets one row with empty region and gene cells.
            if (regions.length == 0) {
                rows.add(List.of(event, "", ""));
            }
            for (int i = 0; i < regions.length; i++) {
                // Example: an event with two regions yields [event, region1, genes1] and ["",
                // region2, genes2].
                rows.add(List.of(i == 0 ? event : "", regions[i].toString(), genesIn(regions[i])));
            }
        }
        return rows;
    }

    private String genesIn(ChromosomeRegion region) {
        // A LinkedHashSet keeps the first-seen order and drops repeated gene names; with no
        // overlap the result is an empty string.
        Set<String> genes = new LinkedHashSet<>();
        for (ValuedRegion<String> gene : organismInfo.genes().getOverlapping(region)) {
            genes.add(gene.getValue());
        }
        return String.join(", ", genes);
    }

    private Optional<String> findTableTag(XWPFTableRow row) {
        for (XWPFTableCell cell : row.getTableCells()) {
            for (XWPFParagraph paragraph : cell.getParagraphs()) {
                for (XWPFRun run : paragraph.getRuns()) {
                    // Returns the first table-prefixed tag in reading order (cell, paragraph,
                    // run), without its prefix; any later tags in the row are ignored.
                    if (isMergeField(run.text())) {
                        TemplateTag templateTag = extractTag(run.text());
                        if (templateTag.getPrefix().equals(TABLE_TAG_PREFIX)) {
                            return Optional.of(templateTag.getTag());
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Each copy of the template row keeps its cell formatting; with no entries the row is just
     * removed.
     */
    private void fillTemplateRow(XWPFTable table, int templateRowIndex, String tag) {
        // Only the guideline variants tag may expand a table row.
        if (!tag.equals(GUIDELINE_VARIANTS_TAG)) {
            throw new CompletionException("Error: Table tag " + tag + " is not supported in a table.");
        }
        XWPFTableRow templateRow = table.getRow(templateRowIndex);
        List<GuidelineVarsRowData> variants = guidelineVarsData.getRows();
        for (int i = 0; i < variants.size(); i++) {
            // Copies the row's XML, so each new row keeps the template's cell and run formatting.
            XWPFTableRow newRow = new XWPFTableRow((CTRow) templateRow.getCtRow().copy(), table);
            List<String> values = guidelineVariantRow(variants.get(i));
            for (int cellIndex = 0; cellIndex < values.size(); cellIndex++) {
                WordTables.setCellText(newRow.getCell(cellIndex), values.get(cellIndex));
            }
            // Inserting at templateRowIndex + 1 + i keeps the variants in order below the
            // template.
            table.addRow(newRow, templateRowIndex + 1 + i);
        }
        // Removing the template moves the copies up: with the template at 2 and three variants,
        // the copies at 3 to 5 end up at 2 to 4.
        table.removeRow(templateRowIndex);
    }

    private void setCaption(XWPFTable table, String tag) {
        // Reuses the table properties if they exist, so only the caption is added.
        CTTblPr tblPr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        tblPr.addNewTblCaption().setVal(tag);
    }

    private boolean hasCaption(XWPFTable table, String tag) {
        CTTblPr tblPr = table.getCTTbl().getTblPr();
        // Checks each level for null, so tables without properties or without a caption simply do
        // not match.
        return tblPr != null && tblPr.isSetTblCaption() && tag.equals(tblPr.getTblCaption().getVal());
    }
}
