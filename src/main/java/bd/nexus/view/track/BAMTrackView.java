/*
 * Sizes a BAM track between a closed and an open height, and scrolls the panel's read stack
 * vertically while the track is open. The constructor starts the track fully open and hooks the
 * panel's mouse wheel. An open track scrolls its own stack by three rows per notch, and a closed
 * one scrolls the whole Trax column. contentHeight blends the two heights by openAlpha, scrollBy
 * keeps the offset within what the preferred height leaves hidden, and openChanged resets the
 * offset to the top.
 */
package bd.nexus.view.track;

import legacy.bd.ui.continuous.ViewerPanel;

/**
 * A track view for BAM reads or depth. Its panel asks for the height of the whole read stack; the
 * view shows at most MAX_OPEN_HEIGHT of it and the mouse wheel scrolls the rest through, which the
 * painters read as getScrollOffsetY.
 */
public class BAMTrackView extends ViewerPanelTrackView {
    static final double CLOSED_HEIGHT = 24;
    static final double OPEN_HEIGHT = 100;
    static final double MAX_OPEN_HEIGHT = 300;

    private int scrollOffsetY;

    public BAMTrackView(Trax trax, String trackLabel, ViewerPanel panel) {
        super(trax, trackLabel, trackLabel, panel);
        canOpen = true;
        open = true;
        openAlpha = 1.0;
        panel.addMouseWheelListener(e -> {
            if (open) {
                scrollBy(e.getWheelRotation() * 3 * trax.getRowHeight());
            } else {
                trax.scrollBy(e.getWheelRotation() * trax.getRowHeight());
            }
        });
        trax.registerTrackComponent(this, panel);
    }

    public int getScrollOffsetY() {
        return scrollOffsetY;
    }

    @Override
    double contentHeight() {
        double openHeight = panel.isPreferredSizeSet()
                ? Math.max(OPEN_HEIGHT, Math.min(MAX_OPEN_HEIGHT, panel.getPreferredSize().getHeight()))
                : OPEN_HEIGHT;
        // For example, a preferred height of 500 caps the open height at 300, so at openAlpha 0.5
        // the height is 24 + (300 - 24) * 0.5 = 162.
        return CLOSED_HEIGHT + (openHeight - CLOSED_HEIGHT) * openAlpha;
    }

    private void scrollBy(int dy) {
        // max is how far the stack reaches below the track's bounds, so a stack with preferred
        // height 500 in bounds 300 lets the offset run from 0 to 200; without a preferred size the
        // stack cannot scroll.
        int max = panel.isPreferredSizeSet()
                ? (int) Math.max(0, panel.getPreferredSize().getHeight() - getTrackBounds().getHeight())
                : 0;
        int offset = Math.max(0, Math.min(max, scrollOffsetY + dy));
        // Repaints only when the clamped offset actually moved, so wheeling past either end costs
        // nothing.
        if (offset != scrollOffsetY) {
            scrollOffsetY = offset;
            panel.hardRepaint();
        }
    }

    @Override
    void openChanged() {
        scrollOffsetY = 0;
        super.openChanged();
    }
}
