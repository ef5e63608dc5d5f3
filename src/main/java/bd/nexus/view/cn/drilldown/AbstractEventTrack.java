/*
 * An abstract Swing track that draws one chromosome's called events (copy-number, SNP or
 * sequence-variant, chosen by `callType`) through an `EventTrackElement` and lets the user select,
 * resize and look up similar cases for them. `setCalls` builds the element through `init`. After
 * that, the mouse handlers set up in the constructor drive the shared selection state:
 * `selectingEventIndex`, the selection rectangle `rect`, and the two edge-handle rectangles
 * `leftRect` and `rightRect`, all kept in the view's global units and recomputed when the view
 * changes. Dragging an edge handle moves `resizeX1` or `resizeX2`. On release,
 * `ResizeRegionDialog` confirms the new region, the moved edge may snap to the nearest probe
 * midpoint, and the subclass's `onResizeEvent` receives the result. Similar-sample lookups are
 * keyed by `SimilarSamplesQuery`, cached in `similarSamplesCache`, and tracked in `pendingQueries`
 * while a worker runs, so each distinct query starts only one worker at a time.
 */
package bd.nexus.view.cn.drilldown;

import bd.dbentities.DomainConstants$;
import bd.dbentities.SeqVarConstants;
import bd.dbentities.query.QueryClient;
import bd.domainentities.core.NexusUser;
import bd.domainentities.query.DomainQueryClient;
import bd.domainentities.query.SamplesWithSimilarCaseData;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.RegionSearchService;
import bd.nexus.view.cn.drilldown.elements.EventTrackElement;
import bd.nexus.view.cn.drilldown.kb.SubmitToKbAction;
import bd.nexus.view.cn.drilldown.table.TracksController;
import bd.nexus.view.cn.drilldown.tracks.CNEventTrack;
import bd.nexus.view.cn.drilldown.tracks.SampleRef;
import bd.nexus.view.cn.drilldown.tracks.SeqVarTrack;
import bd.nexus.view.cn.drilldown.tracks.SimCaseEvent;
import bd.nexus.view.cn.drilldown.tracks.SimCaseSample;
import bd.nexus.view.cn.drilldown.tracks.ZygosityEventTrack;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.PrefChangeCategory;
import bd.nexus.view.track.TrackView;
import bd.nexus.view.track.Trax;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.components.ScrollablePopupMenu;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.SNPSegConstants;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.data.CallConstants;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ShapeElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.event.ContinuousMouseAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ViewElementChangedEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;
import legacy.bd.ui.continuous.tool.SelectionTool;
import legacy.bd.util.Array;
import legacy.bd.util.CompletionException;

import scala.Option;
import scala.collection.JavaConversions;

/**
 * Handles rendering of selectable segmented-track elements.
 */
public abstract class AbstractEventTrack extends AbstractTrack implements UpdateableTrack {

    /**
     * Selects which color, name and query-type helpers apply to an event value; the switches below
     * throw `CompletionException` for any type other than CN, SNP or SEQVAR.
     */
    protected final CallDetails.CallType callType;

    /**
     * Assigned in `setCalls` by casting the incoming list, so the list passed there must actually
     * be a `MutableValuedRegionList`, or the cast throws `ClassCastException`.
     */
    protected ValuedRegionLists.MutableValuedRegionList<Integer> calls;
    protected ValuedRegionList<Integer> mosaics;
    protected ValuedRegionList<ClassificationRef> classifications;
    protected ValuedRegionList<Notes> notes;
    /**
     * Stays null until `init` runs from `setCalls` with non-null calls; `pick`, `setSelection`,
     * `refresh` and the match-data listener dereference it directly, so they must only be reached
     * after that.
     */
    public EventTrackElement callsElement;
    /**
     * Only stored here; nothing else in this class reads it.
     */
    protected AbstractEventTrack relatedEventTrack;
    protected String sampleName;
    protected String containingSampleName;
    protected String sampleType;
    /**
     * Decides per event (call type, chromosome, index) whether it is included, which event is
     * selected, and what its details are.
     */
    protected final TracksController controller;


    public CallDetails.CallType getCallType() {
        return callType;
    }

    /**
     * Not read anywhere in this class; `isEditable` below is what gates edge-handle hovering, drag
     * flags and `regionModified`.
     */
    public abstract boolean isServerAccessEnabled();
    public abstract boolean isEditable();

    /**
     * Emptying both similar-sample maps forces the next query to refetch. A worker already running
     * still calls `updateCacheAndNotify`, which then caches its result but finds no consumer to
     * notify.
     */
    public void refresh() {
        similarSamplesCache.clear();
        pendingQueries.clear();
        callsElement.refresh();
    }

    /**
     * Index into `callsElement`'s events, or -1 for no selection; the view object is looked up
     * again by index on each use through `getSelectingEventView`.
     */
    protected int selectingEventIndex = -1;

    /**
     * When false, `setSelectionRange` returns without changing `rect` or notifying listeners.
     */
    protected boolean selectable = true;

    protected MatchingSampleCountDataManager matchData;
    /**
     * Held in a field so this track keeps its own reference to the listener it hands to
     * `addWeakUpdateListener`.
     */
    private MatchingSampleCountDataManager.MatchDataUpdateListener updateListener;

    private final SimilarCasesOptions similarCasesOptions;
    private final PrefTree prefTree;

    public void setSelectable(boolean value) {
        selectable = value;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setRelatedEventTrack(AbstractEventTrack eventTrack) {
        relatedEventTrack = eventTrack;
    }

    /**
     * Copies the track label into the element if it already exists; `init` copies it for an
     * element built later.
     */
    public void setTrack(TrackView track) {
        super.setTrack(track);
        if (callsElement != null) {
            callsElement.setTrackLabel(track.getTrackLabel());
        }
    }

    /**
     * Inclusion is decided entirely by the controller, keyed on this track's call type, the call's
     * chromosome and its index.
     */
    public boolean include(int callIndex, ValuedRegion<Integer> call) {
        return controller.isEventIncluded(getCallType(), call.getRegion().chromosome(), callIndex);
    }

    @Override
    public void structureChanged() {
        if (callsElement != null) {
            callsElement.structureChanged();
        }
        updatePreferredSize();
        repaint();
    }

    private EventTrackElement.EventView getSelectingEventView() {
        return selectingEventIndex != -1 && callsElement != null
                ? callsElement.eventViewFromIndex(selectingEventIndex)
                : null;
    }

    /**
     * A null view clears the selected index and both drag flags; the handle shapes are left as
     * they are. Otherwise the event's region becomes the selection (padded by half a base on each
     * side), and each handle is set to the global width of 5 display pixels, centred on one edge
     * of `rect`. For example, at 100 global units per pixel, w is 500, so the left handle spans
     * from rect.x-250 to rect.x+250.
     */
    void onSelect(EventTrackElement.EventView v) {
        if (v == null) {
            selectingEventIndex = -1;
            this.isLeftDrag = false;
            this.isRightDrag = false;
        } else {
            selectingEventIndex = v.getEventIndex();
            ValuedRegion<Integer> reg = v.getEventRegion();
            setSelectionRangeForRegion(reg.getRegion());
            double x0 = getView().displayToGlobalX(0);
            double x1 = getView().displayToGlobalX(5);
            double h = getHeight();
            double w = x1 - x0;

            leftRect.setRect(rect.getX() - w / 2, 0, w, h);
            rightRect.setRect(rect.getX() + rect.getWidth() - w / 2, 0, w, h);
            leftRectShape.setShape(leftRect);
            rightRectShape.setShape(rightRect);
        }
    }


    /**
     * The handle shapes get fully transparent fills (alpha 0) and no outline, so they draw
     * nothing; edge hit-testing uses `leftRect` and `rightRect` directly.
     */
    public AbstractEventTrack(
            final CallDetails.CallType callType,
            final SampleDrillDownViewCreator sampleDrillDownViewCreator,
            final String containingSampleName,
            final String sampleName,
            final String sampleType,
            final TracksController traksController
    ) {
        selectionRect.setColor(Color.black);
        selectionRect.setStroke(SampleDrillDownViewCreator.dashedStroke);
        selectionRect.setAntialiased(false);
        leftRectShape.setFillColor(new Color(1f, 1f, 0f, 0f));
        leftRectShape.setColor(null);
        rightRectShape.setFillColor(new Color(1f, 0f, 1f, 0f));
        rightRectShape.setColor(null);

        this.sampleDrillDownViewCreator = sampleDrillDownViewCreator;
        this.containingSampleName = containingSampleName;

        this.callType = callType;
        this.sampleName = sampleName;
        this.sampleType = sampleType;
        this.controller = traksController;

        this.similarCasesOptions = sampleDrillDownViewCreator.getSimilarCasesOptions();
        this.prefTree = sampleDrillDownViewCreator.getPrefs();

        // Handle widths and the selection's vertical extent depend on the current view transform,
        // so every view change recomputes them.
        getView().addChangeListener(
                new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent changeEvent) {
                        updateSelectionShape();
                    }
                }
        );

        addContinuousMouseListener(new ContinuousMouseAdapter() {

            @Override
            public void mouseMoved(ContinuousMouseEvent mouse) {
                if (callsElement == null) {
                    return;
                }
                // `mouse.getX()` is compared against handles stored in global units. Testing at y
                // 0 makes this an x-only test, because both handles start at y 0. Hovering over a
                // handle of an editable track sets `canStartSelection`, so a following press does
                // not re-pick events.
                if (isEditable() && leftRect.contains(mouse.getX(), 0)) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
                    setToolTipText(null);
                    canStartSelection = true;
                } else if (isEditable() && rightRect.contains(mouse.getX(), 0)) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                    setToolTipText(null);
                    canStartSelection = true;
                } else {
                    canStartSelection = false;

                    // Away from the handles, a hover pick updates the element's mouse-over state;
                    // the cursor and tooltip are then taken from the element.
                    AbstractEventTrack.this.motion(mouse.screenX(), mouse.screenY(), mouse.getX());

                    setCursor(callsElement.getCursor());

                    String v = callsElement.getToolTipText();
                    setToolTipText(v);
                }
            }

            @Override
            public void mouseDragged(ContinuousMouseEvent e) {
                // `lastX` is updated straight away, so each drag event applies only its own
                // increment in global units.
                double dx = e.getX() - lastX;
                lastX = e.getX();
                EventTrackElement.EventView selecting = getSelectingEventView();
                // Resizing happens only after a press landed on a handle of a selected event;
                // `isLeftDrag` and `isRightDrag` are set only for editable tracks.
                if (selecting != null && (isLeftDrag || isRightDrag)) {
                    if (isLeftDrag) {
                        resizeX1 += dx;
                        leftRect.setFrame(leftRect.getX() + dx, leftRect.getY(), leftRect.getWidth(), leftRect.getHeight());
                    } else if (isRightDrag) {
                        resizeX2 += dx;
                        rightRect.setFrame(rightRect.getX() + dx, rightRect.getY(), rightRect.getWidth(), rightRect.getHeight());
                    } else {
                        return;
                    }
                    // Ordering the two edges keeps the width positive even when one edge is
                    // dragged past the other. For example, with resizeX1=1000 and resizeX2=2000,
                    // dragging the left edge by +1500 gives x1=2000 and x2=2500.
                    double x1 = Math.min(resizeX1, resizeX2);
                    double x2 = Math.max(resizeX1, resizeX2);
                    setSelectionRange(x1, x2);
                    // The two (x, 0) pairs are mapped to display coordinates, because the event
                    // view's bounds are stored in display units.
                    double[] xs = {x1, 0, x2, 0};
                    getView().global2display().transform(xs, 0, xs, 0, 2);
                    selecting.setEventBounds(xs[0], xs[2]);

                    hardRepaint();
                    regionModified = isEditable();
                }
            }

            @Override
            public void mouseReleased(ContinuousMouseEvent e) {
                setCursor(null);
                ChromosomeRegion selectingRegion = null;
                EventTrackElement.EventView selecting = getSelectingEventView();
                if (selecting != null) {
                    if (regionModified) {
                        ValuedRegion<Integer> selectingEventRegion = selecting.getEventRegion();
                        if (selectingEventRegion != null) {
                            double[] selectingBounds = selecting.getEventBounds();
                            // The dragged display bounds are mapped back to global units and
                            // rounded to whole bases.
                            double selectingStart = Math.round(getView().displayToGlobalX(selectingBounds[0]));
                            double selectingEnd = Math.round(getView().displayToGlobalX(selectingBounds[1]));
                            // The moved edge is inferred from whether the release x lies within 2
                            // of the view's right bound; the other edge is restored from the
                            // original region. For example, with bounds [100, 340] and a release
                            // at 341, this is a right resize, and the start reverts to the
                            // original start.
                            boolean isRightResizing = Math.abs(e.screenX() - selectingBounds[1]) < 2;
                            ChromosomeRegion unmodifiedRegion = selectingEventRegion.getRegion();
                            if (isRightResizing) {
                                selectingStart = unmodifiedRegion.start();
                            } else {
                                selectingEnd = unmodifiedRegion.end();
                            }
                            selectingRegion = ChromosomeRegion.createWithinChromosome(
                                    unmodifiedRegion.getOrganism(), unmodifiedRegion.chromosome(), selectingStart, selectingEnd);

                            boolean hasProbeData = AbstractEventTrack.this.hasProbeData(unmodifiedRegion.chromosome());
                            Window parentWindow = SwingUtilities.getWindowAncestor(sampleDrillDownViewCreator.trax);

                            RegionSearchService regionSearchService = sampleDrillDownViewCreator.getRegionSearchService();
                            // Tooltips are switched off while `chooseModifiedRegion` runs and
                            // switched back on once it returns the user's choice; a null result
                            // leaves the event unchanged.
                            sampleDrillDownViewCreator.trax.disableToolTips();
                            ResizeRegionDialog.ModifiedRegion modifiedRegion = ResizeRegionDialog.chooseModifiedRegion(parentWindow,
                                    regionSearchService, hasProbeData, unmodifiedRegion, selectingRegion );
                             sampleDrillDownViewCreator.trax.enableToolTips();

                            if (modifiedRegion != null) {

                                selectingRegion = modifiedRegion.getRegion();
                                int newStart = (int)selectingRegion.start();
                                int newEnd = (int)selectingRegion.end();
                                // Only the edge that was dragged is snapped to the nearest probe
                                // or SNP midpoint; the other edge keeps the dialog's value.
                                if (modifiedRegion.isSnapToProbesRequested()) {
                                    if (isRightResizing) {
                                        newEnd = findClosestMidPoint(selectingRegion.chromosome(), newEnd);
                                    } else {
                                        newStart = findClosestMidPoint(selectingRegion.chromosome(), newStart);
                                    }
                                }
                                // A region whose start is not strictly before its end is dropped
                                // without calling `onResizeEvent`.
                                if (newStart < newEnd) {
                                    onResizeEvent(selecting.getEventIndex(), selectingEventRegion, newStart, newEnd);
                                }
                            }
                        }
                    }
                    // Resizing mode ends on every release that has a selected event, whether or
                    // not the region changed.
                    selecting.endResizing();
                    if (regionModified) {
                        selectingEventIndex = -1;
                    }
                }
                // After a modification, the events are cleared and the selection is picked again
                // from the resulting region. The selection therefore follows the region, not the
                // old index.
                if (regionModified) {
                    regionModified = false;
                    callsElement.clearEvents();
                    clearSelection();
                    updatePreferredSize();
                    hardRepaint();
                    if (selectingRegion != null) {
                        onSelect(callsElement.pickRegion(selectingRegion, -1));
                    }
                }

            }

            public void mousePressed(ContinuousMouseEvent e) {
                if (callsElement == null) {
                    return;
                }
                // A press that is not on an armed handle re-picks events at the point and makes
                // them the element's selection.
                if (!canStartSelection) {
                    List<Integer> selected = pick(e.screenX(), e.screenY(), e.getX());
                    callsElement.setSelection(selected);
                    updatePreferredSize();
                }
                EventTrackElement.EventView selecting = getSelectingEventView();
                // An event under the mouse takes precedence. Otherwise, a press on a handle of the
                // current selection keeps that event as the one being resized.
                ValuedRegion<Integer> reg = callsElement.getMouseOverEvent();
                if (reg != null) {
                    selecting = callsElement.getMouseOverView();
                    selectingEventIndex = selecting == null ? -1 : selecting.getEventIndex();
                } else if (selecting != null && (leftRect.contains(e.getX(), 0) ||
                        rightRect.contains(e.getX(), 0))) {
                    reg = selecting.getEventRegion();
                }
                if (!e.isPopupTrigger()) {
                    if (reg != null) {
                        lastX = e.getX();
                        onSelect(selecting);
                        if (isEditable()) {
                            isLeftDrag = leftRect.contains(e.getX(), 0);
                            isRightDrag = rightRect.contains(e.getX(), 0);
                            if (isLeftDrag || isRightDrag) {
                                selecting.startResizing();
                                Rectangle bounds = selecting.getRegionBounds().getBounds();
                                // `lastX` is reset to the edge's global position, so the first
                                // drag's dx moves the edge straight to the cursor. For example,
                                // with start 5000 and a first drag at 5300, dx is 300 and
                                // `resizeX1` becomes 5300.
                                if (isLeftDrag) {
                                    int x = bounds.x;
                                    Point pt = new Point(x, e.screenY());
                                    track.convertPointToScreen(pt);
                                    lastX = reg.start();
                                } else if (isRightDrag) {
                                    int x = bounds.x + bounds.width;
                                    Point pt = new Point(x, e.screenY());
                                    track.convertPointToScreen(pt);
                                    lastX = reg.end();
                                }
                                resizeX1 = reg.start();
                                resizeX2 = reg.end();
                            }
                        }
                    } else {
                        // Pressing on empty space clears the selection and ends any resizing in
                        // progress.
                        clearSelection();
                        {
                            if (selecting != null) {
                                selecting.endResizing();
                            }
                            selectingEventIndex = -1;
                        }
                    }
                } else {
                    // A popup-trigger press skips selection changes and goes straight to the
                    // subclass's context menu.
                    handleRightClick(e);
                }
            }
        });

        // Zoom and scroll can change how tall the element wants to be, so the preferred size is
        // recomputed on each view change.
        getView().addChangeListener(
                new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent changeEvent) {
                        updatePreferredSize();
                    }
                }
        );

        matchData = sampleDrillDownViewCreator.getMatchManager();

        // The element receives `matchData` in `init`; this listener forwards that manager's
        // per-chromosome updates to it.
        addMatchUpdateListener(matchData);
    }


     public void handleRightClick(ContinuousMouseEvent e) {
        handleRightClick(e, track);
    }

    /**
     * Called only from a confirmed mouse release with start < end; the values are whole-base ints
     * widened to double.
     */
    protected abstract void onResizeEvent(int eventIndex, ValuedRegion<Integer> selectingEventRegion,
                               double selectingStart, double selectingEnd);

    public abstract void handleRightClick(ContinuousMouseEvent mouse, TrackView trackView);

    /**
     * Clears the selection before swapping in the new lists. With null calls, the fields are
     * updated but no new element is built.
     */
    public void setCalls(
            int chrom,
            ValuedRegionList<Integer> calls,
            ValuedRegionList<Integer> mosaics,
            ValuedRegionList<ClassificationRef> classifications,
            ValuedRegionList<Notes> notes
    ) {
        clearSelection();
        this.calls = ((ValuedRegionLists.MutableValuedRegionList) calls);
        setBackground(Color.white);
        this.classifications = classifications;
        this.notes = notes;
        this.mosaics = mosaics;
        if (calls != null) {
            init(sampleDrillDownViewCreator.getOrganism(), chrom);
        }
    }

    /**
     * Passing true makes the element treat the hit as a selection and return the picked event
     * indexes; `motion` makes the same call with false for hover state only and ignores the
     * result.
     */
    public List<Integer> pick(int x, int y, double objectX) {
        return callsElement.pick(x, y, objectX, getView().global2display(), getView().displayRect(), true);
    }

    public void motion(int x, int y, double objectX) {
        if (callsElement != null) {
            callsElement.pick(x, y, objectX, getView().global2display(), getView().displayRect(), false);
        }
    }

    /**
     * These three shapes form the `toolLayer`, which `init` installs as the top layer so they draw
     * above the events.
     */
    final ShapeElement selectionRect = new ShapeElement();
    final ShapeElement leftRectShape = new ShapeElement();
    final ShapeElement rightRectShape = new ShapeElement();
    final SceneElement toolLayer = new SceneElement(new ViewElement[]{selectionRect, leftRectShape, rightRectShape});
    /**
     * Notified by `fireSelectionChange` in insertion order, with the shared `rect` instance or
     * null.
     */
    final List<SelectionTool.SelectionListener> listeners = new LinkedList<>();
    /**
     * Edge handles in global units; they are positioned by `onSelect` and `updateSelectionShape`
     * and hit-tested by the mouse handlers.
     */
    final Rectangle2D leftRect = new Rectangle2D.Double(), rightRect = new Rectangle2D.Double();
    /**
     * Current selection in global units; a zero width with no shape set means nothing is selected.
     */
    final Rectangle2D rect = new Rectangle2D.Double();

    public void setSelection(ChromosomeRegion reg) {
        // -1 means no preferred call index when several events match the region.
        setSelection(reg, -1);
    }

    public void setSelection(ChromosomeRegion reg, int preferredCallIndex) {
        onSelect(callsElement.pickRegion(reg, preferredCallIndex));
    }

    /**
     * Half-base padding covers both end bases completely. For example, region 100–200 gives x 99.5
     * and width 101.
     */
    public void setSelectionRangeForRegion(ChromosomeRegion region) {
        double x1 = region.start();
        double x2 = region.end();
        setSelectionRange(x1 - .5, x2 + .5);
    }

    /**
     * An unchanged range is ignored unless an event is selected; in that case the vertical extent
     * always depends on that event's view, so it is recomputed.
     */
    public void setSelectionRange(double x1, double x2) {
        if (!isSelectable()) return;
        EventTrackElement.EventView selecting = getSelectingEventView();
        if (x1 != rect.getX()
                || x2 - x1 != rect.getWidth() || selecting != null) {
            if (selecting == null) {
                // With no selected event, the rectangle spans the track's full height minus 2.
                rect.setRect(x1, 0, x2 - x1, getHeight() - 2);
            } else {
                updateSelectingRect(selecting, x1, x2 - x1);
            }
            selectionRect.setShape(createOuterSelectingRectangle(rect));
            // Listeners get the shared `rect` itself, not the widened outline that is drawn.
            fireSelectionChange(rect);
        }
    }

    public void addSelectionListener(SelectionTool.SelectionListener listener) {
        listeners.add(listener);
    }

    void fireSelectionChange(Rectangle2D rect) {
        for (SelectionTool.SelectionListener listener : listeners) {
            listener.onSelectionChange(rect);
        }
    }

    protected Rectangle2D getSelectionRect() {
        return rect;
    }

    /**
     * Listeners hear a null selection only when a shape was set, so repeated clears notify once.
     * The height is kept while the width is zeroed.
     */
    protected void clearSelection() {
        selectingEventIndex = -1;
        if (selectionRect.getShape() != null) {
            rect.setRect(0, 0, 0, rect.getHeight());
            selectionRect.setShape(null);
            fireSelectionChange(null);
        }
        leftRectShape.setShape(null);
        rightRectShape.setShape(null);
        isRightDrag = false;
        isLeftDrag = false;
    }

    void updateSelectionShape() {
        EventTrackElement.EventView selecting = getSelectingEventView();
        if (selecting != null) {
            updateSelectingRect(selecting, rect.getX(), rect.getWidth());
            selectionRect.setShape(createOuterSelectingRectangle(rect));
        }

        // Handles are recomputed only while they are shown; the width uses the same
        // 5-display-pixel rule as `onSelect`.
        if (leftRectShape.getShape() == null) return;

        double x0 = getView().displayToGlobalX(0);
        double x1 = getView().displayToGlobalX(5);
        double h = getHeight();
        double w = x1 - x0;

        leftRect.setRect(rect.getX() - w / 2, 0, w, h);
        rightRect.setRect(rect.getX() + rect.getWidth() - w / 2, 0, w, h);
        leftRectShape.setShape(leftRect);
        rightRectShape.setShape(rightRect);

    }

    /**
     * The vertical band is fixed in display pixels and then mapped to global units. It starts 6
     * pixels below the event view's top (0 when the track is closed) and is 9 pixels tall. For
     * example, a view top of 20 gives display rows 26 to 35.
     */
    private void updateSelectingRect(EventTrackElement.EventView selecting, double rectX, double rectWidth) {
        double yLoDisplay = (track.isOpen() ? selecting.getBounds().getY() : 0)
                + 7.0 - 1.0;
        double yHiDisplay = yLoDisplay + 8.0 + 1.0;

        double yLoGlobal = getView().displayToGlobalY(yLoDisplay);
        double yHiGlobal = getView().displayToGlobalY(yHiDisplay);

        rect.setRect(rectX, yLoGlobal, rectWidth ,yHiGlobal - yLoGlobal);
    }

    /**
     * Widens <code>original</code> by half a display pixel to the left, keeping its right edge in place.
     * Returns <code>original</code> itself when the view has no positive horizontal scale.
     */
    Rectangle2D createOuterSelectingRectangle(Rectangle2D original) {
        double scaleX = getView().global2display().getScaleX();
        if (scaleX <= 0) {
            return original;
        }
        // Half a display pixel in global units. For example, a scale of 0.01 pixels per unit gives
        // 50, so x moves left by 50 and the width grows by 50.
        double halfPixelWidth = 0.5 / scaleX;
        double x = original.getX() - halfPixelWidth;
        double w = original.getWidth() + halfPixelWidth;

        return new Rectangle2D.Double(x, original.getY(), w, original.getHeight());
    }

    /**
     * Event values are interpreted by call type; the same integer maps to different colors on CN,
     * SNP and SEQVAR tracks.
     */
    public Color getEventColor(ValuedRegion<Integer> reg) {
        int value = reg.getValue();
        switch (callType) {
            case CN: return CNEventTrack.getCNEventColor(value);
            case SNP: return ZygosityEventTrack.selectColor(value);
            case SEQVAR : return SeqVarTrack.getSeqvarEventColor(value);
            default:
                throw new CompletionException("Unexpected call type: " + callType );
        }
    }

    public String getEventName(ValuedRegion<Integer> reg) {
        return getEventName(reg, false);
    }

    /**
     * Only CN names change when `switchIfHemizygous` is set; SNP and SEQVAR ignore it.
     */
    protected String getEventName(ValuedRegion<Integer> reg, boolean switchIfHemizygous) {
        switch (callType) {
            case CN: return switchIfHemizygous
                    ? CallConstants.getHemizygousCallValueName(reg.getValue())
                    : CallConstants.getCallValueName(reg.getValue());
            case SNP:
                return SNPSegConstants.getAlleleCallValueName(reg.getValue());
            case SEQVAR:
                return SeqVarConstants.getSeqVarEventOrThrow(reg.getValue()).name();
            default:
                throw new CompletionException("Unexpected call type: " + callType );
        }
    }

    /**
     * This string is the call-type argument that `querySimilarEvents` sends to the server.
     */
    public String getQueryCallType(ValuedRegion<Integer> reg) {
        int value = reg.getValue();
        switch (callType) {
            case CN: return CNEventTrack.getCnQueryCallType(value);
            case SNP: return ZygosityEventTrack.getSnpQueryCallType(value);
            case SEQVAR: return SeqVarTrack.getSeqVarQueryCallType(value);
            default:
                throw new CompletionException("Unexpected call type: " + callType );
        }
    }

    /**
     * Each update names a chromosome; the element decides what to refresh for it.
     */
    private void addMatchUpdateListener(MatchingSampleCountDataManager matchData) {
        updateListener = new MatchingSampleCountDataManager.MatchDataUpdateAdapter() {
            @Override
            public void dataUpdated(String chrName) {
                callsElement.matchDataUpdated(chrName);
            }
        };
        matchData.addWeakUpdateListener(updateListener);
    }

    /**
     * Builds the server request from the query: the lowercased chromosome name, region bounds
     * truncated to int, converted similarity parameters, and the presentation's result limit and
     * sort key. It is called from a worker's `build`.
     */
    protected SamplesWithSimilarCaseData querySimilarEvents(
            SimilarSamplesQuery query, DomainQueryClient client) {

        String chromName = query.region.getRegion().chromName().toLowerCase();

        QueryClient.SimilarityParams clientSimilarityParams = query.similarityParams.asQueryClientSimilarityParams();

        return client.retrieveSamplesWithSimilarCaseData(
                getQueryCallType(query.region),
                chromName,
                (int)query.region.start(),
                (int)query.region.end(),
                clientSimilarityParams,
                query.presentationParams.resultLimit,
                query.presentationParams.sortKey.scalaSortKey
        );
    }

    public interface SimilarSamplesResultConsumer {
        void handleSimilarSamplesResult(ValuedRegion<Integer> region, List<SampleRef> samples);
    }

    /**
     * Equality and hash use the region, similarity parameters and presentation parameters only.
     * `callIndex` is left out, so queries that differ only in `callIndex` share one cache entry
     * and one pending slot.
     */
    public class SimilarSamplesQuery {
        public final ValuedRegion<Integer> region;
        public final SimilarCasesOptions.SimilarityParams similarityParams;
        public final SimilarCasesOptions.PresentationParams presentationParams;
        public final int callIndex;

        /**
         * Built only by `currentSimilarSamplesQuery`, from the options in effect at that moment.
         */
        private SimilarSamplesQuery(
                ValuedRegion<Integer> region,
                SimilarCasesOptions.SimilarityParams queryParams,
                SimilarCasesOptions.PresentationParams presentationParams,
                int callIndex
        ) {
            this.region = region;
            this.similarityParams = queryParams;
            this.presentationParams = presentationParams;
            this.callIndex = callIndex;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SimilarSamplesQuery that = (SimilarSamplesQuery) o;
            return region.equals(that.region) &&
                    similarityParams.equals(that.similarityParams) &&
                    presentationParams.equals(that.presentationParams);
        }

        @Override
        public int hashCode() {
            return Objects.hash(region, similarityParams, presentationParams);
        }
    }

    /**
     * Grows with each distinct query and is emptied only by `refresh`.
     */
    private Map<SimilarSamplesQuery, List<SampleRef>> similarSamplesCache = new HashMap<>();
    /**
     * A key is present while its worker is in flight; the value is the most recent consumer
     * waiting on that query.
     */
    private Map<SimilarSamplesQuery, SimilarSamplesResultConsumer> pendingQueries = new HashMap<>();
    protected final SampleDrillDownViewCreator sampleDrillDownViewCreator;

    /**
     * A cache hit is delivered through `invokeLater`, so the consumer never runs inside this call.
     * On a miss, `put` returns any consumer already waiting. Only when there is none does a new
     * worker start; otherwise the new consumer replaces the old one, and the old one is never
     * called.
     */
    public void querySimilarSamples(
            ValuedRegion<Integer> reg, int callIndex, SimilarSamplesResultConsumer resultConsumer
    ) {
        SimilarSamplesQuery q = currentSimilarSamplesQuery(reg, callIndex);

        List<SampleRef> alreadyCached = similarSamplesCache.get(q);

        if (alreadyCached != null) {
            SwingUtilities.invokeLater(
                    () -> resultConsumer.handleSimilarSamplesResult(q.region, alreadyCached));
        } else {
            SimilarSamplesResultConsumer priorConsumer = pendingQueries.put(q, resultConsumer);
            if (priorConsumer == null) {
                new BdProgresslessWorker<SamplesWithSimilarCaseData>() {
                    @Override
                    public SamplesWithSimilarCaseData build() {
                        // `build` performs the server query for the captured key, and `use` passes
                        // its result to `updateCacheAndNotify`.
                        return querySimilarEvents(q, NexusUser.user().domainQueryClient());
                    }

                    @Override
                    public void use(SamplesWithSimilarCaseData model) {
                        updateCacheAndNotify(q, model);
                    }
                }.start();
            }
        }
    }

    /**
     * The result is cached even when no consumer is waiting. Removing the pending entry means each
     * waiting consumer is notified at most once.
     */
    public void updateCacheAndNotify(SimilarSamplesQuery query, SamplesWithSimilarCaseData result) {
        List<SampleRef> resultSampleRefs = extractSampleRefs(query, result);
        similarSamplesCache.put(query, resultSampleRefs);

        SimilarSamplesResultConsumer consumer = pendingQueries.remove(query);
        if (consumer != null) {
            consumer.handleSimilarSamplesResult(query.region, resultSampleRefs);
        }
    }

    private List<SampleRef> flattenSampleRefs(Stream<List<SampleRef>> sampleRefs) {
        return sampleRefs.flatMap(list -> list.stream()).collect(Collectors.toList());
    }

    private List<SampleRef> extractSampleRefs(SimilarSamplesQuery query, SamplesWithSimilarCaseData model) {
        // Builds a sample ref per similar event, grouped by sample (this sample excluded),
        // each carrying the sample's factors and the event's classification and notes.

        String queryChrom = query.region.getRegion().chromName();
        OrganismInfo queryOrganism = query.region.getOrganism();
        int queryChr = query.region.getRegion().chromosome();

        List<String> sampleNames = JavaConversions.seqAsJavaList(model.getSamples());

        LinkedHashMap< String, List<SampleRef> > sampleRefs = new LinkedHashMap<>(sampleNames.size());

        for (String s : sampleNames) {
            // The sample this track belongs to is left out of its own similar cases.
            if (sampleName.equals(s)) continue;
            Option<SamplesWithSimilarCaseData.DataIterator> iterOption = model.getDataIterator(s);

            if (iterOption.isDefined()) {
                SamplesWithSimilarCaseData.DataIterator dataIter = iterOption.get();
                String sampleType = model.getSampleType(s);
                Date processedDate = model.getProcessedDate(s);
                Map<String, String> factors = JavaConversions.asJavaMap(model.getFactors(s));
                String genderFactor = factors.get(DomainConstants$.MODULE$.SAMPLE_GENDER());
                // Gender is recorded on the sample only for chromosomes whose name ends in X or x.
                // `isMale` is computed for every chromosome and drives the hemizygous naming
                // below.
                String gender = (queryChrom.endsWith("X") || queryChrom.endsWith("x")) ? genderFactor : null;
                boolean isMale = Gender.gender(genderFactor) == Gender.Male;

                SimCaseSample simCaseSample = new SimCaseSample(s, factors, processedDate, sampleType, gender);

                while (dataIter.hasNext()) {
                    SamplesWithSimilarCaseData.RegClsNotesData data = dataIter.next();

                    // Each similar event is rebuilt on the query's organism and chromosome, using
                    // the server's start, end and call value.
                    ValuedRegion<Integer> similarValuedRegion = ValuedRegions.create(
                            queryOrganism,
                            queryChr,
                            data.start(),
                            data.end(),
                            data.call()
                    );

                    boolean isHemizygous = HemizygousUtil.isHemizygousEvent(similarValuedRegion.getRegion(), isMale);

                    SimCaseEvent simCaseEvent = new SimCaseEvent(simCaseSample, data.classification(), data.notes());

                    SampleRef ref = new SampleRef(
                            similarValuedRegion,
                            getEventName(similarValuedRegion, isHemizygous),
                            simCaseEvent
                    );

                    // Grouping by sample in a `LinkedHashMap` keeps the server's sample order for
                    // the limit and flattening below.
                    sampleRefs.putIfAbsent(s, new ArrayList<>());
                    sampleRefs.get(s).add(ref);
                }
            }
        }

        // With no result limit, every other sample's events are returned.
        if (query.presentationParams.resultLimit == null) {
            return flattenSampleRefs( sampleRefs.values().stream() );
        }

        // The limit counts this sample, so one fewer other sample is kept. For example, a
        // resultLimit of 10 keeps at most 9 samples, each with all of its events.
        int maxReturn = query.presentationParams.resultLimit - 1;  // excluding this sample

        return flattenSampleRefs(
                sampleRefs.entrySet()
                        .stream()
                        .limit(maxReturn)
                        .map(e -> e.getValue())
        );
    }

    /**
     * Reads the cache only, with no query; the result is null until a lookup with the current
     * options has completed.
     */
    public List<SampleRef> getCurrentSimilarSamples(ValuedRegion<Integer> eventRegion, int callIndex) {
        SimilarSamplesQuery q = currentSimilarSamplesQuery(eventRegion, callIndex);
        return similarSamplesCache.get(q);
    }

    /**
     * Options are read at call time, so changing similarity or presentation settings produces a
     * different cache key.
     */
    private SimilarSamplesQuery currentSimilarSamplesQuery(ValuedRegion<Integer> eventRegion, int callIndex) {
        SimilarSamplesQuery q = new SimilarSamplesQuery(eventRegion,
                similarCasesOptions.getSimilarityParams(),
                similarCasesOptions.getPresentationParams(),
                callIndex
        );
        return q;
    }

    /**
     * CN checks probe midpoints and SNP checks SNP midpoints; SEQVAR, or missing plot data, gives
     * false.
     */
    protected boolean hasProbeData(int chr) {
        IntBuffer buf = null;
        switch (getCallType()) {
            case CN:
                buf = getProbeOrSnpMidPoints(true, chr);
                break;
            case SNP:
                buf = getProbeOrSnpMidPoints(false, chr);
                break;
            default:
                break;
        }
        return buf != null && buf.limit() > 0;
    }

    /**
     * Global edges of the event during a drag; both are seeded from the event region when the
     * press lands on a handle.
     */
    double resizeX1, resizeX2;
    boolean isLeftDrag, isRightDrag;
    /**
     * Global x of the previous mouse event, used to compute each drag increment.
     */
    double lastX;
    /**
     * Set by an editable drag and consumed by the next release, which applies the resize and
     * reselects.
     */
    boolean regionModified;
    /**
     * True while the mouse hovers over an editable handle; it stops a press from re-picking
     * events.
     */
    boolean canStartSelection;

    /**
     * Each call builds a fresh element over the current lists and makes it the scene.
     * Display-state changes then trigger a size update, and the tool layer is kept on top.
     */
    void init(OrganismInfo organismInfo, int chr) {
        callsElement = new EventTrackElement(
                this,
                organismInfo,
                chr,
                containingSampleName,
                sampleName,
                sampleType,
                matchData,
                calls,
                mosaics,
                classifications,
                notes
        );
        setScene(callsElement);
        callsElement.addViewElementListener(new ViewElementListener() {
            public void displayStateChanged(ViewElementChangedEvent evt) {
                updatePreferredSize();
            }
        });
        if (track != null) {
            callsElement.setTrackLabel(track.getTrackLabel());
        }
        setTopLayer(toolLayer);
        updatePreferredSize();
    }

    /**
     * `eventIndex` indexes `calls` directly, and selection is left to the controller.
     */
    public void onEventClicked(int eventIndex) {
        ValuedRegion<?> call = calls.get(eventIndex);
        controller.selectEvent(getCallType(), call.chromosome(), eventIndex);
    }

    public CallDetails getEventDetail(int eventIndex) {
        ValuedRegion<?> call = calls.get(eventIndex);
        return controller.getDetail(getCallType(), call.chromosome(), eventIndex);
    }

    /**
     * Opens the clicked similar sample through the link handler, pointing at the same region and
     * call type.
     */
    public void onSampleClicked(EventTrackElement.SampleRefView sample) {
        ChromosomeRegion callRegion = sample.getCall().getRegion();
        SampleEventLink sampleEventLink =
                new SampleEventLink(
                        sample.getName(),
                        new SampleEventLink.RegionEventLink(callRegion, getCallType())
                );

        sampleDrillDownViewCreator.getSampleLinkHandler().onLinkClicked(sampleEventLink);
    }

    /**
     * Revalidates only when the element's wanted size differs from the current preferred size, but
     * always repaints.
     */
    public void updatePreferredSize() {
        if (getView() == null || getBounds() == null || callsElement == null) return;

        Dimension pref = callsElement.getPreferredViewportSize(getView().global2display(), getView().displayRect());
        if (!pref.equals(getPreferredSize())) {
            setPreferredSize(pref);
            revalidate();
        }
        repaint();
    }

    @Override
    public boolean setIsOpen(boolean value) {
        // When the superclass reports no change in open state, the size is still recomputed here.
        boolean valueChanged = super.setIsOpen(value);
        if (!valueChanged) {
            updatePreferredSize();
        }
        return valueChanged;
    }

    /**
     * Returns null when there is no plot data or no values of the requested kind.
     */
    private IntBuffer getProbeOrSnpMidPoints(boolean cn, int chr) {
        SamplePlotData pd = sampleDrillDownViewCreator.getPlotData();
        if (pd == null) return null;
        SamplePlotData.GenomeValues gvs = cn ? pd.getCnValues() : pd.getSnpValues();
        return gvs == null ? null : gvs.getMidpoints(chr);
    }

    /**
     * Only CN and SNP tracks have probe positions; any other call type throws
     * `IllegalStateException`.
     */
    protected int findClosestMidPoint(int chr, int bp) {
        switch (getCallType()) {
            case CN:
                return findClosestMidpointForType(true, chr, bp);
            case SNP:
                return findClosestMidpointForType(false, chr, bp);
            default:
                throw new IllegalStateException("Probes are not defined for " + getCallType());
        }
    }

    /**
     * Requires a non-empty buffer sorted in ascending order. A miss turns into the insertion
     * point, and the nearer neighbour wins, with ties going left. For example, with midpoints
     * [100, 200, 400]: bp 290 gives 200 (90 vs 110), and bp 300 ties and also gives 200.
     */
    private int findClosestMidpointForType(boolean cn, int chr, int bp) {
        IntBuffer mpOfChrom = getProbeOrSnpMidPoints(cn, chr);
        int pos = Array.binarySearch(mpOfChrom, bp);
        if (pos >= 0) {
            return mpOfChrom.get(pos);
        }
        // insertion point
        pos = -pos - 1;
        if (pos == 0) {
            return mpOfChrom.get(0);
        }
        if (pos == mpOfChrom.limit()) {
            return mpOfChrom.get(mpOfChrom.limit() - 1);
        }
        int left = mpOfChrom.get(pos - 1);
        int right = mpOfChrom.get(pos);
        return bp - left <= right - bp ? left : right;
    }

    protected void showSimilarSampleViewPreferencesMenu() {
        showSimilarSampleViewPreferencesMenu(track, similarCasesOptions, prefTree);
    }

    /**
     * Offers one radio item for each distinct factor name across the effective sample types,
     * sorted. The display name is forced first and "Processed Date" second, and the current
     * attribute is preselected. Choosing an item stores it in `prefTree` and notifies TRACKS
     * listeners.
     */
    public static void showSimilarSampleViewPreferencesMenu(TrackView track, SimilarCasesOptions similarCasesOptions, PrefTree prefTree) {
        List<SampleTypeModel> selectedTypes = similarCasesOptions.getEffectiveSelectedSampleTypes();
        String currentAttr = prefTree.getDisplayAttribute();
        List<String> attrList =
                selectedTypes
                        .stream()
                        .flatMap(st -> Arrays.stream(st.getFactorNames()))
                        .distinct()
                        .sorted(String::compareTo)
                        .collect(Collectors.toList());
        // Removing and then inserting at 0 keeps the display name exactly once and first, even
        // when no sample type lists it.
        attrList.remove(DomainConstants$.MODULE$.SAMPLE_DISPLAY_NAME());
        attrList.add(0, DomainConstants$.MODULE$.SAMPLE_DISPLAY_NAME());
        attrList.add(1, "Processed Date");
        ScrollablePopupMenu menu = new ScrollablePopupMenu(20);
        ButtonGroup group = new ButtonGroup();

        ActionListener displayAttrActionListener =
                event ->
                        setDisplayAttribute(event.getActionCommand(), prefTree);

        attrList.forEach(attrName -> {
            JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(attrName);
            menuItem.setActionCommand(attrName);
            menuItem.addActionListener(displayAttrActionListener);
            group.add(menuItem);
            if (attrName.equals(currentAttr)) {
                menuItem.setSelected(true);
            }
            menu.add(menuItem);
        });
        track.showPopupMenu(menu, 0, 0);
    }

    public String getDisplayAttribute() {
        return prefTree.getDisplayAttribute();
    }

    private static void setDisplayAttribute(String attributeName, PrefTree prefTree) {
        prefTree.setDisplayAttribute(attributeName);
        prefTree.notifyPreferencesChanged(EnumSet.of(PrefChangeCategory.TRACKS));
    }

    /**
     * The submit action always works on the `callDetails` given here. The item is disabled if a
     * knowledge-base submission is in progress at the moment the menu is built.
     */
    protected JMenuItem makeKbButton(CallDetails callDetails, Trax trax) {
        Action submitKbAction = new SubmitToKbAction(
                sampleDrillDownViewCreator.getSample(),
                sampleDrillDownViewCreator.getSampleTypeModel(),
                sampleDrillDownViewCreator.getOrganism(),
                sampleDrillDownViewCreator.getSampleInfo(),
                controller,
                sampleDrillDownViewCreator.getLockEditPrivs(),
                sampleDrillDownViewCreator.getHpoAccessor(),
                SwingUtilities.getWindowAncestor(trax),
                sampleDrillDownViewCreator.getSampleLinkHandler(),
                NexusUser.user().remoteKb(),
                sampleDrillDownViewCreator.getTracksController()
        ) {
            @Override
            protected CallDetails callGetter() {
                return callDetails;
            }
        };
        JMenuItem submitToKb = new JMenuItem(submitKbAction);
        submitToKb.setEnabled(!controller.isKbSubmissinInProgress());
        return submitToKb;
    }

    public HPOAccessor getAcc() {
        return sampleDrillDownViewCreator.getHpoAccessor();
    }

}
