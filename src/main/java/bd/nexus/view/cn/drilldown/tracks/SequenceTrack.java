/*
 * Draws the reference bases of the current chromosome, fetched from a SequenceTrackCache. paint
 * turns the view rectangle into a base range and caps it at MAX_BASES. It then asks the cache
 * without blocking on screen, or blocking when printing; a load that finishes later triggers
 * hardRepaint through one shared listener. Bases draw as coloured bars, or as letters once each
 * base gets at least MIN_PIXELS_FOR_LETTER pixels. The chromosome index set by setChromosome must
 * be valid in the chromosomes array, which paint, boundingBox and the tooltip all read.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.nexus.view.cn.drilldown.AbstractTrack;
import bd.nexus.view.cn.drilldown.elements.CacheListener;
import bd.nexus.view.cn.drilldown.elements.SequenceTrackCache;
import bd.uiutil.UIResources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.ui.continuous.ViewElementAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

/**
 * The reference sequence of the region shown: a coloured bar per base, with its letter once there
 * is room for it; far out the track only asks to zoom in. The tooltip names the position and base
 * under the mouse.
 */
public class SequenceTrack extends AbstractTrack {
    private static final int HEIGHT = 22;
    /**
     * This is the widest range, counted inclusively, that is fetched and drawn. Beyond it the
     * track shows a zoom message without touching the cache.
     */
    private static final int MAX_BASES = 20000;
    /**
     * This is compared with the x scale, which is pixels per base, so letters replace bars from 7
     * pixels a base upward.
     */
    private static final double MIN_PIXELS_FOR_LETTER = 7.0;
    private static final Color A_COLOR = new Color(0x2E9E3A);
    private static final Color C_COLOR = new Color(0x2160C4);
    private static final Color G_COLOR = new Color(0xD98A00);
    private static final Color T_COLOR = new Color(0xD02828);
    private static final Color OTHER_COLOR = Color.GRAY;

    private final SequenceTrackCache sequenceCache;
    private final ChromosomeInfo[] chromosomes;
    /**
     * Every non-blocking request passes this same listener. It repaints whatever the outcome,
     * since wasSuccessful is ignored.
     */
    private final CacheListener repaintWhenLoaded = wasSuccessful -> hardRepaint();
    /**
     * Index into chromosomes; it stays 0 until setChromosome is called.
     */
    private int chromosome;

    public SequenceTrack(SequenceTrackCache sequenceCache, ChromosomeInfo[] chromosomes) {
        this.sequenceCache = sequenceCache;
        this.chromosomes = chromosomes;
        setBackground(Color.white);
        setFont(UIResources.getPrefTrackAndCircosFont());
        setScene(new SequenceElement());
        addContinuousMouseListener(new ContinuousMouseAdapter() {
            @Override
            public void mouseMoved(ContinuousMouseEvent e) {
                // The mouse x is in base coordinates, so rounding picks the base whose cell, from
                // position-0.5 to position+0.5, holds it; 1203.6 becomes 1204.
                setToolTipText(positionText((int) Math.round(e.getX())));
            }
        });
        updatePreferredSize();
    }

    public void setChromosome(int chromosome) {
        this.chromosome = chromosome;
        hardRepaint();
    }

    /**
     * The position and, once loaded, its reference base; null off the chromosome.
     */
    private String positionText(int position) {
        ChromosomeInfo info = chromosomes[chromosome];
        // Positions outside minStart..maxEnd give null, which turns the tooltip off.
        if (position < info.minStart || position > info.maxEnd) {
            return null;
        }
        // No listener is passed, so the tooltip is not refreshed when the base arrives. The letter
        // shows only once the mouse moves again after loading.
        byte[] base = sequenceCache.getNonBlocking(chromosome, position, position, null);
        String text = info.name + ":" + String.format("%,d", position);
        // An empty array means the base is not yet available, so the letter is left out: the text
        // reads name:12,345 rather than name:12,345 G.
        return base.length == 0 ? text : text + " " + Character.toUpperCase((char) base[0]);
    }

    @Override
    public void updatePreferredSize() {
        // The width of 1 is only a placeholder for layout; the height is always the fixed HEIGHT.
        setPreferredSize(new Dimension(1, HEIGHT));
        revalidate();
    }

    private static Color baseColor(byte base) {
        // Lower-case bases get the same colours as upper case, and every other byte falls to gray.
        switch (Character.toUpperCase((char) base)) {
            case 'A':
                return A_COLOR;
            case 'C':
                return C_COLOR;
            case 'G':
                return G_COLOR;
            case 'T':
                return T_COLOR;
            default:
                return OTHER_COLOR;
        }
    }

    private class SequenceElement extends ViewElementAdapter<Void> {

        @Override
        public Rectangle2D boundingBox() {
            ChromosomeInfo info = chromosomes[chromosome];
            // Each base fills a unit cell centred on its position. For minStart 1 and maxEnd 100,
            // the box therefore runs from 0.5 to 100.5, a width of 100.
            return new Rectangle2D.Double(info.minStart - 0.5, 0, info.maxEnd - info.minStart + 1, 1);
        }

        @Override
        public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
            double scale = global2view.getScaleX();
            double translate = global2view.getTranslateX();
            // A scale of zero or less would break the division below, and a view of zero width has
            // nothing to draw.
            if (scale <= 0 || viewRegion.width <= 0) {
                return;
            }
            ChromosomeInfo info = chromosomes[chromosome];
            // Inverts x = scale * position + translate to take every base whose cell reaches into
            // the view. With scale 10, translate 0 and a view from 0 to 95, start is floor(0.5) =
            // 0, raised to minStart, and end is ceil(9.0) = 9.
            int start = Math.max(info.minStart, (int) Math.floor((viewRegion.getMinX() - translate) / scale + 0.5));
            int end = Math.min(info.maxEnd, (int) Math.ceil((viewRegion.getMaxX() - translate) / scale - 0.5));
            // This happens when, after clamping to the chromosome ends, the view lies wholly
            // outside the chromosome.
            if (end < start) {
                return;
            }
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // The count is inclusive, so a range of exactly MAX_BASES bases still draws.
            if (end - start + 1 > MAX_BASES) {
                drawMessage(g, viewRegion, "Zoom in to see the sequence");
                return;
            }
            // A printed page gets no later repaint, so printing fetches synchronously. On screen
            // the cache returns what it has now and calls repaintWhenLoaded when more arrives.
            byte[] bases = isPaintingForPrint()
                    ? sequenceCache.getBlocking(chromosome, start, end)
                    : sequenceCache.getNonBlocking(chromosome, start, end, repaintWhenLoaded);
            // An empty array ends the paint with a message: the cache's own message if it has one,
            // otherwise a fixed failure text.
            if (bases.length == 0) {
                String message = sequenceCache.getMessage();
                drawMessage(g, viewRegion, message == null ? "Unable to get reference sequence from server" : message);
                return;
            }
            g.setFont(getFont().deriveFont(Font.BOLD));
            FontMetrics fm = g.getFontMetrics();
            boolean letters = scale >= MIN_PIXELS_FOR_LETTER;
            double top = viewRegion.getMinY() + 2;
            // This leaves a 2-pixel margin above the bar and caps its height at HEIGHT - 4 = 18
            // when the view is taller.
            double height = Math.min(HEIGHT - 4, viewRegion.getHeight() - 4);
            Rectangle2D.Double bar = new Rectangle2D.Double();
            // The code treats bases[i] as the base at position start + i.
            for (int i = 0; i < bases.length; i++) {
                int position = start + i;
                double x1 = scale * (position - 0.5) + translate;
                double x2 = scale * (position + 0.5) + translate;
                g.setColor(baseColor(bases[i]));
                if (letters) {
                    String letter = String.valueOf(Character.toUpperCase((char) bases[i]));
                    // Centres the letter horizontally in its cell and vertically within the bar,
                    // using ascent minus descent.
                    g.drawString(letter, (float) ((x1 + x2 - fm.stringWidth(letter)) / 2),
                            (float) (top + (height + fm.getAscent() - fm.getDescent()) / 2));
                } else {
                    // The bar is at least one pixel wide, so bases stay visible when a base spans
                    // less than a pixel.
                    bar.setRect(x1, top, Math.max(1.0, x2 - x1), height);
                    g.fill(bar);
                }
            }
        }

        private void drawMessage(Graphics2D g, Rectangle viewRegion, String message) {
            // Uses the track's plain font, not the bold one, and centres the message in the view
            // in both directions.
            g.setFont(getFont());
            FontMetrics fm = g.getFontMetrics();
            g.setColor(Color.DARK_GRAY);
            g.drawString(message, (float) (viewRegion.getCenterX() - fm.stringWidth(message) / 2.0),
                    (float) (viewRegion.getMinY() + (viewRegion.getHeight() + fm.getAscent() - fm.getDescent()) / 2));
        }
    }
}
