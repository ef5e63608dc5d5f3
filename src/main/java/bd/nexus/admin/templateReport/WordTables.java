/*
 * Static helpers that let the table code address rows, cells and paragraphs by index, appending
 * whatever is missing. setCellText writes a cell's text while keeping the formatting of its first
 * run. insertTable uses row and cell to fill a freshly inserted table that may start with one row
 * and one cell. fillTemplateRow uses setCellText on copied template rows.
 */
package bd.nexus.admin.templateReport;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * Row, cell and text access for the tables the report inserts, whether the new table came with a
 * first row and cell or none.
 */
final class WordTables {

    private WordTables() {
    }

    static XWPFTableRow row(XWPFTable table, int rowIndex) {
        // createRow appends a single row, so callers must ask for indexes in ascending order
        // without gaps, as insertTable does.
        return rowIndex < table.getNumberOfRows() ? table.getRow(rowIndex) : table.createRow();
    }

    static XWPFTableCell cell(XWPFTableRow row, int cellIndex) {
        // Adds cells one at a time until the index exists: a one-cell row asked for index 2 gets
        // two more cells.
        while (row.getTableCells().size() <= cellIndex) {
            row.addNewTableCell();
        }
        return row.getCell(cellIndex);
    }

    static XWPFParagraph paragraph(XWPFTableCell cell, int paragraphIndex) {
        // Appends just one paragraph when the index is past the end; setCellText only ever asks
        // for index 0.
        return paragraphIndex < cell.getParagraphs().size() ? cell.getParagraphs().get(paragraphIndex) : cell.addParagraph();
    }

    static void setSingleBorders(XWPFTable table) {
        // Border size 4 is in eighths of a point, which gives half-point lines, with no spacing
        // and automatic color.
        table.setTopBorder(XWPFTable.XWPFBorderType.SINGLE, 4, 0, "auto");
        table.setBottomBorder(XWPFTable.XWPFBorderType.SINGLE, 4, 0, "auto");
        table.setLeftBorder(XWPFTable.XWPFBorderType.SINGLE, 4, 0, "auto");
        table.setRightBorder(XWPFTable.XWPFBorderType.SINGLE, 4, 0, "auto");
        table.setInsideHBorder(XWPFTable.XWPFBorderType.SINGLE, 4, 0, "auto");
        table.setInsideVBorder(XWPFTable.XWPFBorderType.SINGLE, 4, 0, "auto");
    }

    /**
     * Keeps the formatting of the cell's first run, if any, and drops every other run and
     * paragraph.
     */
    static void setCellText(XWPFTableCell cell, String text) {
        // Removes from the end so that the remaining indexes stay valid; paragraph 0 is kept for
        // its formatting.
        for (int i = cell.getParagraphs().size() - 1; i > 0; i--) {
            cell.removeParagraph(i);
        }
        XWPFParagraph paragraph = paragraph(cell, 0);
        for (int i = paragraph.getRuns().size() - 1; i > 0; i--) {
            paragraph.removeRun(i);
        }
        if (paragraph.getRuns().isEmpty()) {
            paragraph.createRun().setText(text);
        } else {
            paragraph.getRuns().get(0).setText(text, 0);
        }
    }
}
