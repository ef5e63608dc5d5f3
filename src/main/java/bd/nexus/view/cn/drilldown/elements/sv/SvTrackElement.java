/*
 * Keeps the structural-variant events of one chromosome laid out as a cached list of SvEventView
 * objects, and paints them in either the expanded (open) or collapsed form of the parent track.
 * Layout is delegated to SvEventTrackViewTransformer and runs again only when the events, zoom,
 * open state or horizontal view region change. The result feeds currentEventViews and bounds,
 * which painting, view lookup and mouse-entity search all read. setEvents, chromChanged,
 * toggleEventOpen and finished similar-case queries change state, mark it dirty where needed and
 * broadcast, so that the next layout or paint rebuilds the views. Hover state is tracked
 * separately, so that at most one view is marked as hovered through this element.
 */
package bd.nexus.view.cn.drilldown.elements.sv;

import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.elements.ViewElementLayoutAdapter;
import bd.nexus.view.cn.drilldown.tracks.SvEventTrack;
import bd.nexus.view.cn.drilldown.tracks.SvMouseEntities;
import bd.nexus.view.cn.drilldown.tracks.SvMouseEntity;
import bd.nexus.view.cn.drilldown.tracks.SvSimCaseQueryManager;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.nexus.view.track.Trax;
import bd.uiutil.UIResources;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.continuous.ViewElementAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

import org.jetbrains.annotations.Nullable;

/**
 * This element will handle:
 * <p>
 * <ul>
 * <li>SV event expansion and the associated details map view.</li>
 * <li>SV event MouseEntity lookup and mouse hover state.</li>
 * </ul>
 */
public class SvTrackElement
        extends ViewElementAdapter<Void>
        implements ViewElementLayoutAdapter, SvSimCaseQueryManager.SvSimSampleQueryFinishedListener {
    /**
     * Table-model indexes of the events the user has expanded. The set is handed to the
     * transformer on every rebuild, toggled by toggleEventOpen and emptied on chromosome change.
     */
    private final Set<Integer> openEventIndexes = new HashSet<>();
    private final SvEventTrack parentTrack;

    private final Trax trax;
    private final OrganismInfo organism;
    /**
     * Chromosome name resolved from the organism in chromChanged; matchDataUpdated compares
     * incoming update names against it.
     */
    private String    chrom;
    /**
     * A single rectangle mutated in place on each rebuild, so the instance returned by boundingBox
     * reflects later layouts.
     */
    private final Rectangle2D bounds = new Rectangle2D.Double();

    private final MatchingSampleCountDataManager allMatches;
    private final SvSimCaseQueryManager simSampleEventQueryManager;

    /**
     * Holds no events until setEvents replaces it, so a layout before then yields no event views.
     */
    private SvEventTrackViewTransformer eventTransformer =
            new SvEventTrackViewTransformer(Collections.emptyMap(), "");

    // Updated during paint ops:
    private FontMetrics cachedFontMetrics; // Updated in paint(...)

    // view info used to fast check whether paint ops need to recalc the view elements:
    private boolean eventsDirty;
    /**
     * Snapshot of the last rebuild's inputs, compared by isViewDirty to skip relayout when nothing
     * relevant changed.
     */
    private boolean prevOpen;
    private AffineTransform prevZoom;
    private int prevViewX;
    private int prevViewW;

    /**
     * The view last given hover through ensureSingleMouseHoverView, or null once released.
     */
    @Nullable private SvMouseHoverView prevMouseHoverView;

    private List<SvEventView> currentEventViews = Collections.emptyList();

    public SvTrackElement(
            final SvEventTrack parentTrack,
            final OrganismInfo organism,
            final int chr,
            final Trax        trax,
            final MatchingSampleCountDataManager matches,
            final SvSimCaseQueryManager simSampleEventQueryManager
    ) {
        this.parentTrack = parentTrack;
        this.trax = trax;
        this.organism  = organism;
        // Seeded from the track's own font so that a doLayout before the first paint still has
        // metrics to measure with.
        cachedFontMetrics = parentTrack.getFontMetrics(parentTrack.getFont()); // is expected to
                                                                              // be replaced during
                                                                              // paint(...) call.
        eventsDirty = true;

        this.allMatches = matches;
        this.simSampleEventQueryManager = simSampleEventQueryManager;
        // send an update request if and when any relevant event arrive:
        this.simSampleEventQueryManager.addQueryFinishedListener(this);

        // Must run after allMatches is assigned, because chromChanged calls
        // allMatches.ensureLoadingOrCached.
        chromChanged(chr);
    }

    @Override
    public void doLayout(AffineTransform global2view, Rectangle viewRegion) {
        // SvEventTrack will handle the track height layout
        if(trax.getCurrentLocation() != null) {
            // Without a current location no layout happens, and the previous views and bounds stay
            // in place.
            updateEventViewsAndBounds(global2view, viewRegion);
        }
    }

    public Rectangle2D boundingBox() {
        //  updated during layout and/or paint.
        return bounds;
    }

    public void paint(
            final Graphics2D g,
            final AffineTransform global2view,
            final Rectangle viewRegion,
            final Rectangle updateRegion) {
        g.setRenderingHint(
                RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY );
        g.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON );
        g.setRenderingHint(
                RenderingHints.KEY_STROKE_CONTROL,
                RenderingHints.VALUE_STROKE_PURE );
        g.setRenderingHint(
                RenderingHints.KEY_COLOR_RENDERING,
                RenderingHints.VALUE_COLOR_RENDER_QUALITY );
        g.setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        g.setRenderingHint(
                RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON );

        g.setFont(UIResources.getPrefTrackAndCircosFont());

        // Taken after setFont so the rebuild below measures text with the same font that is
        // painted.
        cachedFontMetrics = g.getFontMetrics();

        final boolean layoutChanged = updateEventViewsAndBounds(global2view, viewRegion);

        // The open/closed choice is read live from the parent track on every paint, not from the
        // state cached at the last rebuild.
        for(SvEventView svEvent : currentEventViews) {
            if(parentTrack.isOpen()) {
                svEvent.paintSvEvent(g);
            } else {
                svEvent.paintClosed(g);
            }
        }

        if(layoutChanged) {
            // The parent is told to resize only when a rebuild happened, which is when the bounds
            // height may have changed.
            parentTrack.updatePreferredSize(bounds);
        }
    }

    /**
     * Linear search of the views currently laid out, so an event that is not in the last layout
     * gives an empty result.
     */
    public Optional<SvEventView> findEventView(int tableModelIndex) {
        for(SvEventView svEventView : currentEventViews) {
            if(svEventView.getTableModelIndex() == tableModelIndex) {
                return Optional.of(svEventView);
            }
        }
        return Optional.empty();
    }

    public Optional<SvEventView> findEventView(UUID svEventId) {
        for(SvEventView svEventView : currentEventViews) {
            if(svEventView.getEvent().getUid().equals(svEventId)) {
                return Optional.of(svEventView);
            }
        }
        return Optional.empty();
    }

    /**
     * Update the element according to new chrmosome loaded.
     *
     * @param chromEvents: Map of all the events on the current chromosome.
     * @param chromName : current displayed chromosome.
     */
    public void setEvents(
            final Map<Integer, SvEventDetails> chromEvents,
            final String chromName) {
        // A new transformer replaces the old event map wholesale; the dirty flag forces the next
        // doLayout or paint to rebuild even if the view is unchanged.
        eventTransformer = new SvEventTrackViewTransformer(chromEvents, chromName);
        eventsDirty = true;
    }

    private boolean updateEventViewsAndBounds(AffineTransform global2view, Rectangle viewRegion) {
        if(isViewDirty(global2view, viewRegion)) {
            // The snapshot is taken before the rebuild, and clearing eventsDirty here means a
            // later call with identical inputs returns false.
            prevZoom = global2view;
            prevOpen = parentTrack.isOpen();
            eventsDirty = false;

            // Remember the cached x view for later:
            prevViewX = viewRegion.x;
            prevViewW = viewRegion.width;

            currentEventViews = eventTransformer.transformAndLayoutEvents(
                    global2view,
                    cachedFontMetrics,
                    viewRegion,
                    trax.getCurrentLocation(),
                    allMatches,
                    openEventIndexes,
                    simSampleEventQueryManager,
                    parentTrack.isOpen(),
                    parentTrack.getDisplayAttribute(),
                    parentTrack.getSample().sampleType());

            // height grows with the number of stacked event levels
            final int boundsHeight = 27*eventTransformer.getNLevelsInStack() + 7;

            // x, y and width come straight from the view region; only the height depends on the
            // events.
            bounds.setRect(
                    viewRegion.x,  // x
                    viewRegion.y, // y
                    viewRegion.width, // width
                    boundsHeight);
            return true;
        } else {
            return false;
        }
    }

    private boolean isViewDirty(
            final AffineTransform viewTransform,
            final Rectangle viewRegion) {
        // Any one of these five conditions triggers a rebuild. The view region's y and height are
        // not compared, so vertical changes alone reuse the existing views.
        return eventsDirty ||
                ! viewTransform.equals(prevZoom) ||
                parentTrack.isOpen() != prevOpen ||
                viewRegion.x != prevViewX ||
                viewRegion.width != prevViewW;
    }

    /**
     * Updates for other chromosomes are ignored; a match for the shown one only broadcasts and
     * does not set eventsDirty.
     */
    public void matchDataUpdated(final String chrName) {
        if(chrom.equals(chrName)) {
            broadcast(true);
        }
    }

    /**
     * The index of the chromosome as it appears in the chromosome list.
     *
     * @param chromIndex index of the newly displayed chromosome
     */
    public void chromChanged(final int chromIndex) {
        // Resolves the chromosome name by number and drops all expanded states. The views are not
        // marked dirty here, so new events arrive through setEvents.
        chrom = organism.getChromosomeByNumber(chromIndex);
        openEventIndexes.clear();

        allMatches.ensureLoadingOrCached(chrom);
    }

    @Override
    public void svSimCasesQueryFinished() {
        // Query results can change what the views show, so the dirty flag forces a rebuild on the
        // next paint triggered by the broadcast.
        eventsDirty = true;
        broadcast(true);
    }

    public SvMouseEntity findMouseEntity(ContinuousMouseEvent mouseEvent) {
        // The candidate set depends on the open state, because open and closed views expose
        // different entities and defaults.
        return parentTrack.isOpen() ?
                findOpenTrackMouseEntity(mouseEvent) :
                findClosedTrackMouseEntity(mouseEvent);
    }

    private SvMouseEntity findClosedTrackMouseEntity(ContinuousMouseEvent mouseEvent) {
        // Gathers every candidate entity from every view and keeps the largest under the shared
        // comparator; with no views or no hits, the closed-track default is returned.
        return currentEventViews.stream()
                .map(eventView -> eventView.findClosedTrackMouseEntities(mouseEvent))
                .flatMap(Collection::stream)
                .max(SvMouseEntities.getComparator())
                .orElse(SvMouseEntities.getDefaultClosedTrackEntity());
    }

    private SvMouseEntity findOpenTrackMouseEntity(ContinuousMouseEvent mouseEvent) {
        // Same selection as the closed case, but each view also receives trax, and the open-track
        // default is the fallback.
        return currentEventViews.stream()
                .map(eventView -> eventView.findOpenTrackMouseEntities(trax, mouseEvent))
                .flatMap(Collection::stream)
                .max(SvMouseEntities.getComparator())
                .orElse(SvMouseEntities.getDefaultOpenTrackEntity());
    }

    /**
     * To be employed when entities other than the sv event map views have
     * the mouse-over focus, to ensure repaint on release of focus on prev map
     * event.
     */
    public void ensureNoMouseHoverView() {
        // Repaints only if the remembered view was still hovered; the reference is cleared either
        // way.
        if(prevMouseHoverView != null) {
            if(prevMouseHoverView.isMouseHover()) {
                prevMouseHoverView.setMouseHover(false);
                parentTrack.hardRepaint();
            }
            prevMouseHoverView = null;
        }
    }

    /**
     * Marks the given view as hovered, releases the hover of the previous
     * view and repaints if either changed.
     */
    public void ensureSingleMouseHoverView(SvMouseHoverView mouseHoverView) {
        // A repaint is needed if the new view gains hover or a different previous view loses it.
        // Calling this again with an already hovered view does nothing.
        boolean isRepaintNeeded = false;
        if(!mouseHoverView.isMouseHover()) {
            mouseHoverView.setMouseHover(true);
            isRepaintNeeded = true;
        }

        if(prevMouseHoverView != mouseHoverView) {
            // The null check covers the first hover, when no previous view exists.
            if(prevMouseHoverView != null && prevMouseHoverView.isMouseHover()) {
                prevMouseHoverView.setMouseHover(false);
                isRepaintNeeded = true;
            }
            prevMouseHoverView = mouseHoverView;
        }

        if(isRepaintNeeded) {
            parentTrack.hardRepaint();
        }
    }

    /**
     * toggle the event open/collapsed state, and broadcast an update.
     */
    public void toggleEventOpen(SvEventView svEventView) {
        // Keyed by table-model index, so the expanded state survives rebuilds that create new
        // SvEventView objects.
        final int eventIndex = svEventView.getTableModelIndex();
        if(openEventIndexes.contains(eventIndex)) {
            openEventIndexes.remove(eventIndex);
        } else {
            openEventIndexes.add(eventIndex);
        }

        // Marked dirty before broadcasting, so the repaint that follows lays out the toggled event
        // in its new state.
        eventsDirty = true;
        broadcast(false);
    }

}
