/*
 * Extends a swingx editor pane with two things: tooltips read from HTML id attributes, and a text
 * search that the find bar can use. The constructor registers the pane for tooltips and installs
 * the search. The search remembers its last match and pattern between calls, so repeated searches
 * step through the document. getToolTipText maps the mouse point to a document offset and climbs
 * the element tree from the character there.
 */
package bd.uiutil;

import java.awt.event.MouseEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ToolTipManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.jdesktop.swingx.JXEditorPane;

/**
 * Shows as tooltip the id attribute of the HTML element under the mouse, or of the nearest
 * enclosing element that has one, e.g. {@code <td id='3 copies'>} or {@code <img id='Locked'>}.
 */
public class JXEditorPaneWithTooltips extends JXEditorPane {

    public JXEditorPaneWithTooltips() {
        // Without registering, the ToolTipManager never asks this component for getToolTipText,
        // because no fixed tooltip text is set.
        ToolTipManager.sharedInstance().registerComponent(this);
        // swingx's own document search casts Matcher.toMatchResult() to Matcher, which is no
        // longer one from Java 9 on: the same search without that cast.
        setSearchable(new DocumentSearchable() {
            // Offset of the last match, -1 after a miss, kept with its pattern text so a repeated
            // search can step past it.
            private int lastFound = -1;
            private String lastPattern;

            @Override
            public int search(Pattern pattern, int startIndex, boolean backward) {
                int length = getDocument().getLength();
                // An empty document, a null pattern or a start beyond the end finds nothing and
                // leaves the last match unchanged.
                if (pattern == null || length == 0 || startIndex > length) {
                    return -1;
                }
                // The same pattern searched again from its last match goes on past it; a new pattern may
                // match at that same place.
                boolean again = startIndex >= 0 && startIndex == lastFound && pattern.pattern().equals(lastPattern);
                int from = backward ? 0 : Math.max(again ? startIndex + 1 : startIndex, 0);
                // A backward search takes only the text before startIndex, so a match must end by
                // startIndex; a negative startIndex means the whole document, in either direction.
                int to = backward && startIndex >= 0 ? startIndex : length;
                try {
                    // Match offsets are relative to the extracted text, hence the from added
                    // below.
                    Matcher matcher = pattern.matcher(getDocument().getText(from, to - from));
                    int start = -1;
                    int end = -1;
                    // Forward keeps the first match; backward runs through every match and keeps
                    // the last, the nearest one before startIndex. Example: the pattern ab in abab
                    // searched backward from 4 finds 0, then 2, and selects 2 to 4.
                    while (matcher.find()) {
                        start = from + matcher.start();
                        end = from + matcher.end();
                        if (!backward) {
                            break;
                        }
                    }
                    if (start >= 0) {
                        select(start, end);
                        // The selection is shown even when the pane lacks focus, which the find
                        // bar usually holds.
                        getCaret().setSelectionVisible(true);
                    }
                    // A miss stores -1, so the next search for the same pattern starts at
                    // startIndex itself rather than one past it.
                    lastFound = start;
                    lastPattern = pattern.pattern();
                    return start;
                } catch (BadLocationException e) {
                    return -1;
                }
            }
        });
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        // Only an HTML document has elements with id attributes to show.
        if (!(getDocument() instanceof HTMLDocument)) {
            return null;
        }
        Position.Bias[] bias = new Position.Bias[1];
        int pos = getUI().viewToModel2D(this, event.getPoint(), bias);
        // A point right of a character's middle maps to the next offset with Backward bias;
        // stepping back keeps the element under the pointer.
        if (bias[0] == Position.Bias.Backward && pos > 0) {
            pos--;
        }
        if (pos < 0) {
            return null;
        }
        // For an image the character element is the img element itself, so its own id is found
        // before any enclosing cell's.
        for (Element element = ((HTMLDocument) getDocument()).getCharacterElement(pos); element != null; element = element.getParentElement()) {
            Object id = element.getAttributes().getAttribute(HTML.Attribute.ID);
            if (id != null) {
                return id.toString();
            }
        }
        return null;
    }
}
