/*
 * Drives a PagingControl of 25 pages by firing hyperlink events at its pane, then checks both the
 * rendered HTML links and the pages reported to pageSelected. The assertions show links shown in
 * windows of ten pages, with back and fwd links to move between windows.
 */
package bd.uiutil.components;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PagingControlTest {

    /**
     * Pages in the order pageSelected received them, so each assertion checks both the sequence
     * and the count.
     */
    private final List<Integer> selected = new ArrayList<>();

    private final PagingControl paging = new PagingControl(25, 10) {
        @Override
        public void pageSelected(int page) {
            selected.add(page);
        }
    };

    private void click(String href) {
        JEditorPane pane = (JEditorPane) paging.getPagingPane();
        // An ACTIVATED event with a null URL and the href as description, just as a clicked link
        // would give; the cast assumes getPagingPane returns a JEditorPane.
        pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, null, href));
    }

    private String text() {
        return ((JEditorPane) paging.getPagingPane()).getText();
    }

    @Test
    void pageLinksMoveByWindowsOfTen() {
        // Setting page 23 is itself reported as a selection, and it shows the last window, 21 to
        // 25, with no fwd link.
        paging.setCurrentPage(23);
        assertTrue(text().contains("href=\"back\""));
        assertTrue(text().contains("href=\"21\"") && text().contains("href=\"25\""));
        assertFalse(text().contains("href=\"fwd\""));

        // From the window 21 to 25, back selects 20 (the last page of the window 11 to 20) and
        // moves the links there.
        click("back");
        assertEquals(List.of(23, 20), selected);
        assertTrue(text().contains("href=\"11\"") && text().contains("href=\"fwd\""));
        assertFalse(text().contains("href=\"21\""));

        // fwd from that window selects 21, the first page of the next window; 24 is then picked
        // directly.
        click("fwd");
        click("24");
        assertEquals(List.of(23, 20, 21, 24), selected);

        // Shrinking to one page pulls the current page down from 23 to 1, and a single page
        // renders no links.
        paging.updatePageCount(1);
        assertEquals(1, paging.getCurrentPage());
        assertFalse(text().contains("href"));
    }
}
