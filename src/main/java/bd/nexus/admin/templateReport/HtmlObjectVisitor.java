package bd.nexus.admin.templateReport;

import java.math.BigInteger;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * Writes interpretation blocks into the report: the subclasses decide where the paragraphs and
 * tables go, this class fills them.
 */
abstract class HtmlObjectVisitor {

    protected final XWPFDocument docx;
    private final EventRenderer eventRenderer;
    private final ListIdHelper listIdHelper;

    HtmlObjectVisitor(XWPFDocument docx, EventRenderer eventRenderer, ListIdHelper listIdHelper) {
        this.docx = docx;
        this.eventRenderer = eventRenderer;
        this.listIdHelper = listIdHelper;
    }

    abstract void visit(HtmlParagraphObject paragraph);

    abstract void visit(HtmlListObject list);

    abstract void visit(HtmlTableObject table);

    BigInteger getListNumId(HtmlListObject list) {
        return list.isOrdered() ? listIdHelper.createOrderedListNumId(docx) : listIdHelper.getBulletListNumId(docx);
    }

    void setListLevel(XWPFParagraph paragraph, BigInteger numId, int level) {
        paragraph.setNumID(numId);
        paragraph.setNumILvl(BigInteger.valueOf(level));
    }

    void addRuns(XWPFParagraph paragraph, List<HtmlTextRun> runs) {
        for (HtmlTextRun htmlRun : runs) {
            XWPFRun run = paragraph.createRun();
            eventRenderer.styleRunFromHtmlTags(run, htmlRun.getStyle());
            if (htmlRun.isLineBreak()) {
                run.addBreak();
            } else {
                run.setText(htmlRun.getText());
            }
        }
    }

    void fillTable(XWPFTable table, HtmlTableObject tableObject) {
        WordTables.setSingleBorders(table);
        List<List<List<HtmlParagraphObject>>> rows = tableObject.getRows();
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            XWPFTableRow row = WordTables.row(table, rowIndex);
            List<List<HtmlParagraphObject>> cells = rows.get(rowIndex);
            for (int cellIndex = 0; cellIndex < cells.size(); cellIndex++) {
                XWPFTableCell cell = WordTables.cell(row, cellIndex);
                List<HtmlParagraphObject> paragraphs = cells.get(cellIndex);
                for (int i = 0; i < paragraphs.size(); i++) {
                    addRuns(WordTables.paragraph(cell, i), paragraphs.get(i).getRuns());
                }
            }
        }
    }
}
