package bd.nexus.admin.templateReport;

import java.util.List;

/**
 * A table by rows; each cell holds its paragraphs.
 */
class HtmlTableObject implements InterpretationHtmlObject {

    private final List<List<List<HtmlParagraphObject>>> rows;

    HtmlTableObject(List<List<List<HtmlParagraphObject>>> rows) {
        this.rows = rows;
    }

    List<List<List<HtmlParagraphObject>>> getRows() {
        return rows;
    }

    @Override
    public void accept(HtmlObjectVisitor visitor) {
        visitor.visit(this);
    }
}
