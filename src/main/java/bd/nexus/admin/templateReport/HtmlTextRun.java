package bd.nexus.admin.templateReport;

/**
 * Text of one styled stretch of a paragraph, or a line break.
 */
class HtmlTextRun {

    private final String text;
    private final HtmlStyle style;
    private final boolean lineBreak;

    private HtmlTextRun(String text, HtmlStyle style, boolean lineBreak) {
        this.text = text;
        this.style = style;
        this.lineBreak = lineBreak;
    }

    static HtmlTextRun text(String text, HtmlStyle style) {
        return new HtmlTextRun(text, style, false);
    }

    static HtmlTextRun lineBreak(HtmlStyle style) {
        return new HtmlTextRun("", style, true);
    }

    String getText() {
        return text;
    }

    HtmlStyle getStyle() {
        return style;
    }

    boolean isLineBreak() {
        return lineBreak;
    }
}
