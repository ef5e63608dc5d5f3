package bd.nexus.admin.templateReport;

import java.util.List;

/**
 * A bulleted or numbered list; items of nested lists follow their parent item one level deeper.
 */
class HtmlListObject implements InterpretationHtmlObject {

    private final boolean ordered;
    private final List<Item> items;

    HtmlListObject(boolean ordered, List<Item> items) {
        this.ordered = ordered;
        this.items = items;
    }

    boolean isOrdered() {
        return ordered;
    }

    List<Item> getItems() {
        return items;
    }

    @Override
    public void accept(HtmlObjectVisitor visitor) {
        visitor.visit(this);
    }

    static class Item {
        private final int level;
        private final List<HtmlTextRun> runs;

        Item(int level, List<HtmlTextRun> runs) {
            this.level = level;
            this.runs = runs;
        }

        int getLevel() {
            return level;
        }

        List<HtmlTextRun> getRuns() {
            return runs;
        }
    }
}
