/*
 * Lays out and paints one structural-variant event on a chromosome track, and maps mouse positions
 * back to what is drawn there. createSvEventView turns each break end on the shown chromosome into
 * an SvBndView through the point transform, folds their pixel extents into bounds, and builds the
 * type label and the similar-case rows stacked beneath. All of this geometry is fixed at
 * construction; only trackLvl changes afterwards, through setTrackLvl. Painting (paintClosed,
 * paintSvEvent) and hit testing (findClosedTrackMouseEntities, findOpenTrackMouseEntities) read
 * the same fields, so what is drawn and what the mouse hits line up as long as the track level is
 * set first.
 */
package bd.nexus.view.cn.drilldown.elements.sv;

import bd.nexus.view.CompositeChromosomeRegion;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.Notes;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.elements.EventTrackElement;
import bd.nexus.view.cn.drilldown.tracks.SvMouseEntities;
import bd.nexus.view.cn.drilldown.tracks.SvMouseEntity;
import bd.nexus.view.cn.drilldown.tracks.SvSimCaseEvent;
import bd.nexus.view.sv.callmodel.FusionDetails;
import bd.nexus.view.sv.callmodel.SvBreakEndDetails;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.nexus.view.track.Trax;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

public class SvEventView {

    /**
     * Vertical gap above the first row; together with the constant 8 in calcEventY it puts row 0
     * at y 15.
     */
    static final int EVENT_Y_PAD = 7;

    /**
     * Height in pixels of the event bar; the similar-case rows in SvSimCaseEventView use it too.
     */
    static final int EVENT_H = 3;

    /**
     * Alpha, out of 255, given to the event colour for break-end regions, so they draw translucent
     * over the bar.
     */
    private static final int BND_ALPHA = 120;

    private final SvEventDetails event;

    private final int tableModelIndex;

    private final SvViewXBounds xBounds;

    private final List<SvBndView> bndViews;

    /**
     * Leftmost and rightmost pixel columns of the break-end positions (not their confidence
     * regions); these bound the painted event bar.
     */
    private final int minPosPix;

    private final int maxPosPix;

    /**
     * Pixel extent of the break-end confidence regions, floored from the bounds; used for the
     * classification stripe and the hover rectangle.
     */
    private final int minBndRegPix;

    private final int maxBndRegPix;

    private final SvEventLabel eventLabel;

    /**
     * Similar-case rows stacked under this event, in the order of the input list.
     */
    private final List<SvSimCaseEventView> simEventViews;

    private final String sampleType;

    /**
     * Row index in the stacked track; every paint and open-track hit test reads it through
     * calcEventY.
     */
    private int trackLvl =  0;

    /**
     * Computes all pixel geometry once, for the given chromosome and transform; because the fields
     * are final, a new zoom or chromosome needs a new view. The label is anchored at the left edge
     * of the break-end regions. The overall x bounds cover the break ends, the label and the
     * similar-case rows.
     */
    static SvEventView createSvEventView(
            SvEventDetails event,
            int tableModelIdx,
            String chromName,
            SvEventTrackViewTransformer.PointTransform ptXform,
            FontMetrics fontMetrics,
            ChromosomeRegion viewChrRegion,
            Rectangle2D viewRegion,
            MatchingSampleCountDataManager matchCountManager,
            boolean isOpen,
            List<SvSimCaseEvent> simCaseEvents,
            String displayAttribute,
            String sampleType) {

        List<SvBndView> bndViews =
                createBndViews(event, chromName, ptXform, fontMetrics, viewChrRegion);
        BndViewBounds bndViewBounds = calcBndViewBounds(bndViews);

        Integer matchCountOrNull = matchCountManager.getCountSv(chromName, event.getUid());

        // A missing count or a count of zero means there is nothing to open; this flag and isOpen
        // are passed on to the label.
        boolean canOpen = canOpen(matchCountOrNull);

        // Flooring keeps the column the value falls in: 12.7 becomes 12.
        int bndViewsMinStartPix = (int) Math.floor(bndViewBounds.getMinStartPix());
        int bndViewsMaxEndPix = (int) Math.floor(bndViewBounds.getMaxEndPix());

        SvEventLabel eventLabel = SvEventLabel.createSvLabelView(
                bndViewsMinStartPix,
                getSvTypeStr(event), fontMetrics,
                viewRegion.getX(), canOpen, isOpen);

        List<SvSimCaseEventView> simEventViews = SvSimCaseEventView.transformSimCaseEvents(simCaseEvents, ptXform, viewRegion,
                fontMetrics, chromName, displayAttribute);

        SvViewXBounds eventXBounds = createEventXBounds(bndViewBounds, eventLabel, simEventViews);

        int minPosPix = (int) Math.floor(bndViewBounds.getMinPosPix());
        int maxPosPix = (int) Math.floor(bndViewBounds.getMaxPosPix());

        return new SvEventView(event, tableModelIdx, eventXBounds, bndViews,
                minPosPix, maxPosPix,
                bndViewsMinStartPix,
                bndViewsMaxEndPix,
                eventLabel, simEventViews, sampleType);
    }

    /**
     * Walks every fusion of the event and keeps only the break ends on chromName, in fusion order
     * and then break-end order. Each coordinate is widened by half a base on each side so that one
     * base covers a full base width: position 1000 maps the pixels of 999.5 and 1000.5.
     */
    private static List<SvBndView> createBndViews(
            SvEventDetails event,
            String chromName,
            SvEventTrackViewTransformer.PointTransform ptXform,
            FontMetrics fontMetrics,
            ChromosomeRegion viewChrRegion) {

        List<SvBndView> bndViews = new ArrayList<>();

        for (FusionDetails fus: event.getFusions()) {

            for (SvBreakEndDetails bnd: fus.getBreakEnds()) {
                if (chromName.equals(bnd.getChromName())) {
                    int start = ptXform.toPixX(bnd.getStart() - 0.5);
                    int end = ptXform.toPixX(bnd.getEnd() + 0.5);
                    int pos = bnd.getPos();
                    int posStart = ptXform.toPixX(pos - 0.5);
                    int posEnd = ptXform.toPixX(pos + 0.5);

                    SvBndView bv = new SvBndView(
                            bnd,
                            fus,
                            start,
                            end,
                            posStart,
                            posEnd,
                            fontMetrics,
                            viewChrRegion);

                    bndViews.add(bv);
                }
            }
        }

        return bndViews;
    }

    /**
     * Folds each break-end view into running minima and maxima of region pixels and position
     * pixels. If no break end is on the chromosome, the values stay at their starting
     * Double.MAX_VALUE and Double.MIN_VALUE.
     */
    private static BndViewBounds calcBndViewBounds(List<SvBndView> bndViews) {

        double minStartPix = Double.MAX_VALUE;
        double maxEndPix = Double.MIN_VALUE;
        double minPosPix = Double.MAX_VALUE;
        double maxPosPix = Double.MIN_VALUE;

        for (SvBndView bndView: bndViews) {

            minStartPix = Math.min(minStartPix, bndView.boundStartPix);
            maxEndPix = Math.max(maxEndPix, bndView.boundEndPix);
            minPosPix = Math.min(minPosPix, bndView.posStartPix);
            maxPosPix = Math.max(maxPosPix, bndView.posEndPix);
        }

        return new BndViewBounds(minStartPix, maxEndPix, minPosPix, maxPosPix);
    }

    /**
     * Takes the union of the break-end regions, the label's start and each similar-case row's
     * span. The label only moves the left edge, because its end is not read here.
     */
    private static SvViewXBounds createEventXBounds(
            BndViewBounds bndViewBounds, SvEventLabel eventLabel, List<SvSimCaseEventView> simEventViews) {

        double minStartPix = bndViewBounds.getMinStartPix();
        double maxEndPix = bndViewBounds.getMaxEndPix();
        minStartPix = Math.min(minStartPix, eventLabel.getStartPix());

        for (SvSimCaseEventView simEventView: simEventViews) {
            minStartPix = Math.min(minStartPix, simEventView.getViewStartPix());
            maxEndPix = Math.max(maxEndPix, simEventView.getViewEndPix());
        }

        return new SvViewXBounds((int) Math.floor(minStartPix), (int) Math.floor(maxEndPix));
    }

    /**
     * Call this before painting or hit testing so that the drawn rows and the mouse rectangles
     * agree.
     */
    void setTrackLvl(int lvl) {
        this.trackLvl = lvl;
    }

    /**
     * Collapsed-track painting: the event bar, the translucent break-end regions and the
     * classification stripe, all at y 0. It draws no positions, labels or similar-case rows.
     */
    void paintClosed(Graphics2D g) {

        Color eventColor = getSvColor(event);

        paintEventRegion(g, 0, eventColor);
        g.setColor(addAlpha(eventColor));

        for (SvBndView bnd: bndViews) {
            bnd.paintRegion(g, 0);
        }

        paintClassification(g, 0);
    }

    /**
     * Expanded-track painting at this event's row: the bar, the break ends, the classification
     * stripe and the label, then the similar-case rows below them.
     */
    void paintSvEvent(Graphics2D g) {

        int eventY = calcEventY();

        Color eventColor = getSvColor(event);

        paintEventRegion(g, eventY, eventColor);
        paintEventBreakEnds(g, eventY, eventColor);
        paintClassification(g, eventY);
        eventLabel.paintEventLabel(g, eventY);

        if ( ! simEventViews.isEmpty() ) {
            paintSimEventViews(g, eventY, eventColor);
        }

    }

    /**
     * Rows this event occupies: its own row plus one per similar case. For example, three cases
     * give 4, matching the relative levels 1 to 3 those cases use.
     */
    int getStackLevelSpanSize() {
        return simEventViews.size() + 1;
    }

    public int getEventY() {
        return calcEventY();
    }

    /**
     * Eight pixels, the same height that isWithinBndExtents tests down from eventY.
     */
    public int getOutlineHeight() {
        return 8;
    }

    /**
     * Each level lies 27 px below the last: level 0 gives 7 + 0 + 8 = 15, and level 2 gives 7 + 54
     * + 8 = 69.
     */
    private int calcEventY() {
        return EVENT_Y_PAD + 27 * trackLvl + 8;
    }

    private void paintEventRegion(Graphics2D g, int eventY, Color eventColor) {

        g.setColor(eventColor);
        // The bar sits 3 px below the row top. Its width counts both end columns: positions 100 to
        // 104 give a width of 5.
        int y = eventY + 4 - 1;
        int width = maxPosPix - minPosPix + 1;
        g.fillRect(minPosPix, y, width, EVENT_H);
    }

    /**
     * The order matters: translucent regions first, black positions over them, then underlined
     * blue labels on top. The previous font is restored so that later painting on the shared
     * Graphics2D is not underlined.
     */
    private void paintEventBreakEnds(Graphics2D g, int eventY, Color eventColor) {
        g.setColor(addAlpha(eventColor));


        for (SvBndView bnd: bndViews) {
            bnd.paintRegion(g, eventY);
        }

        g.setColor(Color.BLACK);
        for (SvBndView bnd: bndViews) {
            bnd.paintPosition(g, eventY);
        }

        g.setColor(Color.BLUE);
        Font prevFont = g.getFont();
        g.setFont( g.getFont().deriveFont(underlineFontAttributes()) );
        for (SvBndView bnd: bndViews) {
            bnd.paintLabel(g, eventY);
        }
        g.setFont(prevFont);
    }

    private void paintClassification(Graphics2D g, int eventY) {

        Color classificationColor = getClassificationColor(event);
        if (classificationColor != null) {
            g.setColor(classificationColor);
            // The stripe is 2 px tall and 9 px below the row top, under the event bar; its width
            // is the plain difference of the region pixels. A null colour means no stripe is
            // drawn.
            int width = maxBndRegPix - minBndRegPix;
            g.fillRect(minBndRegPix, eventY + 8 + 1, width, 2);
        }
    }

    private void paintSimEventViews(Graphics2D g, int eventY, Color eventColor) {
        for (SvSimCaseEventView simEventView: simEventViews) {
            simEventView.paint(g, eventY, eventColor);
        }
    }

    private static boolean canOpen(Integer matchCountOrNull) {
        return matchCountOrNull != null && matchCountOrNull > 0;
    }

    /**
     * Both the label text and the colour come from the event's vendor information, through the
     * visitors in SvUiConstants.
     */
    private static String getSvTypeStr(SvEventDetails event) {
        return event.acceptVendorInfoVisitor(SvUiConstants.TYPE_LABEL_VISITOR);
    }

    private Color getSvColor(SvEventDetails event) {
        return event.acceptVendorInfoVisitor(SvUiConstants.SV_EVENT_COLOR_DECIDER);
    }

    private Color getClassificationColor(SvEventDetails event) {
        return SampleDrillDownViewCreator.getClassificationColor(sampleType, event.getClassification());
    }

    private Color addAlpha(Color c) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), BND_ALPHA);
    }

    /**
     * Package-visible font attribute map that turns on single underlining.
     */
    static Map<TextAttribute, Integer> underlineFontAttributes() {
        return Collections.singletonMap(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
    }

    /**
     * Collapsed-track hit test: one main-event entity when the mouse lies in the break-end region
     * rectangle at y 0, otherwise an empty list.
     */
    List<SvMouseEntity> findClosedTrackMouseEntities(ContinuousMouseEvent mouseEvent) {

        return isWithinClosedTrackBndExtents(mouseEvent)
                ? Collections.<SvMouseEntity>singletonList(new SvMouseEntities.ClosedTrackMainEventRectEntity(this))
                : Collections.<SvMouseEntity>emptyList();
    }

    /**
     * Collects every entity under the mouse for the expanded track, in this order: a paired
     * break-end link, label entities, similar-case entities and the main event rectangle. Several
     * can match at once.
     */
    List<SvMouseEntity> findOpenTrackMouseEntities(Trax trax, ContinuousMouseEvent mouseEvent) {

        int eventY = calcEventY();

        int mouseX = mouseEvent.screenX();
        int mouseY = mouseEvent.screenY();

        List<SvMouseEntity> mouseEntities = new ArrayList<>();

        mouseEntities.addAll( findPairedBreakendLinkEntities(trax, mouseX, mouseY));
        mouseEntities.addAll( eventLabel.findMouseEntities(this, eventY, mouseX, mouseY));

        for (SvSimCaseEventView simEventView: simEventViews) {
            mouseEntities.addAll( simEventView.findMouseEntities(eventY, mouseX, mouseY) );
        }

        if (isWithinOpenTrackBndExtents(mouseEvent)) {
            mouseEntities.add( new SvMouseEntities.OpenTrackMainEventRectEntity(this) );
        }

        return mouseEntities;
    }

    /**
     * Offers a link only when the mouse is on a break-end label whose partner position is not
     * inside the current view location.
     */
    private List<SvMouseEntity> findPairedBreakendLinkEntities(Trax trax, int mouseX, int mouseY) {

        Optional<SvBreakEndDetails> pairedBndOpt = getPairedBndToClicked(mouseX, mouseY);

        if (pairedBndOpt.isPresent()) {
            SvBreakEndDetails pairedBnd = pairedBndOpt.get();

            ChromosomeRegion pairedReg = pairedBnd.getConfidenceRegion();
            ChromosomeRegion currentViewRegion = trax.getCurrentLocation();

            if ( ! currentViewRegion.containsPoint(pairedReg.chromosome(), pairedBnd.getPos()) ) {

                SvMouseEntity mouseEntity = new SvMouseEntities.PairedBreakendLinkEntity(pairedReg);

                return Collections.singletonList(mouseEntity);
            }
        }

        return Collections.emptyList();
    }

    /**
     * The first break end, in list order, whose label contains the point decides the result; its
     * partner may be empty.
     */
    private Optional<SvBreakEndDetails> getPairedBndToClicked(double screenX, double screenY) {

        int eventY = calcEventY();

        for (SvBndView bnd: bndViews) {
            if (bnd.pixelIntersectsLabel(screenX, screenY, eventY)) {
                return bnd.getPairedBreakEnd();
            }
        }

        return Optional.empty();
    }

    private boolean isWithinClosedTrackBndExtents(ContinuousMouseEvent mouseEvent) {
        return isWithinBndExtents(mouseEvent, 0);
    }

    private boolean isWithinOpenTrackBndExtents(ContinuousMouseEvent mouseEvent) {
        return isWithinBndExtents(mouseEvent, calcEventY());
    }

    /**
     * X includes both end columns. Y runs from eventY up to but not including eventY + 8; for
     * example, a row at 15 covers 15 to 22.
     */
    private boolean isWithinBndExtents(ContinuousMouseEvent mouseEvent, int eventY) {
        int mouseX = mouseEvent.screenX();
        int mouseY = mouseEvent.screenY();

        boolean isWithinBoundsX = minBndRegPix <= mouseX && mouseX <= maxBndRegPix;
        boolean isWithinBoundsY = eventY <= mouseY && mouseY < eventY + 8;

        return isWithinBoundsX && isWithinBoundsY;
    }

    /**
     * Builds the tooltip for the main event from the call type, all event regions combined, the
     * classification, the notes and the type label.
     */
    public String getToolTipText() {
        CallDetails.CallType callType = event.getCallType();
        CompositeChromosomeRegion eventRegions = new CompositeChromosomeRegion( event.getRegions() );
        String classification = event.getClassification();
        Notes notes = event.getNotes();
        String svEventTypeName = getSvTypeStr(event);

        return EventTrackElement.createMainEventToolTipText(callType, eventRegions, classification, notes, false, svEventTypeName);
    }

    /**
     * Stores precomputed geometry; createSvEventView is the path that computes it from the event.
     */
    public SvEventView(SvEventDetails event, int tableModelIndex, SvViewXBounds xBounds, List<SvBndView> bndViews, int minPosPix, int maxPosPix, int minBndRegPix, int maxBndRegPix, SvEventLabel eventLabel, List<SvSimCaseEventView> simEventViews, String sampleType) {
        this.event = event;
        this.tableModelIndex = tableModelIndex;
        this.xBounds = xBounds;
        this.bndViews = bndViews;
        this.minPosPix = minPosPix;
        this.maxPosPix = maxPosPix;
        this.minBndRegPix = minBndRegPix;
        this.maxBndRegPix = maxBndRegPix;
        this.eventLabel = eventLabel;
        this.simEventViews = simEventViews;
        this.sampleType = sampleType;
    }

    public SvEventDetails getEvent() {
        return this.event;
    }

    public int getTableModelIndex() {
        return this.tableModelIndex;
    }

    public SvViewXBounds getXBounds() {
        return this.xBounds;
    }

    public List<SvSimCaseEventView> getSimEventViews() {
        return this.simEventViews;
    }

    /**
     * Raw double pixel extents of the break-end views, before flooring. minStart and maxEnd cover
     * the confidence regions; minPos and maxPos cover the positions.
     */
    private static final class BndViewBounds {
        private final double minStartPix;
        private final double maxEndPix;
        private final double minPosPix;
        private final double maxPosPix;

        public BndViewBounds(double minStartPix, double maxEndPix, double minPosPix, double maxPosPix) {
            this.minStartPix = minStartPix;
            this.maxEndPix = maxEndPix;
            this.minPosPix = minPosPix;
            this.maxPosPix = maxPosPix;
        }

        public double getMinStartPix() {
            return this.minStartPix;
        }

        public double getMaxEndPix() {
            return this.maxEndPix;
        }

        public double getMinPosPix() {
            return this.minPosPix;
        }

        public double getMaxPosPix() {
            return this.maxPosPix;
        }

        /**
         * Compares with Double.compare, so NaN equals NaN and 0.0 differs from -0.0.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof BndViewBounds)) return false;
            final BndViewBounds other = (BndViewBounds) o;
            if (Double.compare(this.getMinStartPix(), other.getMinStartPix()) != 0) return false;
            if (Double.compare(this.getMaxEndPix(), other.getMaxEndPix()) != 0) return false;
            if (Double.compare(this.getMinPosPix(), other.getMinPosPix()) != 0) return false;
            if (Double.compare(this.getMaxPosPix(), other.getMaxPosPix()) != 0) return false;
            return true;
        }

        /**
         * Mixes the bits of each double with the multiplier 59, in step with equals.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final long $minStartPix = Double.doubleToLongBits(this.getMinStartPix());
            result = result * PRIME + (int) ($minStartPix >>> 32 ^ $minStartPix);
            final long $maxEndPix = Double.doubleToLongBits(this.getMaxEndPix());
            result = result * PRIME + (int) ($maxEndPix >>> 32 ^ $maxEndPix);
            final long $minPosPix = Double.doubleToLongBits(this.getMinPosPix());
            result = result * PRIME + (int) ($minPosPix >>> 32 ^ $minPosPix);
            final long $maxPosPix = Double.doubleToLongBits(this.getMaxPosPix());
            result = result * PRIME + (int) ($maxPosPix >>> 32 ^ $maxPosPix);
            return result;
        }

        @Override
        public String toString() {
            return "SvEventView.BndViewBounds(minStartPix=" + this.getMinStartPix() + ", maxEndPix=" + this.getMaxEndPix() + ", minPosPix=" + this.getMinPosPix() + ", maxPosPix=" + this.getMaxPosPix() + ")";
        }
    }
}
