/*
 * Builds small html fragments for Swing text: wraps text in html tags and turns strings into an
 * escaped bullet list.
 */
package legacy.bd.util;

import java.util.Collection;

public class HtmlUtil {

    /** Makes the text an html document for Swing; text that already is one is left as it is. */
    public static String wrap(String html) {
        // The check ignores case, so "<HTML>..." comes back unchanged; only the very start of the
        // text is checked.
        if (html.regionMatches(true, 0, "<html>", 0, 6)) {
            return html;
        }
        return "<html>" + html + "</html>";
    }

    /** A bulleted list of the items, as plain text. */
    public static String getHtmlList(Collection<String> items) {
        StringBuilder sb = new StringBuilder("<ul>");
        for (String item : items) {
            sb.append("<li>").append(escape(item)).append("</li>");
        }
        return sb.append("</ul>").toString();
    }

    private static String escape(String text) {
        // The ampersand is replaced first so that the entities added for < and > are not escaped a
        // second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
