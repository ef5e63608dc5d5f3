package bd.nexus.admin.templateReport;

import bd.common.util.StringUtil;
import bd.nexus.view.cn.drilldown.Notes;
import bd.nexus.view.cn.drilldown.callmodel.ReportTableModel;

import com.sun.webkit.dom.DOMWindowImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;

import legacy.bd.util.CompletionException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;
import org.w3c.dom.views.DocumentView;

/**
 * Turns an event's variant interpretation (HTML) into paragraphs, lists and tables with the text
 * styles a browser computes for them. The HTML is laid out by a JavaFX WebEngine, so the calling
 * thread waits for the JavaFX thread and must not be it.
 */
class InterpretationDOMConverter {

    private static final Set<String> SKIPPED_TAGS = Set.of("HEAD", "SCRIPT", "STYLE", "TITLE");
    private static final Set<String> BLOCK_TAGS = Set.of("P", "DIV", "H1", "H2", "H3", "H4", "H5", "H6",
            "BLOCKQUOTE", "PRE", "CENTER", "ADDRESS", "HR", "LI", "DL", "DT", "DD");
    private static final Set<String> CELL_BLOCK_TAGS = Set.of("UL", "OL", "TABLE", "TR", "TD", "TH", "CAPTION");
    private static final int MAX_LIST_LEVEL = 8;

    private final ReportTableModel model;

    InterpretationDOMConverter(ReportTableModel model) {
        this.model = model;
    }

    /**
     * The newest interpretation of the event; none gives an empty list.
     */
    List<InterpretationHtmlObject> getInterpretationTextWithStyles(int eventRowIndex) {
        Notes interpretation = model.getEventDetail(eventRowIndex).getVariantInterpretation();
        if (interpretation.isEmpty()) {
            return new ArrayList<>();
        }
        return convert(interpretation.first().note);
    }

    private List<InterpretationHtmlObject> convert(String html) {
        CompletableFuture<List<InterpretationHtmlObject>> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            WebEngine engine = new WebEngine();
            engine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
                if (newState == Worker.State.SUCCEEDED) {
                    try {
                        result.complete(new DomWalker(engine.getDocument()).walkBody());
                    } catch (RuntimeException e) {
                        result.completeExceptionally(e);
                    }
                } else if (newState == Worker.State.FAILED || newState == Worker.State.CANCELLED) {
                    result.completeExceptionally(new CompletionException("Unable to read the variant interpretation"));
                }
            });
            engine.loadContent(html);
        });
        try {
            return result.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CompletionException(e, "Interrupted while reading the variant interpretation");
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new CompletionException(e.getCause());
        }
    }

    /**
     * Reads the laid-out document on the JavaFX thread.
     */
    private static class DomWalker {
        private final Document document;
        private final DOMWindowImpl window;

        DomWalker(Document document) {
            this.document = document;
            this.window = (DOMWindowImpl) ((DocumentView) document).getDefaultView();
        }

        List<InterpretationHtmlObject> walkBody() {
            Element body = (Element) document.getElementsByTagName("body").item(0);
            Blocks blocks = new Blocks(false);
            walk(body, new HtmlStyle(style(body)), blocks);
            blocks.flush();
            return blocks.objects;
        }

        private void walk(Element parent, HtmlStyle parentStyle, Blocks blocks) {
            for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.TEXT_NODE) {
                    blocks.runs.add(HtmlTextRun.text(collapseWhitespace(child.getNodeValue()), parentStyle));
                } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                    walkElement((Element) child, parentStyle, blocks);
                }
            }
        }

        private void walkElement(Element element, HtmlStyle parentStyle, Blocks blocks) {
            String tag = element.getTagName().toUpperCase();
            if (SKIPPED_TAGS.contains(tag)) {
                return;
            }
            HtmlStyle style = new HtmlStyle(style(element), parentStyle);
            if (tag.equals("BR")) {
                blocks.runs.add(HtmlTextRun.lineBreak(style));
            } else if (!blocks.inCell && (tag.equals("UL") || tag.equals("OL"))) {
                blocks.flush();
                List<HtmlListObject.Item> items = new ArrayList<>();
                collectItems(element, style, 0, items);
                if (!items.isEmpty()) {
                    blocks.objects.add(new HtmlListObject(tag.equals("OL"), items));
                }
            } else if (!blocks.inCell && tag.equals("TABLE")) {
                blocks.flush();
                List<List<List<HtmlParagraphObject>>> rows = new ArrayList<>();
                collectRows(element, style, rows);
                if (!rows.isEmpty()) {
                    blocks.objects.add(new HtmlTableObject(rows));
                }
            } else if (BLOCK_TAGS.contains(tag) || (blocks.inCell && CELL_BLOCK_TAGS.contains(tag))) {
                blocks.flush();
                walk(element, style, blocks);
                blocks.flush();
            } else {
                walk(element, style, blocks);
            }
        }

        /**
         * A list directly inside a list (as editors write an indented list) is one level deeper.
         */
        private void collectItems(Element list, HtmlStyle listStyle, int level, List<HtmlListObject.Item> items) {
            for (Node child = list.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element element = (Element) child;
                HtmlStyle style = new HtmlStyle(style(element), listStyle);
                if (isList(element)) {
                    collectItems(element, style, Math.min(level + 1, MAX_LIST_LEVEL), items);
                } else {
                    List<HtmlTextRun> runs = new ArrayList<>();
                    List<HtmlListObject.Item> nested = new ArrayList<>();
                    collectItemContent(element, style, level, runs, nested);
                    items.add(new HtmlListObject.Item(level, trim(runs)));
                    items.addAll(nested);
                }
            }
        }

        private void collectItemContent(Element parent, HtmlStyle parentStyle, int level, List<HtmlTextRun> runs,
                                        List<HtmlListObject.Item> nested) {
            for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.TEXT_NODE) {
                    runs.add(HtmlTextRun.text(collapseWhitespace(child.getNodeValue()), parentStyle));
                } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) child;
                    if (SKIPPED_TAGS.contains(element.getTagName().toUpperCase())) {
                        continue;
                    }
                    HtmlStyle style = new HtmlStyle(style(element), parentStyle);
                    if (isList(element)) {
                        collectItems(element, style, Math.min(level + 1, MAX_LIST_LEVEL), nested);
                    } else if (element.getTagName().equalsIgnoreCase("BR")) {
                        runs.add(HtmlTextRun.lineBreak(style));
                    } else {
                        collectItemContent(element, style, level, runs, nested);
                    }
                }
            }
        }

        private void collectRows(Element parent, HtmlStyle parentStyle, List<List<List<HtmlParagraphObject>>> rows) {
            for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element element = (Element) child;
                String tag = element.getTagName().toUpperCase();
                HtmlStyle style = new HtmlStyle(style(element), parentStyle);
                if (tag.equals("TR")) {
                    rows.add(collectCells(element, style));
                } else if (tag.equals("THEAD") || tag.equals("TBODY") || tag.equals("TFOOT")) {
                    collectRows(element, style, rows);
                }
            }
        }

        private List<List<HtmlParagraphObject>> collectCells(Element row, HtmlStyle rowStyle) {
            List<List<HtmlParagraphObject>> cells = new ArrayList<>();
            for (Node child = row.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE
                        && (((Element) child).getTagName().equalsIgnoreCase("TD") || ((Element) child).getTagName().equalsIgnoreCase("TH"))) {
                    Element cell = (Element) child;
                    Blocks blocks = new Blocks(true);
                    walk(cell, new HtmlStyle(style(cell), rowStyle), blocks);
                    blocks.flush();
                    cells.add(blocks.objects.stream().map(HtmlParagraphObject.class::cast).collect(Collectors.toList()));
                }
            }
            return cells;
        }

        private boolean isList(Element element) {
            return element.getTagName().equalsIgnoreCase("UL") || element.getTagName().equalsIgnoreCase("OL");
        }

        private CSSStyleDeclaration style(Element element) {
            return new ComputedStyle(window.getComputedStyle(element, ""));
        }
    }

    /**
     * The blocks found so far and the runs of the paragraph being read. In a table cell only
     * paragraphs are made: lists and tables nested there give a paragraph per item or cell.
     */
    private static class Blocks {
        private final boolean inCell;
        private final List<InterpretationHtmlObject> objects = new ArrayList<>();
        private List<HtmlTextRun> runs = new ArrayList<>();

        Blocks(boolean inCell) {
            this.inCell = inCell;
        }

        /**
         * A block holding only line breaks, such as an editor's empty line, stays as an empty
         * paragraph; one with nothing at all is dropped.
         */
        void flush() {
            List<HtmlTextRun> trimmed = trim(runs);
            boolean hasBreak = runs.stream().anyMatch(HtmlTextRun::isLineBreak);
            if (!trimmed.isEmpty() || hasBreak) {
                objects.add(new HtmlParagraphObject(trimmed));
            }
            runs = new ArrayList<>();
        }
    }

    private static String collapseWhitespace(String text) {
        return text.replaceAll("[ \\t\\n\\r\\f]+", " ");
    }

    /**
     * Drops the white space at both ends and a trailing line break, which a browser does not show.
     */
    private static List<HtmlTextRun> trim(List<HtmlTextRun> runs) {
        List<HtmlTextRun> trimmed = new ArrayList<>(runs);
        while (!trimmed.isEmpty() && !trimmed.get(0).isLineBreak() && trimmed.get(0).getText().isBlank()) {
            trimmed.remove(0);
        }
        while (!trimmed.isEmpty() && (trimmed.get(trimmed.size() - 1).isLineBreak()
                || trimmed.get(trimmed.size() - 1).getText().isBlank())) {
            trimmed.remove(trimmed.size() - 1);
        }
        if (!trimmed.isEmpty()) {
            HtmlTextRun first = trimmed.get(0);
            if (!first.isLineBreak()) {
                trimmed.set(0, HtmlTextRun.text(first.getText().stripLeading(), first.getStyle()));
            }
            HtmlTextRun last = trimmed.get(trimmed.size() - 1);
            trimmed.set(trimmed.size() - 1, HtmlTextRun.text(last.getText().stripTrailing(), last.getStyle()));
        }
        return trimmed;
    }

    /**
     * The computed style with the values HtmlStyle reads in the form it expects: WebKit gives a
     * numeric font weight ("700") where "bold" is meant, and the whole font family list where Word
     * takes one font; generic families become the fonts WebKit shows for them.
     */
    private static final class ComputedStyle implements CSSStyleDeclaration {
        private static final Map<String, String> WORD_FONTS = Map.of("-webkit-standard", "Times New Roman",
                "serif", "Times New Roman", "sans-serif", "Arial", "monospace", "Courier New");

        private final CSSStyleDeclaration computed;

        ComputedStyle(CSSStyleDeclaration computed) {
            this.computed = computed;
        }

        @Override
        public CSSValue getPropertyCSSValue(String propertyName) {
            CSSValue value = computed.getPropertyCSSValue(propertyName);
            if (propertyName.equals("font-weight") && isBold(value.getCssText())) {
                return new FixedValue("bold", value.getCssValueType());
            }
            if (propertyName.equals("font-family")) {
                String family = StringUtil.stripQuotes(value.getCssText().split(",")[0].trim());
                return new FixedValue(WORD_FONTS.getOrDefault(family, family), value.getCssValueType());
            }
            return value;
        }

        private static boolean isBold(String weight) {
            return weight.equals("bold") || weight.equals("bolder")
                    || (weight.matches("\\d+") && Integer.parseInt(weight) >= 600);
        }

        @Override
        public String getCssText() {
            return computed.getCssText();
        }

        @Override
        public void setCssText(String cssText) throws DOMException {
            computed.setCssText(cssText);
        }

        @Override
        public String getPropertyValue(String propertyName) {
            return getPropertyCSSValue(propertyName).getCssText();
        }

        @Override
        public String removeProperty(String propertyName) throws DOMException {
            return computed.removeProperty(propertyName);
        }

        @Override
        public String getPropertyPriority(String propertyName) {
            return computed.getPropertyPriority(propertyName);
        }

        @Override
        public void setProperty(String propertyName, String value, String priority) throws DOMException {
            computed.setProperty(propertyName, value, priority);
        }

        @Override
        public int getLength() {
            return computed.getLength();
        }

        @Override
        public String item(int index) {
            return computed.item(index);
        }

        @Override
        public CSSRule getParentRule() {
            return computed.getParentRule();
        }
    }

    private static final class FixedValue implements CSSValue {
        private final String cssText;
        private final short valueType;

        FixedValue(String cssText, short valueType) {
            this.cssText = cssText;
            this.valueType = valueType;
        }

        @Override
        public String getCssText() {
            return cssText;
        }

        @Override
        public void setCssText(String cssText) throws DOMException {
            throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Computed style is read-only");
        }

        @Override
        public short getCssValueType() {
            return valueType;
        }
    }
}
