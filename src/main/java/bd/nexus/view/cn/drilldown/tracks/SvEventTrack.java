/*
 * Draws a sample's structural-variant events for one chromosome at a time, keeps a selection
 * outline around the chosen event and routes mouse input to whatever lies under the cursor. The
 * controller supplies the included events and their details. SvTrackElement lays them out and
 * finds views and mouse targets, while SvSimCaseQueryManager, built for this sample, serves
 * similar-case queries and is cleared on refresh. Selection can arrive from the table by index, by
 * event id or from the track itself, and only eventSelected reports back to the controller. After
 * a layout change, the selected view is looked up again by table index before the outline is
 * redrawn.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.domainentities.core.Sample;
import bd.domainentities.query.DomainQueryClient;
import bd.nexus.view.cn.drilldown.AbstractTrack;
import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.SampleEventLink;
import bd.nexus.view.cn.drilldown.SimilarCasesOptions;
import bd.nexus.view.cn.drilldown.UpdateableTrack;
import bd.nexus.view.cn.drilldown.elements.sv.SvEventView;
import bd.nexus.view.cn.drilldown.elements.sv.SvSimCaseEventView;
import bd.nexus.view.cn.drilldown.elements.sv.SvTrackElement;
import bd.nexus.view.cn.drilldown.table.TracksController;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.nexus.view.track.TrackView;
import bd.nexus.view.track.Trax;
import bd.uiutil.UIResources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.swing.SwingUtilities;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ShapeElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.event.ContinuousMouseAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

public class SvEventTrack extends AbstractTrack implements UpdateableTrack {

    public static final String NAME = "SV Events";
    private final OrganismInfo organism;
    private final Sample sample;
    private final String defaultRegionBase;
    private final TracksController controller;

    private final SvSimCaseQueryManager queryManager;
    private final SvTrackElement callsElement;
    private final ShapeElement<Rectangle2D> selectionRect;
    private final PrefTree prefTree;
    private final SampleEventLink.Handler sampleLinkHandler;
    /**
     * Index of the displayed chromosome into the organism's chromosomes; starts at 0 and is
     * changed through setChromosome.
     */
    private int chromIndex;

    /**
     * The view last selected, or null when nothing is selected; updateSelectionRect derives the
     * outline from it.
     */
    private SvEventView selectedEvent = null;

    /**
     * Held in a field as well as registered through addWeakUpdateListener, which keeps the
     * listener reachable for the track's lifetime if the manager holds it only weakly.
     */
    private MatchingSampleCountDataManager.MatchDataUpdateListener updateListener;

    public SvEventTrack(TracksController controller, OrganismInfo organism, Trax trax, Sample sample,
                        String defaultRegionBase, PrefTree prefTree, MatchingSampleCountDataManager simCasesDataMatcher,
                        SimilarCasesOptions similarCasesOptions, DomainQueryClient domainQueryClient,
                        SampleEventLink.Handler sampleLinkHandler) {
        super();
        this.organism = organism;
        this.sample = sample;
        chromIndex = 0;
        this.defaultRegionBase = defaultRegionBase;

        this.controller = controller;

        // The query manager must exist before callsElement, which receives it along with the
        // starting chromosome index.
        this.queryManager = new SvSimCaseQueryManager(sample.name(), organism, similarCasesOptions, domainQueryClient);
        this.sampleLinkHandler = sampleLinkHandler;
        callsElement = new SvTrackElement(this, organism, chromIndex, trax, simCasesDataMatcher, queryManager);

        // Black dashed, non-antialiased outline that marks the selected event.
        selectionRect = new ShapeElement<>();
        selectionRect.setColor(Color.black);
        selectionRect.setStroke(SampleDrillDownViewCreator.dashedStroke);
        selectionRect.setAntialiased(false);

        this.prefTree = prefTree;

        setFont(UIResources.getPrefTrackAndCircosFont());

        final SceneElement toolLayer = new SceneElement(new ViewElement[]{selectionRect});


        // Events form the scene and the selection outline a separate top layer, so the outline is
        // drawn over them.
        setScene(callsElement);
        setTopLayer(toolLayer);
        addMatchUpdateListener(simCasesDataMatcher);

        SvMouseBehaviors mouseBehaviors = new SvMouseBehaviors(organism, prefTree, similarCasesOptions,
                simCasesDataMatcher, trax, this, callsElement);
        // The inner adapter turns mouse input into calls on SvMouseBehaviors.
        addContinuousMouseListener(new SvEventTrackMouseAdapter(mouseBehaviors));
    }

    public int getChromosome() {
        return chromIndex;
    }

    public void setChromosome(int chromIndex) {
        // Only tells the element about the new index; events for that chromosome are loaded by
        // structureChanged.
        this.chromIndex = chromIndex;
        callsElement.chromChanged(chromIndex);
    }

    @Override
    public void structureChanged() {
        // The selection is cleared before the event set is replaced, so the outline never refers
        // to an event from the old set.
        clearSelection();
        final String chromName = organism.chromosomes()[chromIndex].name;
        // Events are fetched by chromosome name as a map keyed by integer, and the element
        // receives both the map and the name before the size is recomputed.
        final Map<Integer, SvEventDetails> chromEvents = controller.getIncludedSvEvents(chromName);
        callsElement.setEvents(chromEvents, chromName);
        updatePreferredSize();
    }

    @Override
    public boolean setIsOpen(boolean value) {
        boolean changed = super.setIsOpen(value);
        // Repaints only when the open state actually changed.
        if (changed)
            hardRepaint();
        return changed;
    }

    @Override
    public void updatePreferredSize() {
        // Layout uses the view's current global-to-display transform and display rectangle; the
        // resulting bounding box sets the preferred size.
        callsElement.doLayout(getView().global2display(), getView().displayRect());
        updatePreferredSize(callsElement.boundingBox());
    }

    public void updatePreferredSize(Rectangle2D elemPrefSize) {
        // The preferred size is the far edge of the box: a box at x 10 of width 200 and y 5 of
        // height 40 gives 210 by 45, truncated to int.
        setPreferredSize(new Dimension(
                (int) (elemPrefSize.getX() + elemPrefSize.getWidth()),
                (int) (elemPrefSize.getY() + elemPrefSize.getHeight())));

        // Deferred to the event thread after current work: the selected view is refetched from the
        // new layout, then the outline is recomputed and the track repainted.
        SwingUtilities.invokeLater(() -> {
            updateSelectedEventFromView();
            updateSelectionRect();
            hardRepaint();
        });
    }

    public void selectEventFromTable(int tableModelIndex) {
        // If no view matches the index, the previous selection is kept; unlike eventSelected, the
        // controller is not told.
        callsElement.findEventView(tableModelIndex).ifPresent(e -> {
            selectedEvent = e;
            updateSelectionRect();
        });
    }

    public void selectEvent(UUID svEventId) {
        // Works like selectEventFromTable but looks the view up by SV event id.
        callsElement.findEventView(svEventId).ifPresent(e -> {
            selectedEvent = e;
            updateSelectionRect();
        });
    }

    void eventSelected(SvEventView eventView) {
        selectedEvent = eventView;
        updateSelectionRect();
        // Passes the view's table index so the controller can select the matching row.
        controller.selectEvent(eventView.getTableModelIndex());
    }

    private void clearSelection() {
        selectedEvent = null;
        updateSelectionRect();
    }

    private void updateSelectedEventFromView() {
        if (selectedEvent != null) {
            // Replaces the stored view with the one the element now holds for the same table
            // index; if none is found, the old view is kept.
            final Optional<SvEventView> updatedView = callsElement.findEventView(selectedEvent.getTableModelIndex());
            updatedView.ifPresent(e -> selectedEvent = e);
        }
    }

    public SvEventDetails getEvent(int index) {
        return controller.getSvDetail(index);
    }

    public TrackView getTrack() {
        return track;
    }

    private void addMatchUpdateListener(MatchingSampleCountDataManager matchData) {
        updateListener = new MatchingSampleCountDataManager.MatchDataUpdateAdapter() {
            @Override
            public void dataUpdated(String chrName) {
                callsElement.matchDataUpdated(chrName);
            }
        };
        matchData.addWeakUpdateListener(updateListener);
    }

    private void updateSelectionRect() {

        if (selectedEvent != null) {
            final SvEventDetails event = selectedEvent.getEvent();
            final String chromName = organism.getChromosomeByNumber(chromIndex);
            // An event may not cover the displayed chromosome; then it has no enclosing region
            // here and the outline is removed.
            final Optional<ChromosomeRegion> optEnclosingRegion = event.getEnclosingChromRegion(chromName);

            if (optEnclosingRegion.isPresent()) {
                final ChromosomeRegion selectReg = optEnclosingRegion.get();
                // Width in genomic coordinates; e.g. a region from 1000 to 5000 gives 4000.
                final double w = selectReg.end() - selectReg.start();

                // A closed track draws the outline from display y 0 instead of the event's own
                // row.
                int eventY = isOpen() ? selectedEvent.getEventY() : 0;

                // Globalize the outline of where to draw the selected rect:

                double yLoGlobal = getView().displayToGlobalY(eventY);
                // Both display edges are converted to global y, so the rectangle uses the same
                // coordinates as the region's start position.
                double yHiGlobal = getView().displayToGlobalY(eventY + selectedEvent.getOutlineHeight());

                selectionRect.setShape(new Rectangle2D.Double(selectReg.start(), yLoGlobal, w, yHiGlobal - yLoGlobal));
            } else {
                selectionRect.setShape(null);
            }
        } else {
            selectionRect.setShape(null);
        }
    }

    public String getDisplayAttribute() {
        return prefTree.getDisplayAttribute();
    }

    @Override
    public void refresh() {
        super.refresh();
        // Cached similar-case results are dropped after the base refresh.
        queryManager.clearCache();
    }

    void onSimEventClicked(SvSimCaseEventView clickedEvent) {
        final String chromName = organism.getChromosome(chromIndex).name;
        // The link carries the clicked event's id and the current chromosome name; the handler
        // receives it together with the clicked sample's name.
        SampleEventLink.SvEventLink svEventLink = new SampleEventLink.SvEventLink(clickedEvent.getSvEventId(), chromName);
        sampleLinkHandler.onLinkClicked(new SampleEventLink(clickedEvent.getSampleName(), svEventLink));
    }

    public Sample getSample() {
        return sample;
    }

    public String getDefaultRegionBase() {
        return defaultRegionBase;
    }

    private class SvEventTrackMouseAdapter extends ContinuousMouseAdapter {
        private final SvMouseBehaviors mouseBehaviors;

        private SvEventTrackMouseAdapter(SvMouseBehaviors mouseBehaviors) {
            this.mouseBehaviors = mouseBehaviors;
        }

        public void mousePressed(ContinuousMouseEvent mouseEvent) {
            // Each press finds the entity under the cursor and dispatches to its right- or
            // left-click handler with the shared behaviours.
            final SvMouseEntity mouseEntity = callsElement.findMouseEntity(mouseEvent);
            if (mouseEvent.isRightClick()) {
                mouseEntity.mouseRightClicked(mouseBehaviors);
            } else {
                mouseEntity.mouseLeftClicked(mouseBehaviors);
            }
        }

        public void mouseMoved(ContinuousMouseEvent mouseEvent) {
            // Moves are resolved the same way and forwarded as mouseMoved.
            final SvMouseEntity mouseEntity = callsElement.findMouseEntity(mouseEvent);
            mouseEntity.mouseMoved(mouseBehaviors);
        }
    }
}
