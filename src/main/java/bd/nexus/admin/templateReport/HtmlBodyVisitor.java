package bd.nexus.admin.templateReport;

import java.math.BigInteger;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;

/**
 * Writes an interpretation block into the document body at the cursor, ahead of what was placed
 * there before, and leaves the cursor on the start of the block. Paragraphs take the properties
 * of the template's interpretation paragraph.
 */
class HtmlBodyVisitor extends HtmlObjectVisitor {

    private final XmlCursor cursor;
    private final int insertIndex;
    private final int sourceIndex;

    HtmlBodyVisitor(XWPFDocument docx, XmlCursor cursor, EventRenderer eventRenderer, ListIdHelper listIdHelper,
                    int insertIndex, int sourceIndex) {
        super(docx, eventRenderer, listIdHelper);
        this.cursor = cursor;
        this.insertIndex = insertIndex;
        this.sourceIndex = sourceIndex;
    }

    @Override
    void visit(HtmlParagraphObject paragraph) {
        insertParagraph(paragraph.getRuns(), null, 0);
    }

    /**
     * Items are inserted last to first, as each lands ahead of the one before.
     */
    @Override
    void visit(HtmlListObject list) {
        BigInteger numId = getListNumId(list);
        List<HtmlListObject.Item> items = list.getItems();
        for (int i = items.size() - 1; i >= 0; i--) {
            insertParagraph(items.get(i).getRuns(), numId, items.get(i).getLevel());
        }
    }

    @Override
    void visit(HtmlTableObject tableObject) {
        XWPFTable table = docx.insertNewTbl(cursor);
        fillTable(table, tableObject);
        try (XmlCursor tableStart = table.getCTTbl().newCursor()) {
            cursor.toCursor(tableStart);
        }
    }

    private void insertParagraph(List<HtmlTextRun> runs, BigInteger numId, int level) {
        XWPFParagraph source = docx.getParagraphs().get(sourceIndex);
        docx.insertNewParagraph(cursor);
        XWPFParagraph copy = new XWPFParagraph((CTP) source.getCTP().copy(), docx);
        for (int i = copy.getRuns().size() - 1; i >= 0; i--) {
            copy.removeRun(i);
        }
        if (numId != null) {
            setListLevel(copy, numId, level);
        }
        addRuns(copy, runs);
        docx.setParagraph(copy, insertIndex);
        cursor.toParent();
    }
}
