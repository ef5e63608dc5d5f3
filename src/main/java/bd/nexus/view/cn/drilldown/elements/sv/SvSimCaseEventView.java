/*
 * Lays out, paints and hit-tests the similar-case rows drawn beneath one main structural-variant
 * event. transformSimCaseEvents builds one view per case, in list order, with relative levels 1, 2
 * and so on. Each view's pixel span comes from the case's one or two regions on the shown
 * chromosome, and narrow spans are widened. Painting and hit tests take the parent event's row y
 * and add the level offset, so the parent's track level fixes where these rows appear.
 */
package bd.nexus.view.cn.drilldown.elements.sv;

import bd.nexus.view.CompositeChromosomeRegion;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.elements.EventTrackElement;
import bd.nexus.view.cn.drilldown.tracks.SvMouseEntities;
import bd.nexus.view.cn.drilldown.tracks.SvMouseEntity;
import bd.nexus.view.cn.drilldown.tracks.SvSimCaseEvent;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import legacy.bd.cgh.ChromosomeRegion;

public class SvSimCaseEventView {

    /**
     * Spans narrower than 5 px are redrawn 4 px wide around their midpoint.
     */
    private static final int THICK_SAMPLE_REF_THRESH = 5;

    private final SvSimCaseEvent simCaseEvent;

    private final SvEventLabel label;

    private final String classification;

    private final String sampleType;

    /**
     * 1 for the first similar case, 2 for the next, and so on; each level lies 27 px below the
     * parent event's row.
     */
    private final int relativeTrackLevel;

    /**
     * Pixel span taken from the relevant regions, after any widening.
     */
    private final int eventStartPix;

    private final int eventEndPix;

    public String getSampleName() {
        return simCaseEvent.getSimCaseEvent().getSample().getSampleName();
    }

    public UUID getSvEventId() {
        return simCaseEvent.getSvEventId();
    }


    /**
     * Draws the bar at the parent row plus the level offset, then the stripe, then the label in
     * black. The label gets the row top, not the bar's y.
     */
    void paint(Graphics2D g, int eventY, Color eventColor) {

        g.setColor(eventColor);

        int y = getSimEventY(eventY);
        int width = eventEndPix - eventStartPix;
        g.fillRect(eventStartPix, y, width, SvEventView.EVENT_H);

        paintClassification(g, eventY);

        g.setColor(Color.BLACK);
        label.paintEventLabel(g, eventY + relativeTrackLevel * 27);
    }

    /**
     * Uses the same layout as the main bar, row top plus 3; for example, eventY 15 at level 2
     * gives 15 + 54 + 3 = 72.
     */
    private int getSimEventY(int eventY) {
        return eventY + relativeTrackLevel * 27 + 4 - 1;
    }

    /**
     * The stripe is 2 px tall and one pixel below the bar. There is no stripe when the sample type
     * and classification give no colour.
     */
    private void paintClassification(Graphics2D g, int eventY) {

        Color c = getClassificationColorOrNull();
        if (c != null) {
            g.setColor(c);
            int y = getSimEventY(eventY) + SvEventView.EVENT_H + 1;
            int width = eventEndPix - eventStartPix;
            g.fillRect(eventStartPix, y, width, 2);
        }
    }

    private Color getClassificationColorOrNull() {
        return SampleDrillDownViewCreator.getClassificationColor(sampleType, classification);
    }

    /**
     * Only regions on chromName count, and the second region may be null. Start and end are the
     * min and max of the half-base-widened pixels. For example, pixels 200 to 202 differ by 2,
     * which is under 5, so the midpoint 201 gives 199 to 203.
     */
    static List<SvSimCaseEventView> transformSimCaseEvents(List<SvSimCaseEvent> simCaseEvents,
                                                           SvEventTrackViewTransformer.PointTransform ptXform,
                                                           Rectangle2D viewRegion,
                                                           FontMetrics fontMetrics,
                                                           String chromName,
                                                           String displayAttribute) {

        List<SvSimCaseEventView> result = new ArrayList<>();

        int relativeTrackLevel = 1;
        for (SvSimCaseEvent simCaseEvent: simCaseEvents) {

            List<ChromosomeRegion> relevantRegions = new ArrayList<>();

            ChromosomeRegion reg1 = simCaseEvent.getReg1();
            if (chromName.equals(reg1.chromName())) {
                relevantRegions.add(reg1);
            }

            ChromosomeRegion reg2OrNull = simCaseEvent.getReg2OrNull();
            if (reg2OrNull != null && chromName.equals(reg2OrNull.chromName())) {
                relevantRegions.add(reg2OrNull);
            }

            int eventStartPix = Integer.MAX_VALUE;
            int eventEndPix = 0;

            for (ChromosomeRegion reg: relevantRegions) {

                int regStartPix = ptXform.toPixX(reg.start() - 0.5);
                int regEndPix = ptXform.toPixX(reg.end() + 0.5);

                eventStartPix = Math.min(regStartPix, eventStartPix);
                eventEndPix = Math.max(regEndPix, eventEndPix);
            }

            if (eventEndPix - eventStartPix < THICK_SAMPLE_REF_THRESH) {
                // widen narrow events around their midpoint so they stay visible
                int eventMidPix = (eventStartPix + (eventEndPix)) / 2;
                eventStartPix = eventMidPix - 2;
                eventEndPix = eventMidPix + 2;
            }

            String displayText = EventTrackElement.getEventDisplayLabel(simCaseEvent.getSimCaseEvent(), displayAttribute);
            SvEventLabel label = SvEventLabel.createSvLabelView(
                    eventStartPix,
                    displayText,
                    fontMetrics,
                    viewRegion.getX(), false, false);

            String simCaseClassification = simCaseEvent.getSimCaseEvent().getClassification();
            String simCaseSampleType = simCaseEvent.getSimCaseEvent().getSample().getSampleType();

            SvSimCaseEventView sampleRefView = new SvSimCaseEventView(simCaseEvent,
                    label,
                    simCaseClassification,
                    simCaseSampleType,
                    relativeTrackLevel,
                    eventStartPix,
                    eventEndPix);

            result.add(sampleRefView);

            relativeTrackLevel++;
        }

        return result;
    }

    /**
     * The left edge includes the label's start; the right edge is the bar alone.
     */
    int getViewStartPix() {
        return Math.min(eventStartPix, label.getStartPix());
    }

    int getViewEndPix() {
        return eventEndPix;
    }

    /**
     * Label entities are tested against the bar's y, then the bar rectangle itself is tested.
     */
    List<SvMouseEntity> findMouseEntities(int eventY, int mouseX, int mouseY) {

        int simEventY = getSimEventY(eventY);

        List<SvMouseEntity> mouseEntities = new ArrayList<>();
        mouseEntities.addAll( label.findMouseEntities(this, simEventY, mouseX, mouseY) );
        mouseEntities.addAll( findEventRectanglesEntity(eventY, mouseX, mouseY) );
        return mouseEntities;
    }

    private List<SvMouseEntity> findEventRectanglesEntity(int eventY, int mouseX, int mouseY) {

        return isMouseOverEvent(eventY, mouseX, mouseY)
                ? Collections.<SvMouseEntity>singletonList(new SvMouseEntities.SimilarEventRectanglesEntity(this))
                : Collections.<SvMouseEntity>emptyList();
    }

    /**
     * Both ranges include their ends. The hit area therefore reaches one column past the painted
     * width and covers 4 rows for the 3-row bar.
     */
    private boolean isMouseOverEvent(int eventY, double screenX, double screenY) {
        boolean containsX = eventStartPix <= screenX && screenX <= eventEndPix;

        int yStart = getSimEventY(eventY);
        int yEnd = yStart + SvEventView.EVENT_H;

        boolean containsY = yStart <= screenY && screenY <= yEnd;
        return containsX && containsY;
    }

    /**
     * The tooltip region holds reg1 alone, or reg1 and reg2 when the second exists, whatever
     * chromosome they are on.
     */
    public String getToolTipText() {

        CompositeChromosomeRegion reg = simCaseEvent.getReg2OrNull() == null
                ? new CompositeChromosomeRegion(simCaseEvent.getReg1())
                : new CompositeChromosomeRegion( Arrays.asList(simCaseEvent.getReg1(), simCaseEvent.getReg2OrNull()) );
        return EventTrackElement.createSimilarEventToolTipText(simCaseEvent.getSimCaseEvent(), reg);
    }

    public SvSimCaseEventView(SvSimCaseEvent simCaseEvent, SvEventLabel label, String classification, String sampleType,
                              int relativeTrackLevel, int eventStartPix, int eventEndPix) {
        this.simCaseEvent = simCaseEvent;
        this.label = label;
        this.classification = classification;
        this.sampleType = sampleType;
        this.relativeTrackLevel = relativeTrackLevel;
        this.eventStartPix = eventStartPix;
        this.eventEndPix = eventEndPix;
    }
}
