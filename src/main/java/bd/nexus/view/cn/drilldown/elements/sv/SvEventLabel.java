/*
 * Computes, once at creation, where an event's label text and optional expander arrow sit relative
 * to the event row's top left, then paints and hit-tests them at any eventY by adding that offset.
 * Instances come only from createSvLabelView, because the constructor is private. Layout tries to
 * place the label to the left of the event's painted views. When that would cross the view's left
 * clip, it places the label under the region row instead. The only mutable state is the hover
 * flag, which switches the text to an underlined font on the next paint. Mouse lookups turn hits
 * into entities tied to the owning event view.
 */
package bd.nexus.view.cn.drilldown.elements.sv;

import bd.nexus.view.cn.drilldown.tracks.SvMouseEntities;
import bd.nexus.view.cn.drilldown.tracks.SvMouseEntity;
import bd.nexus.view.track.Trax;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Event label and expander arrow elements for {@link SvEventTrackView}.
 */
class SvEventLabel implements SvMouseHoverView
{
    // Amount of pad in pixels between label and events.
    private static final int EVENT_LABEL_PAD = 3;
    private static final int ARROW_HEIGHT_PAD = 2;
    private static final int ARROW_WIDTH_PAD = 2;

    /**
     * The arrow box is sized from Trax.closeArrow plus padding and is used for both arrow states.
     */
    private static final int ARROW_H = Trax.closeArrow.getBounds().height + ARROW_HEIGHT_PAD;
    private static final int ARROW_W = Trax.closeArrow.getBounds().width + ARROW_WIDTH_PAD;

    private final boolean canExpand;
    private final boolean isExpanded;
    private final Point2D expanderArrowOrigin;  // Rel to event top left.
    private final Rectangle2D expanderArrowBounds;  // Rel to event top left.

    private final String labelText;
    private final Point2D labelTextOrigin;  // Rel to event top left.
    private final Rectangle2D labelTextBounds;  // Rel to event top left.

    private boolean isMouseHover = false;


    static SvEventLabel createSvLabelView(int labeledViewsMinStartPix, String labelText, FontMetrics fontMetrics,
                                          double viewLeftClip, boolean canExpand, boolean isExpanded)
    {
        final Rectangle2D.Double arrowBounds = new Rectangle2D.Double();
        final Rectangle2D.Double textBounds = new Rectangle2D.Double();
        arrowBounds.height = ARROW_H;
        // A zero-width arrow box makes the text start exactly at the arrow x, so the layout below
        // works the same without an arrow.
        arrowBounds.width = canExpand ? ARROW_W : 0;
        textBounds.height = fontMetrics.getHeight();
        textBounds.width = fontMetrics.stringWidth(labelText);

        final double totalLabelWidth = arrowBounds.width + textBounds.width;
        // Worked example: events start at 200, arrow 10 wide, text 50 wide, pad 3. The label start
        // is 200 - 60 - 3 = 137. With viewLeftClip 150 it would not fit, so the else branch is
        // taken.
        final double allInclusiveStartPix = labeledViewsMinStartPix - totalLabelWidth - EVENT_LABEL_PAD;

        // Place the label left of the events if it fits in view, otherwise below them at the left clip.
        if (viewLeftClip <= allInclusiveStartPix) {
            arrowBounds.x = allInclusiveStartPix;
            // Centres the arrow and the text vertically on the 8-pixel region rect. A box taller
            // than 8 gets a negative y, above the row top.
            arrowBounds.y = .5d * (SvBndView.BND_REGION_RECT_H - arrowBounds.height);
            textBounds.x = arrowBounds.x + arrowBounds.width;
            textBounds.y = .5d * (SvBndView.BND_REGION_RECT_H - textBounds.height);
        } else {
            arrowBounds.x = viewLeftClip;
            // In this branch the text's top sits at the bottom of the region rect, and the arrow
            // is centred on the text line.
            arrowBounds.y = SvBndView.BND_REGION_RECT_H + .5d * (textBounds.height - arrowBounds.height);
            textBounds.x = arrowBounds.x + arrowBounds.width;
            textBounds.y = SvBndView.BND_REGION_RECT_H;
        }

        final Point2D.Double arrowOrigin = new Point2D.Double();
        final Point2D.Double textOrigin = new Point2D.Double();
        // paintExpanderArrow translates to this point before filling the arrow shape, so it is
        // taken at the centre of the arrow box.
        arrowOrigin.x = arrowBounds.x + .5d * arrowBounds.width;
        arrowOrigin.y = arrowBounds.y + .5d * arrowBounds.height;
        textOrigin.x = textBounds.x;
        // drawString takes a baseline, which lies the descent above the bottom of the text box.
        textOrigin.y = textBounds.y + textBounds.height - fontMetrics.getDescent();

        return new SvEventLabel(
                canExpand,
                isExpanded,
                arrowOrigin,
                arrowBounds,
                labelText,
                textOrigin,
                textBounds
        );
    }


    int getStartPix() {
        // The arrow box's left edge is also the label's left edge, since the text follows it. The
        // cast truncates.
        return (int) expanderArrowBounds.getMinX();
    }

    void paintEventLabel(Graphics2D g, int eventY)
    {
        paintLabelText(g, eventY);
        if (canExpand)
            paintExpanderArrow(g, eventY);
    }

    private void paintLabelText(Graphics2D g, int eventY)
    {
        g.setColor(Color.BLACK);
        // The font is saved and restored so the hover underline does not carry into later painting
        // on the same Graphics2D.
        final Font prevFont = g.getFont();
        if (isMouseHover) {
            g.setFont(g.getFont().deriveFont(SvEventView.underlineFontAttributes()));
        }
        final int textX = (int) labelTextOrigin.getX();
        final int textY = (int) labelTextOrigin.getY() + eventY;
        g.drawString(labelText, textX, textY);
        g.setFont(prevFont);
    }

    private void paintExpanderArrow(Graphics2D g, int eventY)
    {
        // The transform is restored after filling so the translation does not shift whatever is
        // painted next.
        final AffineTransform prevTransform = g.getTransform();
        final double translateX = expanderArrowOrigin.getX();
        final double translateY = expanderArrowOrigin.getY() + eventY;
        g.translate(translateX, translateY);
        if (isExpanded)
            g.fill(Trax.closeArrow);
        else
            g.fill(Trax.openArrow);
        g.setTransform(prevTransform);
    }


    List<SvMouseEntity> findMouseEntities(SvEventView svEventView, int eventY, int mouseX, int mouseY)
    {
        final List<SvMouseEntity> mouseEntities = new ArrayList<>();

        // The arrow entity is added before the label entity. Rectangle2D.contains excludes the
        // right edge and the text box starts where the arrow box ends, so a point matches at most
        // one of them.
        mouseEntities.addAll(findExpanderArrowEntities(svEventView, eventY, mouseX, mouseY));
        mouseEntities.addAll(findMainEventLabelEntities(svEventView, eventY, mouseX, mouseY));

        return mouseEntities;
    }

    List<SvMouseEntity> findMouseEntities(SvSimCaseEventView svSimEventView, int eventY, int mouseX, int mouseY)
    {
        // Similar-case events only hit-test the text; the expander arrow is ignored here.
        return isWithinLabelTextBounds(eventY, mouseX, mouseY) ?
                Collections.singletonList(new SvMouseEntities.SimilarEventLabelEntity(svSimEventView, this)) :
                Collections.emptyList();
    }

    private List<SvMouseEntity> findExpanderArrowEntities(SvEventView svEventView, int eventY, int mouseX, int mouseY)
    {
        return isWithinExpanderArrowBounds(eventY, mouseX, mouseY) ?
                Collections.singletonList(new SvMouseEntities.ExpanderArrowEntity(svEventView)) :
                Collections.emptyList();
    }

    private List<SvMouseEntity> findMainEventLabelEntities(SvEventView svEventView, int eventY, int mouseX, int mouseY)
    {
        return isWithinLabelTextBounds(eventY, mouseX, mouseY) ?
                Collections.singletonList(new SvMouseEntities.MainEventLabelEntity(svEventView, this)) :
                Collections.emptyList();
    }

    private boolean isWithinExpanderArrowBounds(int eventY, double pointX, double pointY)
    {
        // Bounds are stored relative to the event top, so the mouse Y is shifted by eventY before
        // testing. With no arrow, nothing is tested.
        return canExpand && expanderArrowBounds.contains(pointX, pointY - eventY);
    }

    private boolean isWithinLabelTextBounds(int eventY, int pointX, int pointY)
    {
        return labelTextBounds.contains(pointX, pointY - eventY);
    }


    private SvEventLabel(
            boolean canExpand,
            boolean isExpanded,
            Point2D expanderArrowOrigin,
            Rectangle2D expanderArrowBounds,
            String labelText,
            Point2D labelTextOrigin,
            Rectangle2D labelTextBounds)
    {
        this.canExpand = canExpand;
        this.isExpanded = isExpanded;
        this.expanderArrowOrigin = expanderArrowOrigin;
        this.expanderArrowBounds = expanderArrowBounds;
        this.labelText = labelText;
        this.labelTextOrigin = labelTextOrigin;
        this.labelTextBounds = labelTextBounds;
    }


    @Override
    public void setMouseHover(boolean isMouseHover) {
        // This only sets the flag; the underline appears when the label is next painted.
        this.isMouseHover = isMouseHover;
    }

    @Override
    public boolean isMouseHover() {
        return isMouseHover;
    }

}
