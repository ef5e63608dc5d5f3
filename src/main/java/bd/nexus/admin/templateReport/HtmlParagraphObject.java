package bd.nexus.admin.templateReport;

import java.util.List;

class HtmlParagraphObject implements InterpretationHtmlObject {

    private final List<HtmlTextRun> runs;

    HtmlParagraphObject(List<HtmlTextRun> runs) {
        this.runs = runs;
    }

    List<HtmlTextRun> getRuns() {
        return runs;
    }

    @Override
    public void accept(HtmlObjectVisitor visitor) {
        visitor.visit(this);
    }
}
