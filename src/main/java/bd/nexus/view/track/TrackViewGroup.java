/*
 * Keeps an ordered list of child track views and lays them out as one vertically stacked group
 * that can be opened and closed. `update` positions and updates each visible child, then derives
 * this group's bounds from them, scaled by `openAlpha`. `pick` and `paint` walk the same visible
 * children with the same 2-pixel gaps, so both read bounds that `update` must have set first.
 * `paint` draws each child's content, then its label column: background, open arrow, wrapped label
 * and label button.
 */
package bd.nexus.view.track;

import bd.uiutil.UIResources;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.LineMetrics;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

/**
 * This context contains several {@link TrackView}s that are grouped together
 */
public class TrackViewGroup extends AbstractTrackView {

    /**
     * X position of the track label button when it is moved
     * to the line below the label
     */
    private static final double TRACK_LABEL_SECOND_LINE_INDENT = 12.0;

    /**
     * "Leading" for text on the track label.  That is, the line spacing.
     */
    private static final double TRACK_LABEL_LINE_SPACING = 20.0;

    /**
     * Factor of Ascent used to position the baseline in track label display.
     */
    private static final double TRACK_LABEL_CENTERING_SCALE_FACTOR = 0.7;



    /**
     * Groups can always be expanded or collapsed, so `canOpen` is set here.
     */
    TrackViewGroup(Trax trax) {
        super(trax);
        this.canOpen = true;
    }

    @Override
    public <T> T accumulate(T acc, TrackViewAccumulator<T> f) {
        // The group itself is visited first, then each child in list order, with the result of one
        // call passed into the next; nested groups recurse the same way.
        acc = super.accumulate(acc, f);

        for (TrackView t : tracks) {
            acc = t.accumulate(acc, f);
        }

        return acc;
    }

    /**
     * List order is the vertical stacking order and the paint order; `getTracks` hands out this
     * live list itself.
     */
    final List<TrackView> tracks = new ArrayList<>();

    public List<TrackView> getTracks() {
        return tracks;
    }

    public void setTracks(List<TrackView> newTracks) {
        tracks.clear();
        tracks.addAll(newTracks);
        markDirty();
    }

    public void addTrack(TrackView track) {
        tracks.add(track);
        markDirty();
    }

    @Override
    public void update() {
        super.update();

        // Starting at width 0 and one row high means a group with no visible children still
        // reports the height of one row.
        this.trackBounds.setRect(0, 0, 0, trax.getRowHeight());

        double y = 0.0;
        int i = 0;
        for (TrackView e : tracks) {
            // Each child is given its parent and offset before its own `update`, so its bounds are
            // current when read below.
            e.setParent(this);
            e.setY(y);
            e.update();
            if (e.isVisible() && e.isTrackAvailableToShow()) {
                Rectangle2D b = e.getTrackBounds();
                // `i` counts only visible children, and the first `trax.floating` of them are
                // offset by `trax.scrollY`.
                double ey = i < trax.floating ? y + trax.scrollY : y;
                trackBounds.add(b.getX(), ey);
                trackBounds.add(b.getX() + b.getWidth(), ey);
                trackBounds.add(b.getX(), ey + b.getHeight());
                trackBounds.add(b.getX() + b.getWidth(), ey);
                y += b.getHeight() + 2.0;
                ++i;
            }
        }

        // contentBounds keeps the full extent while trackBounds is scaled by openAlpha. With row
        // height 20 and content height 100, openAlpha 0 gives 22 and openAlpha 1 gives 2 + 20 +
        // 78 = 100.
        contentBounds.setRect(trackBounds);
        // rescale trackBounds to accomodate open alpha
        trackBounds.setRect(0, 0, trackBounds.getWidth(), 2 + trax.getRowHeight() + (trackBounds.getHeight() - 2.0 - trax.getRowHeight()) * openAlpha);
    }

    /**
     * Holds the unscaled extent of all visible children; `trackBounds` holds the size scaled by
     * `openAlpha`.
     */
    private final Rectangle2D contentBounds = new Rectangle2D.Double();
    private final Rectangle2D trackBounds = new Rectangle2D.Double();

    @Override
    public TrackView pick(double x, double y) {
        // Here `y` is relative to the group's top. The walk skips hidden children and steps by
        // height plus 2, as `update` does. With heights 20 and 30, y=25 falls in the second child
        // (22 ≤ 25 < 54), which is asked to pick at y=3.
        if (getTrackBounds().contains(x, y)) {
            int y1 = 0;
            int i = 0;
            for (TrackView e : tracks) {
                if (!e.isVisible() || !e.isTrackAvailableToShow()) {
                    continue;
                }
                Rectangle2D b = e.getTrackBounds();
                if (y1 <= y && y1 + b.getHeight() + 2.0 > y) {
                    TrackView r = e.pick(x, y - y1);
                    if (r != null) {
                        // In a nested group, a hit in the label column (x < 95) of the first row
                        // returns the group itself rather than the child.
                        if (x < 95 && getParent() != null && i == 0) {
                            return this;
                        }
                        else {
                            return r;
                        }
                    }
                }
                // When closed, only the first visible child can be hit; otherwise the first track
                // is returned.
                if (!open) {
                    break;
                }
                y1 += b.getHeight() + 2.0;
                ++i;
            }
            return tracks.get(0);
        }
        return null;
    }

    @Override
    public Rectangle2D getTrackBounds() {
        return trackBounds;
    }


    /**
     * Counts ancestors, so a top-level group is 0; `paint` indents arrows by 10 pixels per level.
     */
    public int getDepth() {
        int n = 0;
        TrackView p = getParent();
        while (p != null) {
            ++n;
            p = p.getParent();
        }
        return n;
    }

    @Override
    public void paint(Graphics2D g) {
            paint(g, 0, tracks.size());
    }

    public void paint(Graphics2D g, int start, int end) {
        Trax.dbg("start=" + start + " end=" + end);
        Trax.dbg("scrollY=" + trax.scrollY);
        
        // `start` seeds the row index `i`, which sets the background parity and decides which row
        // counts as the group's first row (`i == 0`).
        if (end < start) {
            return;
        }
        double y = 0.0;
	
	AffineTransform t0 = g.getTransform();
	Shape clip0 = g.getClip();
        
        int i = start;
        for (TrackView trackView : tracks) {
            if (!trackView.isVisible() || !trackView.isTrackAvailableToShow()) {
                continue;
            }

            // Even rows get `ALT_BG` and odd rows get `BG`; the colour is also handed to core
            // track views so their content matches.
            Color alter = (i >= 0 && i % 2 == 0) ? (Trax.ALT_BG) : (Trax.BG);
            if (trackView instanceof ViewerCoreTrackView) {
                ((ViewerCoreTrackView)trackView).setAlternatingBackground(alter);
            }

	    g.setTransform(t0);
	    g.translate(-95, y);
	    g.setClip(clip0);
            Rectangle2D b = trackView.getTrackBounds();

            // In a nested group the first row stands for the group, so its arrow and open state
            // come from this group.
            TrackView target = (getParent() != null && i == 0) ? (this) : (trackView);

            g.setColor(alter);
            
            // Every drawing step restarts from the saved transform and clip plus the row's `y`.
            // Shifting x by -95 moves drawing into the label column left of the track content.
            g.setTransform(t0);
            g.setClip(clip0);

            g.translate(0, y);
            trackView.paint(g);


            g.setTransform(t0);
            g.setClip(clip0);
            g.translate(-95, y);
            
            if (i > 0) {
                g.translate(getDepth() * 10, 0);
            }

            // The arrow is rotated by `openAlpha` times 90 degrees: 0 when closed, 45 at
            // `openAlpha` 0.5, 90 when fully open.
            if (!trax.inPrint && target.canOpen()) {
                g.translate(7.5, trax.getRowHeight() / 2.0);
                g.setColor(Trax.ARROW_COLOR);
                g.rotate(target.getOpenAlpha() * Math.toRadians(90.0));
                g.fill(Trax.openArrow);
                g.rotate(-target.getOpenAlpha() * Math.toRadians(90.0));
                g.translate(-7.5, -trax.getRowHeight() / 2.0);
            }

            g.setColor(Trax.TEXT_COLOR);

            Font font = UIResources.getPrefTrackAndCircosFont();
            g.setFont(font);
            LineMetrics metrics = font.getLineMetrics(trackView.getTrackLabel(), g.getFontRenderContext());
            
            // The first row of a nested group gets no label unless printing.
            boolean drawLabel = trax.inPrint || getParent() == null || i > 0;

            Color col = g.getColor();
            g.setColor(alter);
            int trackHeight = (int)trackView.getTrackBounds().getHeight();
            // Paints the label column from x=12 to 95 for the row's height, then a grey separator
            // along the row's bottom edge.
            g.fillRect(12, 0, 95-12, trackHeight);
            g.setColor(new Color(192, 192, 192));
            g.drawLine(12, trackHeight, 1000000, trackHeight);
            g.setColor(col);

            if (drawLabel) {
		AttributedString str = new AttributedString(trackView.getTrackLabel());


                AttributedCharacterIterator iter = str.getIterator();
                int bi = iter.getBeginIndex();
                int ei = iter.getEndIndex();
		str.addAttributes(g.getFont().getAttributes(), bi, ei);
                LineBreakMeasurer m = new LineBreakMeasurer(iter, g.getFontRenderContext());
                //wrap = available label width
                float wrap = 100f;
		// The closed row is 22 high, so its centre is 11. With an ascent of 10, the baseline start
		// is round(11 − 7) = 4, and adding the ascent puts the first line's baseline at 14.
		int yy = 20 + 2; //(closed) track view height
		int xx = 15;
                
                //Vertically center one-line label appearing within closed track view.
                int closedTrackVertCenter = yy/2;
                int baseline = (int)Math.round(closedTrackVertCenter -
                        TRACK_LABEL_CENTERING_SCALE_FACTOR * metrics.getAscent());
                
                yy = baseline;

                int line = 1;
                TextLayout layout = null;
                while (m.getPosition() < ei) {
                    layout = m.nextLayout(wrap);
                    yy += layout.getAscent();
                    layout.draw(g, xx, yy);
                    yy += (layout.getDescent() + layout.getLeading());
                    // `line` reaches 2 after the first layout, so a closed target shows one line;
                    // an open one shows every line wrapped at 100.
                    if (!(target.isOpen()) && ++line > 1) {
                        //break after one line if track is closed
                        break;
                    }
		}
                
                //record the height used by the label
                trackView.setMinimumHeight((int) yy);

		if (layout != null) {
                    //draw "popup button" gizmo if appropriate
                    Rectangle2D bounds = layout.getBounds();
                    
                    // The button starts 3 pixels after the last line's text, with its lower edge 2
                    // pixels above that line's baseline.
                    double buttonLeftX = xx + bounds.getWidth() + 3;
                    double buttonLowerY = yy - layout.getDescent() - layout.getLeading() - 2.0;
                    double estButtonRightX = trackView.estimateTrackLabelButtonRightX(buttonLeftX);
                    
                    // If the estimated right edge passes the 100-pixel wrap width, the button
                    // moves to the next line at x=12, 20 pixels lower.
                    if (wrap < estButtonRightX) {
                        //if the button would extend way off the right side after the last
                        //word (if the last word is long), we'll put it on the line below
                        buttonLeftX = TRACK_LABEL_SECOND_LINE_INDENT;
                        buttonLowerY += TRACK_LABEL_LINE_SPACING;
                    }
                    
                    trackView.drawTrackLabelButton(g, buttonLeftX, buttonLowerY);
		}
            }

            // A fully closed group paints only its first visible row.
            if (getOpenAlpha() == 0) {
                break;
            }
            ++i;

            y += b.getHeight() + 2.0;

        }

	// Restoring the saved transform and clip leaves the caller's `Graphics2D` as it was passed in.
	g.setTransform(t0);
	g.setClip(clip0);
    }
}
