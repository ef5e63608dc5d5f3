/*
 * Paints a two-part switch and hit-tests clicks against the rectangle saved by the last draw, so
 * draw must run before click can succeed. setLeftSelected is reached directly or through click. It
 * notifies the change listeners only when the choice actually changes. getWidth measures the
 * labels with the font metrics of a one-pixel offscreen image, so owners can lay out space for the
 * button before anything is painted.
 */
package bd.nexus.view.track;

import bd.uiutil.UIResources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A two-choice switch painted straight onto a component (such as "LR | CN" beside a track label).
 * The owner paints it with draw and passes its mouse presses to click.
 */
public class ToggleButton {
    private static final int PAD = 4;
    private static final int HEIGHT = 14;
    private static final Color SELECTED_BG = new Color(0x3A6EA5);
    private static final Color UNSELECTED_BG = new Color(0xE0E0E0);
    private static final Color BORDER = new Color(0x808080);

    private final String leftLabel;
    private final String rightLabel;
    private final List<ChangeListener> listeners = new ArrayList<>();
    private boolean leftSelected;
    /**
     * Stays empty until the first draw, so a click before then never hits; each draw replaces it
     * with the latest position.
     */
    private final Rectangle bounds = new Rectangle();

    public ToggleButton(String leftLabel, String rightLabel, boolean leftSelected) {
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
        this.leftSelected = leftSelected;
    }

    public String getSelectedLabel() {
        return leftSelected ? leftLabel : rightLabel;
    }

    public boolean isLeftSelected() {
        return leftSelected;
    }

    public void setLeftSelected(boolean leftSelected) {
        if (this.leftSelected != leftSelected) {
            this.leftSelected = leftSelected;
            ChangeEvent e = new ChangeEvent(this);
            // Iterates over a copy, so a listener may add listeners while it is being notified.
            for (ChangeListener listener : new ArrayList<>(listeners)) {
                listener.stateChanged(e);
            }
        }
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Width in pixels at the track font.
     */
    public int getWidth() {
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics().getFontMetrics(font());
        // Each half is its label plus PAD on both sides, hence 4 * PAD in all; labels 12 and 14
        // pixels wide give 12 + 14 + 16 = 42.
        return fm.stringWidth(leftLabel) + fm.stringWidth(rightLabel) + 4 * PAD;
    }

    /**
     * (x, y) is the lower left corner.
     */
    public void draw(Graphics2D g, double x, double y) {
        // Draws on a copy so that the font and hints set here do not leak into the owner's
        // graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setFont(font());
        FontMetrics fm = g2.getFontMetrics();
        int leftWidth = fm.stringWidth(leftLabel) + 2 * PAD;
        int rightWidth = fm.stringWidth(rightLabel) + 2 * PAD;
        // y is the bottom edge, so the top is HEIGHT above it; x and y are rounded to whole pixels
        // so the fill and the outline line up.
        int top = (int) Math.round(y) - HEIGHT;
        int left = (int) Math.round(x);
        // Kept in the coordinates drawn in, which the owner's clicks use too.
        bounds.setBounds(left, top, leftWidth + rightWidth, HEIGHT);
        drawHalf(g2, fm, leftLabel, left, top, leftWidth, leftSelected);
        drawHalf(g2, fm, rightLabel, left + leftWidth, top, rightWidth, !leftSelected);
        g2.setColor(BORDER);
        // drawRect covers one pixel more than its width and height, so the outline frames the
        // filled halves.
        g2.drawRect(left, top, leftWidth + rightWidth, HEIGHT);
        g2.dispose();
    }

    /**
     * Toggles when (x, y), in the coordinates last drawn in, lies on the button; the owner is
     * repainted.
     */
    public boolean click(int x, int y, Component owner) {
        if (!bounds.contains(x, y)) {
            return false;
        }
        // A hit always flips the choice, whichever half was pressed, so this path always notifies
        // the listeners.
        setLeftSelected(!leftSelected);
        owner.repaint();
        return true;
    }

    private void drawHalf(Graphics2D g, FontMetrics fm, String label, int x, int y, int width, boolean selected) {
        g.setColor(selected ? SELECTED_BG : UNSELECTED_BG);
        g.fillRect(x, y, width, HEIGHT);
        g.setColor(selected ? Color.WHITE : Color.DARK_GRAY);
        // Centres the text vertically; with an ascent of 10 and a descent of 3 the baseline is y +
        // (14 + 10 - 3) / 2 = y + 10.
        g.drawString(label, x + PAD, y + (HEIGHT + fm.getAscent() - fm.getDescent()) / 2);
    }

    private static Font font() {
        return UIResources.getPrefTrackAndCircosFont().deriveFont(Font.BOLD, 10f);
    }
}
