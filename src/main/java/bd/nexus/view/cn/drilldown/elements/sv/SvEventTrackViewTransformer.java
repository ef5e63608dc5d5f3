package bd.nexus.view.cn.drilldown.elements.sv;

import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.tracks.SvSimCaseEvent;
import bd.nexus.view.cn.drilldown.tracks.SvSimCaseQueryManager;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * Transforms the SV events of a chromosome into {@link SvEventView} objects positioned in view coordinates,
 * optionally stacked into levels.
 */
class SvEventTrackViewTransformer
{
    // Constant representing height of an SV event row.
    static final int LVL_HEIGHT = 27;
    // Sort on the SvEventView's xbound start pix as that is what is used for layout stacking.
    private static final Comparator<SvEventView> EVENT_START_PIX_COMPARATOR = createEventStartPixComparator();
    // Data to transform:
    private final Map<Integer,SvEventDetails> chrEvents;
    private final String chromName;
    // Data to retain for later:
    private int nLevelsInStack;


    /**
     * Transformation does the following:
     * - Creates event views and drops those outside the view window.
     * - If requested, sorts event-views by the view start positions and packs them into rows (levels).
     *
     * @param global2view global to view transform.
     * @param fm font metrics.
     * @param shouldCalcStacking If true, then the event stacks are recalculated.
     * @return Event view objects, sorted as defined by {@link #EVENT_START_PIX_COMPARATOR} when stacking is
     *      recalculated.
     */
    List<SvEventView> transformAndLayoutEvents(
                AffineTransform global2view, FontMetrics fm, Rectangle viewRegion, ChromosomeRegion viewChrRegion,
                MatchingSampleCountDataManager allMatches, Set<Integer> openIndexes,
                SvSimCaseQueryManager simCaseQueryManager, boolean shouldCalcStacking,
                String displayAttribute, String sampleType)
    {
        final List<SvEventView> eventViews = transformAndClipEvents(
                global2view, fm, viewRegion, viewChrRegion, allMatches, openIndexes, simCaseQueryManager,
                displayAttribute, sampleType);

        if (shouldCalcStacking)
            return calcStacking(eventViews);
        else
            return eventViews;
    }

    /**
     * This is set only by calcEventViewStacking. When stacking is not recalculated, it keeps the
     * value from the last layout.
     */
    int getNLevelsInStack() {
        return nLevelsInStack;
    }


    // Filters on whether the events are actually within the view range.
    private List<SvEventView> transformAndClipEvents(AffineTransform global2view, FontMetrics fm,
                Rectangle2D viewRegion, ChromosomeRegion viewChrRegion, MatchingSampleCountDataManager allMatches,
                Set<Integer> openEvents, SvSimCaseQueryManager simCaseQueryManager, String displayAttribute,
                String sampleType)
    {
        final List<SvEventView> eventViews = new ArrayList<>();
        final PointTransform ptXform = new PointTransform(global2view);
        for (Map.Entry<Integer,SvEventDetails> svEventEntry : chrEvents.entrySet()) {
            final int eventIndex = svEventEntry.getKey();
            final SvEventDetails det = svEventEntry.getValue();
            final boolean isEventViewOpen = openEvents.contains(eventIndex);
            // Similar events are only queried for open events; closed events get an empty list.
            final List<SvSimCaseEvent> similarEvents = isEventViewOpen ?
                    simCaseQueryManager.getCachedOrLaunchQuery(det) : Collections.emptyList();
            final SvEventView eventView = SvEventView.createSvEventView(
                    det, eventIndex, chromName, ptXform, fm, viewChrRegion, viewRegion, allMatches,
                    isEventViewOpen, similarEvents, displayAttribute, sampleType);
            // Events outside the view are dropped before stacking, so they take no level.
            if (eventInView(eventView, viewRegion))
                eventViews.add(eventView);
        }
        return eventViews;
    }


    private static Comparator<SvEventView> createEventStartPixComparator() {
        return Comparator.comparingInt(
                eventView -> eventView.getXBounds().getStartPix());
    }

    private List<SvEventView> calcStacking(List<SvEventView> eventViews) {
        // Sorts the caller's list in place. List.sort is stable, so events with equal start pix
        // keep their map iteration order.
        eventViews.sort(EVENT_START_PIX_COMPARATOR);
        calcEventViewStacking(eventViews);
        return eventViews;
    }

    // Assumes event views have been sorted by start pix. Each event is placed at the lowest run of consecutive
    // levels, as many as its stackLevelSpanSize, whose previous events all end before the event starts.
    private void calcEventViewStacking(List<SvEventView> sortedEventViews) {
        // Use the sum over all of the #getStackLevelSpanSize to specify the maximum number of levels to size the
        // stacked level events array.
        final int maxPossibleLevelsNeeded = sortedEventViews.stream()
                .mapToInt(SvEventView::getStackLevelSpanSize).reduce(0, Integer::sum);
        // Tracks the end pix of the latest event view per level.
        final int[] eventEndsByLevel = new int[maxPossibleLevelsNeeded];
        // MIN_VALUE marks a level as never used, so any event start compares greater and fits.
        Arrays.fill(eventEndsByLevel, Integer.MIN_VALUE);   // All levels are clear
        nLevelsInStack = 0;

        for (SvEventView eventView : sortedEventViews) {
            final int levelsSpannedByEvent = eventView.getStackLevelSpanSize();
            final SvViewXBounds eventXBounds = eventView.getXBounds();
            final int eventStart = eventXBounds.getStartPix();
            final int eventEnd = eventXBounds.getEndPix();
            final int eventSpanToLevel =
                    this.findLevelThatEventCanSpanTo(eventEndsByLevel, levelsSpannedByEvent, eventStart);
            // The scan returns an exclusive upper level. Example: span 2, level 0 busy, levels 1
            // and 2 free: the scan returns 3, the event gets level 1, and levels 1 and 2 record
            // its end.
            final int eventSpanFromLevel = eventSpanToLevel - levelsSpannedByEvent;
            eventView.setTrackLvl(eventSpanFromLevel);
            Arrays.fill(eventEndsByLevel, eventSpanFromLevel, eventSpanToLevel, eventEnd);
            // Since eventSpanToLevel is exclusive, this is a count of levels in use.
            nLevelsInStack = Math.max(nLevelsInStack, eventSpanToLevel);  // Number of levels used so far.
        }
    }

    // Returns the exclusive upper level of the first run of free levels that fits the event's span.
    private int findLevelThatEventCanSpanTo(int[] eventEndsByLevel, int numLevelsSpannedByEvent, int eventStart) {
        // Scan over eventEndsByLevel array to find a slot sufficient for the event's stack sized span.
        int eventSpanToLevel = 0;
        int nAvailableLevels = 0;
        // The array length is the sum of all spans. Levels in use never exceed the spans placed so
        // far, so a free run of the needed size always exists before the end of the array. An
        // empty list gives a zero-length array and 0 levels.
        while (nAvailableLevels < numLevelsSpannedByEvent && eventSpanToLevel < eventEndsByLevel.length) {
            // Strict comparison: an event whose start equals a level's previous end cannot share
            // that level.
            if (eventEndsByLevel[eventSpanToLevel] < eventStart) {
                nAvailableLevels++;
            } else {
                // A busy level breaks the run, because an event's levels must be consecutive.
                nAvailableLevels = 0;  // Only count up from zero consecutive levels
            }
            eventSpanToLevel++;
        }
        return eventSpanToLevel;
    }

    private boolean eventInView(SvEventView eventView, Rectangle2D viewRegion) {
        final SvViewXBounds eventXBounds = eventView.getXBounds();
        final int eventStart = eventXBounds.getStartPix();
        final int eventEnd = eventXBounds.getEndPix();
        // Both ends are inclusive, so an event touching the view edge is kept.
        return viewRegion.getMinX() <= eventEnd && eventStart <= viewRegion.getMaxX();
    }


    public SvEventTrackViewTransformer(Map<Integer,SvEventDetails> chrEvents, String chromName) {
        this.chrEvents = chrEvents;
        this.chromName = chromName;
    }


    static class PointTransform {
        private final double scaleX;
        private final double translateX;

        private PointTransform(AffineTransform global2view)
        {
            this.scaleX = global2view.getScaleX();
            this.translateX = global2view.getTranslateX();
        }

        int toPixX(double globalX) {
            // Only the x scale and translation are applied; any shear or rotation in the transform
            // is ignored. The cast truncates toward zero. Example: scale 0.5, translate 10,
            // globalX 101 gives 60.5, which becomes 60.
            return (int) (scaleX * globalX + translateX);
        }
    }
}
