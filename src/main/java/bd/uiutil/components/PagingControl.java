/*
 * Renders a row of page-number links as HTML in a read-only JEditorPane, showing at most
 * maxPageLinks numbers at once plus back/forward arrows that shift that window. A clicked link or
 * a call to setCurrentPage changes currentPage and firstLink, rebuilds the HTML, then reports the
 * page to the subclass through pageSelected.
 */
package bd.uiutil.components;

import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import legacy.bd.ui.ResourceLoader;

public abstract class PagingControl {

    private static final URL PAGE_BACK = ResourceLoader.url("page_back.png");
    private static final URL PAGE_FWD = ResourceLoader.url("page_fwd.png");
    private static final String BACK_LINK = "back";
    private static final String FWD_LINK = "fwd";

    private int totalPages;
    private int currentPage = 1;
    private int firstLink = 1;
    private final int maxPageLinks;
    private final JEditorPane pagingPanel = new JEditorPane();

    public PagingControl(int pageCount, int maxPageLinks) {
        totalPages = pageCount;
        pagingPanel.setContentType("text/html");
        pagingPanel.setEditable(false);
        pagingPanel.setBorder(new EmptyBorder(2, 10, 2, 10));
        pagingPanel.setText("");

        HyperlinkListener hyperlinkListener = e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                String link = e.getDescription();
                if (BACK_LINK.equals(link)) {
                    // Back moves the window one block down and selects its last page: with
                    // maxPageLinks 10 and firstLink 11, firstLink becomes 1 and currentPage 10.
                    firstLink -= maxPageLinks;
                    currentPage = firstLink + maxPageLinks - 1;
                } else if (FWD_LINK.equals(link)) {
                    firstLink += maxPageLinks;
                    currentPage = firstLink;
                } else {
                    // Number links carry the page number as their href, so it parses back here.
                    currentPage = Integer.parseInt(link);
                }
                update();
                pageSelected(currentPage);
            }
        };
        pagingPanel.addHyperlinkListener(hyperlinkListener);
        // The field must be set before update(), because getViewContent reads it to place the
        // arrows and limit the numbers.
        this.maxPageLinks = maxPageLinks;
        update();
    }
    
    /**
     * Resets to page 1, which also fires pageSelected.
     */
    protected void updatePageCount(int cnt) {
        totalPages = cnt;
        setCurrentPage(1);
    }

    protected int getCurrentPage() {
        return currentPage;
    }

    protected String getFontSize() {
        return "13";
    }

    public abstract void pageSelected(int page);

    public JComponent getPagingPane() {
        return this.pagingPanel;
    }

    public void setCurrentPage(int current) {
        this.currentPage = current;
        // Aligns the window to its block: page 23 with maxPageLinks 10 gives (22/10)*10+1 = 21.
        this.firstLink = ((current - 1) / maxPageLinks) * maxPageLinks + 1;
        update();
        pageSelected(current);
    }

    private void update() {
        // With one page or none the pane is left empty.
        pagingPanel.setText(totalPages > 1 ? getViewContent() : "");
    }

    private String getViewContent() {
        StringBuilder text = new StringBuilder("<html><body><table style='font-family:Calibri; font-size:" + getFontSize() + "pt;'><tr>");
        int start = firstLink;
        // The back arrow appears only when the window is not the first block.
        if (start > maxPageLinks) {
            text.append("<td><a href='").append(BACK_LINK).append("'><img border='0' align='middle' src='").append(PAGE_BACK).append("'/></a></td>");
        }
        for (int i = start; i <= totalPages; i++) {
            // Once maxPageLinks numbers are written and pages remain, a forward arrow takes the
            // next slot: start 1, max 10, 25 pages stops at i = 11.
            if (i - start == maxPageLinks && i <= totalPages) {
                text.append("<td><a href='").append(FWD_LINK).append("'><img border='0' align='middle' src='").append(PAGE_FWD).append("'/></a></td>");
                break;
            }
            text.append("<td>");
            // The current page shows as gray text rather than a link.
            if (i == currentPage) {
                text.append("<span style='color:gray'>").append(i).append("</span>");
            } else {
                text.append("<a style='color:#365f91;font-weight:bold' href='").append(i).append("'>").append(i).append("</a>");
            }
            text.append("</td>");
        }
        text.append("</tr></table></body></html>");
        return text.toString();
    }
}
