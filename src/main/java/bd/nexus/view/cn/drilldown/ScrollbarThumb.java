/*
 * Draws and drives a scroll thumb whose position and extent are fractions of the bar's length. A
 * press chooses a drag mode from where it lands. Each drag turns the pixel movement since the
 * previous event into a fractional delta and applies it through set(). A release ends the drag.
 * The mouse handlers and paintComponent read offset and size, and set() is the one place that
 * clamps every change to them.
 */
package bd.nexus.view.cn.drilldown;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * A slim scroll bar over fractions of a whole: the thumb starts at offset and covers size (both 0
 * to 1). Dragging the thumb moves it; dragging its far end (and, with a start pivot, its near end)
 * resizes it. Each user change calls onChange; set does not.
 */
abstract class ScrollbarThumb extends JComponent {
    private static final int THICKNESS = 10;
    private static final int GRIP = 4;
    private static final double MIN_SIZE = 0.001;
    private static final Color TRACK_COLOR = new Color(0xEEEEEE);
    private static final Color THUMB_COLOR = new Color(0xA0A0A0);

    private final boolean horizontal;
    double offset;
    double size = 1.0;
    /**
     * 0 means no drag, 1 moves the near end, 2 the far end and 3 the whole thumb; the mode is
     * chosen on press and reset on release.
     */
    private int dragMode;
    /**
     * Last pointer coordinate along the bar's axis, so each drag event applies only the movement
     * since the previous event.
     */
    private int lastPos;

    ScrollbarThumb(boolean horizontal) {
        this.horizontal = horizontal;
        setPreferredSize(new Dimension(THICKNESS, THICKNESS));
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int pos = pos(e);
                int start = (int) Math.round(offset * length());
                int end = (int) Math.round((offset + size) * length());
                lastPos = pos;
                // The far end is tested first, so on a thumb no wider than twice GRIP a press near
                // both ends resizes the far end.
                if (Math.abs(pos - end) <= GRIP) {
                    dragMode = 2;
                } else if (allowsStartResize() && Math.abs(pos - start) <= GRIP) {
                    dragMode = 1;
                } else if (pos > start && pos < end) {
                    dragMode = 3;
                } else {
                    // A press beside the thumb pages towards it.
                    dragMode = 0;
                    set(pos < start ? offset - size : offset + size, size);
                    onChange();
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                int pos = pos(e);
                // The pixel delta is divided by the bar length, and Math.max avoids division by
                // zero before layout; e.g. a 20-pixel move on a 400-pixel bar is 0.05.
                double d = (pos - lastPos) / (double) Math.max(1, length());
                lastPos = pos;
                if (dragMode == 3) {
                    set(offset + d, size);
                } else if (dragMode == 2) {
                    set(offset, size + d);
                } else if (dragMode == 1) {
                    set(offset + d, size - d);
                } else {
                    // Mode 0 means the press landed beside the thumb and already paged, so
                    // dragging does nothing and onChange is not called.
                    return;
                }
                onChange();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                dragMode = 0;
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    public abstract void onChange();

    /**
     * An override that returns false lets only the far end be resized.
     */
    boolean allowsStartResize() {
        return true;
    }

    /**
     * Clamps to the whole, so the thumb never leaves the bar.
     */
    void set(double offset, double size) {
        // Size is clamped first, to between MIN_SIZE and 1, then the offset to between 0 and 1 −
        // size; e.g. set(0.95, 0.2) keeps size 0.2 and gives offset 0.8.
        this.size = Math.max(MIN_SIZE, Math.min(1.0, size));
        this.offset = Math.max(0.0, Math.min(1.0 - this.size, offset));
        repaint();
    }

    private int pos(MouseEvent e) {
        return horizontal ? e.getX() : e.getY();
    }

    private int length() {
        return horizontal ? getWidth() : getHeight();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Painting uses a copy of the Graphics that is disposed at the end, so the antialiasing
        // hint does not carry over to other painting.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(TRACK_COLOR);
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.setColor(THUMB_COLOR);
        int start = (int) Math.round(offset * length());
        // The drawn extent is at least GRIP pixels, so a very small size still shows a thumb that
        // can be grabbed.
        int extent = Math.max(GRIP, (int) Math.round(size * length()));
        if (horizontal) {
            g2.fillRoundRect(start, 1, extent, getHeight() - 2, 6, 6);
        } else {
            g2.fillRoundRect(1, start, getWidth() - 2, extent, 6, 6);
        }
        g2.dispose();
    }
}
