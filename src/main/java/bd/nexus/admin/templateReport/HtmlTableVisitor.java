package bd.nexus.admin.templateReport;

import java.math.BigInteger;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.xmlbeans.XmlCursor;

/**
 * Appends an interpretation block to a table cell.
 */
class HtmlTableVisitor extends HtmlObjectVisitor {

    private final XWPFTableCell cell;

    HtmlTableVisitor(XWPFDocument docx, XWPFTableCell cell, EventRenderer eventRenderer, ListIdHelper listIdHelper) {
        super(docx, eventRenderer, listIdHelper);
        this.cell = cell;
    }

    @Override
    void visit(HtmlParagraphObject paragraph) {
        addRuns(cell.addParagraph(), paragraph.getRuns());
    }

    @Override
    void visit(HtmlListObject list) {
        BigInteger numId = getListNumId(list);
        for (HtmlListObject.Item item : list.getItems()) {
            XWPFParagraph paragraph = cell.addParagraph();
            setListLevel(paragraph, numId, item.getLevel());
            addRuns(paragraph, item.getRuns());
        }
    }

    /**
     * A cell must end with a paragraph, so the table goes in ahead of a new empty one.
     */
    @Override
    void visit(HtmlTableObject tableObject) {
        XWPFParagraph after = cell.addParagraph();
        XWPFTable table;
        try (XmlCursor cursor = after.getCTP().newCursor()) {
            table = cell.insertNewTbl(cursor);
        }
        fillTable(table, tableObject);
    }
}
