/*
 * Draws the valued regions of one chromosome as bars and, when the track is open, stacks them into
 * rows so that bars and labels do not collide. setRegion and setChromosome both go through
 * loadChromosome, which rebuilds the sorted region list and then runs updatePreferredSize.
 * updatePreferredSize calls layoutRows, which turns each region into a display rectangle in
 * regionBounds and counts the rows the track needs. paintInternal draws from those rectangles, and
 * regionAt uses them to find the region under the mouse. Subclasses change the label text, colour
 * and link behaviour by overriding getString, getRegionPaint, hasLink and handleLinkClicked.
 */
package bd.nexus.view.cn.drilldown;

import bd.uiutil.UIResources;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.ui.continuous.event.ContinuousMouseAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

/**
 * A track of labelled regions (region lists, known variants, KB entries) on the chromosome shown.
 * Closed, every region is a bar on one row; open, the regions are stacked in rows so that bars
 * and their labels do not overlap.
 */
public abstract class StringTrack<T> extends AbstractTrack {
    /**
     * Pixel layout of the track: rows are ROW_HEIGHT apart starting TOP_MARGIN from the top, each
     * bar is BAR_HEIGHT tall, and a label starts LABEL_GAP to the right of its bar.
     */
    private static final int TOP_MARGIN = 3;
    private static final int ROW_HEIGHT = 16;
    private static final int BAR_HEIGHT = 8;
    private static final int LABEL_GAP = 4;
    private static final Color REGION_COLOR = new Color(0x4F6D8F);

    /**
     * Regions of the current chromosome in sorted order; an index i here is the same index in
     * rows, regionBounds, getString(i) and the mouse handlers.
     */
    protected List<ValuedRegion<T>> strings = Collections.emptyList();
    private ValuedGenome<T> genome;
    private int chromosome;
    private boolean showText = true;
    /**
     * Row and pixel extent of each region, by index into strings.
     */
    private int[] rows = new int[0];
    /**
     * Display-space rectangle of each region's bar, filled by layoutRows in the same order as
     * strings.
     */
    private final List<Rectangle2D> regionBounds = new ArrayList<>();
    /**
     * Kept at least 1, so a closed or empty track still reserves one row of height.
     */
    private int rowCount = 1;
    /**
     * Region index under the mouse at the last move, -1 for none; it lets mouseMoved skip tooltip
     * and cursor work while the mouse stays over the same region.
     */
    private int lastMouseIndex = -1;

    public StringTrack() {
        setBackground(Color.white);
        setFont(UIResources.getPrefTrackAndCircosFont());
        // A zoom or scroll of the view changes every pixel position, so the rows are laid out
        // again and the height is rechecked.
        getView().addChangeListener(e -> updatePreferredSize());
        addContinuousMouseListener(createMouseAdapter());
    }

    public void setRegion(ValuedGenome<T> genome) {
        this.genome = genome;
        loadChromosome();
    }

    public void setChromosome(int chromosome) {
        this.chromosome = chromosome;
        loadChromosome();
    }

    public int getChromosome() {
        return chromosome;
    }

    private void loadChromosome() {
        List<ValuedRegion<T>> list = new ArrayList<>();
        // With no genome, or a chromosome index outside the genome's ordered chromosomes, the list
        // stays empty and the track shows nothing.
        if (genome != null && chromosome >= 0 && chromosome < genome.orderedChromosomes().size()) {
            ValuedRegionList<T> regions = genome.get(chromosome);
            if (regions != null) {
                for (ValuedRegion<T> r : regions) {
                    list.add(r);
                }
            }
        }
        // layoutRows packs the regions in this sorted order, taking each region in turn.
        Collections.sort(list);
        strings = list;
        updatePreferredSize();
        hardRepaint();
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
        // Label widths count toward row extents only while text is shown, so switching text on or
        // off can change the row count and the height.
        updatePreferredSize();
        repaint();
    }

    /**
     * The text drawn beside region i.
     */
    protected String getString(int i) {
        return String.valueOf(strings.get(i).getValue());
    }

    public Paint getRegionPaint(int i, ValuedRegion<T> reg, double x, double y, double height) {
        // The default paints every bar in one colour; the index, region and bar geometry are
        // passed so that subclasses can colour by value or position.
        return REGION_COLOR;
    }

    public String getToolTipText(int i) {
        ValuedRegion<T> reg = strings.get(i);
        return "<html><b>" + getString(i) + "</b><br>" + reg.getRegion().getUnMaskedDisplayString() + "</html>";
    }

    protected boolean hasLink(int i, T info) {
        return false;
    }

    /**
     * Called for a click on a region that hasLink.
     */
    protected void handleLinkClicked(T info) {
        // The mouse adapter calls this only when hasLink returns true, and the default hasLink
        // returns false, so only a subclass that enables links reaches it and must override it.
        throw new UnsupportedOperationException("No link on " + info);
    }

    /**
     * Offers to copy the region's location.
     */
    public void handleRightClick(int regionIndex) {
        // The location text is read when the menu is built, so the copy action puts that text on
        // the clipboard even if the list changes while the menu is open.
        String location = strings.get(regionIndex).getRegion().getUnMaskedDisplayString();
        JPopupMenu menu = new JPopupMenu();
        JMenuItem copy = new JMenuItem("Copy Location");
        copy.addActionListener(e -> {
            StringSelection selection = new StringSelection(location);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
        });
        menu.add(copy);
        track.showPopupMenu(menu, 0, 0);
    }

    protected StringTrackMouseAdapter createMouseAdapter() {
        return new StringTrackMouseAdapter();
    }

    /**
     * Stacks the regions in rows at the current view: a region goes to the first row whose last
     * bar (with its label) ends before it starts.
     */
    private void layoutRows() {
        FontMetrics fm = getFontMetrics(getFont());
        rows = new int[strings.size()];
        regionBounds.clear();
        List<Double> rowEnds = new ArrayList<>();
        java.awt.geom.AffineTransform t = getView().global2display();
        for (int i = 0; i < strings.size(); i++) {
            ValuedRegion<T> r = strings.get(i);
            // Only the scale and translation of the transform are used. The half unit on each side
            // makes the bar cover its end positions fully: with scale 2, translate 10, start 100
            // and end 104, x1 = 209, x2 = 219 and the width is 10.
            double x1 = t.getScaleX() * (r.start() - 0.5) + t.getTranslateX();
            double x2 = t.getScaleX() * (r.end() + 0.5) + t.getTranslateX();
            // min and abs keep the rectangle valid for a negative scale, and the 1-pixel minimum
            // keeps very short regions visible.
            double left = Math.min(x1, x2);
            double width = Math.max(1.0, Math.abs(x2 - x1));
            double extentEnd = left + width + (showText && isOpen() ? LABEL_GAP + fm.stringWidth(getString(i)) : 0);
            int row = 0;
            if (isOpen()) {
                // A row is taken while its last extent ends to the right of this region's left
                // edge. For example, with rowEnds [250, 180] and left 200, row 0 is busy and row 1
                // is free, so the region goes to row 1.
                while (row < rowEnds.size() && rowEnds.get(row) > left) {
                    row++;
                }
                if (row == rowEnds.size()) {
                    // A new row is opened when every row is busy. LABEL_GAP is added to the end so
                    // the next bar on the row keeps a gap after this label.
                    rowEnds.add(extentEnd + LABEL_GAP);
                } else {
                    rowEnds.set(row, extentEnd + LABEL_GAP);
                }
            }
            // When the track is closed, every region stays on row 0 and rowEnds stays empty, so
            // rowCount becomes 1.
            rows[i] = row;
            regionBounds.add(new Rectangle2D.Double(left, TOP_MARGIN + row * ROW_HEIGHT, width, BAR_HEIGHT));
        }
        rowCount = Math.max(1, rowEnds.size());
    }

    @Override
    public void updatePreferredSize() {
        layoutRows();
        // The height is twice the top margin, plus the rows, plus 2 pixels. For example, 3 rows
        // give 6 + 48 + 2 = 56.
        Dimension pref = new Dimension(1, TOP_MARGIN * 2 + rowCount * ROW_HEIGHT + 2);
        // Setting the size and revalidating only on a real change avoids a layout pass on every
        // scroll or zoom.
        if (!isPreferredSizeSet() || !pref.equals(getPreferredSize())) {
            setPreferredSize(pref);
            revalidate();
        }
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        paintInternal(g, false, isPaintingForPrint());
    }

    /**
     * Paints the bars and, when open, their labels. noCache lays the rows out again first.
     */
    public void paintInternal(Graphics g, boolean showBackground, boolean noCache) {
        // The cached layout is reused unless the caller asks for a fresh one (paintComponent does
        // so when printing) or the region count no longer matches the cached rectangles.
        if (noCache || regionBounds.size() != strings.size()) {
            layoutRows();
        }
        // Painting happens on a copy, so the clip, paint and font changes do not reach the
        // caller's Graphics; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        if (showBackground) {
            g2.setColor(getBackground());
            g2.fillRect(0, 0, getWidth(), getHeight());
        }
        java.awt.Rectangle display = getView().displayRect();
        // Drawing is limited horizontally to the view's display rectangle, and bars wholly outside
        // it are skipped below.
        g2.clipRect(display.x, 0, display.width, getHeight());
        FontMetrics fm = g2.getFontMetrics(getFont());
        g2.setFont(getFont());
        for (int i = 0; i < strings.size(); i++) {
            Rectangle2D b = regionBounds.get(i);
            if (b.getMaxX() < display.x || b.getMinX() > display.getMaxX()) {
                continue;
            }
            g2.setPaint(getRegionPaint(i, strings.get(i), b.getX(), b.getY(), b.getHeight()));
            g2.fill(b);
            if (showText && isOpen()) {
                // Labels of regions with a link are drawn in blue, the others in dark grey.
                g2.setColor(hasLink(i, strings.get(i).getValue()) ? new Color(0x1F4FA0) : Color.DARK_GRAY);
                // The baseline centres the text on the bar: with ascent 11 and descent 3, it sits
                // at bar top + (8 + 11 − 3) / 2 = bar top + 8.
                g2.drawString(getString(i), (float) (b.getMaxX() + LABEL_GAP),
                        (float) (b.getY() + (BAR_HEIGHT + fm.getAscent() - fm.getDescent()) / 2.0));
            }
        }
        g2.dispose();
    }

    /**
     * The region under the display point, the topmost row first, or -1.
     */
    protected int regionAt(int x, int y) {
        // Hit testing allows 1 pixel of slack across and 2 pixels up and down. The search runs
        // from the last region back, so a later region wins where two slack areas overlap.
        for (int i = regionBounds.size() - 1; i >= 0; i--) {
            Rectangle2D b = regionBounds.get(i);
            if (x >= b.getMinX() - 1 && x <= b.getMaxX() + 1 && y >= b.getMinY() - 2 && y <= b.getMaxY() + 2) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tooltips and cursor follow the region under the mouse; a click follows a region's link and a
     * right click opens its menu.
     */
    protected class StringTrackMouseAdapter extends ContinuousMouseAdapter {
        protected StringTrackMouseAdapter() {
        }

        @Override
        public void mouseMoved(ContinuousMouseEvent e) {
            int i = regionAt(e.screenX(), e.screenY());
            // The tooltip and cursor are updated only when the region under the mouse changes.
            if (i != lastMouseIndex) {
                lastMouseIndex = i;
                setToolTipText(i < 0 ? null : getToolTipText(i));
                // The hand cursor appears only over a linked region; a null cursor falls back to
                // the parent's cursor.
                setCursor(i >= 0 && hasLink(i, strings.get(i).getValue())
                        ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : null);
            }
        }

        @Override
        public void mousePressed(ContinuousMouseEvent e) {
            int i = regionAt(e.screenX(), e.screenY());
            if (i < 0) {
                return;
            }
            // The right-click check comes first, so right-clicking a linked region opens the menu
            // and does not follow the link.
            if (e.isPopupTrigger() || e.isRightClick()) {
                handleRightClick(i);
            } else if (hasLink(i, strings.get(i).getValue())) {
                handleLinkClicked(strings.get(i).getValue());
            }
        }
    }
}
