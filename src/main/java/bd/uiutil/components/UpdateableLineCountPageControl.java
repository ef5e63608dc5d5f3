/*
 * Pages a changing list twenty lines at a time, using a flag to tell page callbacks caused by a
 * count change apart from the user's own page picks.
 */
package bd.uiutil.components;

/**
 * A PagingControl over a list of lines shown LINES_PER_PAGE at a time. The line count can change
 * at any time; that resets the pager to page 1 without reporting a page change, since whoever
 * changed the count already shows the first page. pageChanged is called only for the user's own
 * page choices.
 */
public abstract class UpdateableLineCountPageControl extends PagingControl {

    private static final int LINES_PER_PAGE = 20;
    private static final int MAX_PAGE_LINKS = 10;

    /**
     * True only while updateLineCount is updating the page count, so any pageSelected call made
     * during that update is ignored.
     */
    private boolean updatingLineCount;

    public UpdateableLineCountPageControl() {
        super(0, MAX_PAGE_LINKS);
    }

    protected abstract void pageChanged();

    /** For example, 45 lines give 3 pages. */
    public void updateLineCount(int lineCount) {
        updatingLineCount = true;
        try {
            // Ceiling division: 0 lines give 0 pages, 20 give 1 and 21 give 2.
            updatePageCount((lineCount + LINES_PER_PAGE - 1) / LINES_PER_PAGE);
        } finally {
            // Cleared in finally so that, even if updatePageCount throws, later user page choices
            // are still reported.
            updatingLineCount = false;
        }
    }

    @Override
    public void pageSelected(int page) {
        if (!updatingLineCount) {
            pageChanged();
        }
    }
}
