/*
 * Draws one chromosome's called events as labeled bars stacked into rows, each with an optional
 * classification strip, and lets the user open an event to list similar events from other samples
 * as sub-rows beneath it. doLayout builds or reuses an EventView per visible event index, computes
 * its screen bounds and assigns rows through the greedy findTrack allocator. paint then draws each
 * view and records hit boxes, and pick tests the mouse against those boxes to drive hover, cursor,
 * open/close and click callbacks. The eventViews map, the persistent open set and the shared
 * tracks row list tie these passes together, and getPreferredViewportSize clears the rows before
 * each layout. Similar samples arrive asynchronously through handleSimilarSamplesResult, and
 * structureChanged coalesces bursts of rebuild requests onto the Swing event thread.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.common.util.StringUtil;
import bd.dbentities.DomainConstants$;
import bd.domainentities.core.Note;
import bd.domainentities.core.Sample;
import bd.nexus.hpo.HPO;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.Phenotype;
import bd.nexus.view.CompositeChromosomeRegion;
import bd.nexus.view.cn.drilldown.AbstractEventTrack;
import bd.nexus.view.cn.drilldown.AbstractNoteEd;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.ClassificationRef;
import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.NoteElement;
import bd.nexus.view.cn.drilldown.Notes;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.callmodel.MosaicCallValue;
import bd.nexus.view.cn.drilldown.tracks.SampleRef;
import bd.nexus.view.cn.drilldown.tracks.SimCaseEvent;
import bd.nexus.view.cn.drilldown.tracks.SimCaseSample;
import bd.nexus.view.track.Trax;
import bd.uiutil.UIResources;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.ui.continuous.ViewElementAdapter;

/**
 * Acts both as a layout-aware view element and as the callback target for similar-sample queries,
 * so it can both place events and patch them when server data arrives.
 */
public class EventTrackElement extends ViewElementAdapter
        implements ViewElementLayoutAdapter, AbstractEventTrack.SimilarSamplesResultConsumer {

    /**
     * Vertical offset of an event bar inside its row; doLayout also derives the default row height
     * from the bar height as 3 * 8 - 1 = 23.
     */
    public static final int FILLED_RECTANGLE_Y = 7;
    public static final int FILLED_RECTANGLE_HEIGHT = 8;
    public static final String PROCESSED_DATE_ATTR = "Processed Date";
    /**
     * Sentinel length meaning "unknown"; both tooltip builders omit the Length row when they
     * receive it.
     */
    private static final int UNDEFINED_EVENT_LENGTH = Integer.MIN_VALUE;
    AbstractEventTrack eventTrack;
    private final OrganismInfo organismInfo;

    private final String chrom;
    private final int chr;
    /**
     * Static map that the static block fills with the underline attribute before any instance
     * exists, so the instance field underlineFont derives a correctly underlined font.
     */
    private final static Map<TextAttribute, Integer> fontAttributes = new HashMap<>();
    /**
     * Tooltips show at most this many notes, and each note's text is cut to MAX_NOTES_CHARLEN
     * characters followed by "...".
     */
    private final static int MAX_NOTES = 4;
    private final static int MAX_NOTES_CHARLEN = 750;
    /**
     * doLayout switches to flat drawing once more than this many event views exist.
     */
    private final int MAX_COUNT = 128;
    private Font font = UIResources.getPrefTrackAndCircosFont();
    private final Font underlineFont = font.deriveFont(fontAttributes);
    private final FontRenderContext frc = new FontRenderContext(null, true, true);
    private final Color lineColor = new Color(0.2f, 0.2f, 0.2f);
    private final Color textColor = lineColor;
    private final Stroke stroke = new BasicStroke(1f);
    private final EventPainters eventPainters = new EventPainters();
    private final String containingSample;
    private final String currentSample;
    private final String sampleType;
    private String trackLabel;
    /**
     * Metrics for the initial font, taken from the event track component; used to measure event
     * and sample label widths during layout.
     */
    private final FontMetrics fm;
    private ValuedRegionList<Integer> events;
    private ValuedRegionList<Integer> mosaics;
    private ValuedRegionList<ClassificationRef> classifications;
    private ValuedRegionList<Notes> notes;

    /**
     * Scratch buffer holding two (x, y) points for global2view.transform; only the x slots 0 and 2
     * are set and read. doLayout and EventView.draw share it, so they must not run interleaved.
     */
    private final double[] xs = new double[4];
    /**
     * Kept in step with the selection list by setSelection, which is the only writer of either.
     */
    private final ListSelectionModel selectionModel = new DefaultListSelectionModel();
    private final List<Integer> selection = new ArrayList<>();
    private Cursor cursor;
    /**
     * Hover state: the event whose bar or button is under the mouse, the event whose button/label
     * is hovered, the hovered sample label, and the hovered sample bar. pick replaces all four
     * together.
     */
    private EventView mouseOverRegion = null;
    private EventView mouseOverEvent = null;
    private SampleRefView mouseOverSampleLabel = null;
    private SampleRefView mouseOverSample = null;
    /**
     * For each allocated row, the x coordinate where its last occupant ends; findTrack reads and
     * extends it, and getPreferredViewportSize clears it before a full layout.
     */
    final List<Double> tracks = new ArrayList<Double>();
    /**
     * Set by doLayout; when true events share one row, labels and buttons are not drawn, picking
     * uses x only, and similar-sample queries are skipped.
     */
    private boolean drawFlat = false;
    private final Line2D line = new Line2D.Double();
    private final int margin = 2; // uniform left margin for titles and buttons in pixels
    private final int vmargin = 10; // small vertical margin
    private final int text_vmargin = 6; // vertical margin for text labels
    /**
     * Overall bounding box reported by boundingBox and used for the preferred viewport height.
     */
    private final Rectangle2D bounds = new Rectangle2D.Double();
    /**
     * Keyed by event index; the TreeMap makes paint and pick walk views in ascending index order,
     * so the first hit in that order wins.
     */
    private final Map<Integer, EventView> eventViews = new TreeMap<Integer, EventView>();
    /**
     * Indices of expanded events. It outlives the views themselves: a newly built EventView reads
     * its open state from here.
     */
    private final Set<Integer> open = new TreeSet<Integer>();

    /**
     * Matching-sample counts per chromosome; the constructor starts loading this chromosome's
     * counts, and matchDataUpdated repaints once they arrive.
     */
    private MatchingSampleCountDataManager allMatches;

    static {
        fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
    }

    public EventTrackElement(AbstractEventTrack eventTrack,
                             OrganismInfo organismInfo,
                             int chr,
                             String containingSample,
                             String sampleName,
                             String sampleType,
                             MatchingSampleCountDataManager matches,
                             ValuedRegionList<Integer> calls,
                             ValuedRegionList<Integer> mosaics,
                             ValuedRegionList<ClassificationRef> classifications,
                             ValuedRegionList<Notes> notes) {
        // The chromosome name is resolved from its number here and later keys both match-count
        // loading and matchDataUpdated.
        this.eventTrack = eventTrack;
        this.organismInfo = organismInfo;
        this.chr = chr;
        this.chrom = organismInfo.getChromosomeByNumber(chr);
        this.events = calls;
        this.mosaics = mosaics;
        this.classifications = classifications;
        this.notes = notes;
        this.containingSample = containingSample;
        this.currentSample = sampleName;
        this.sampleType = sampleType;
        this.trackLabel = "";
        this.fm = eventTrack.getFontMetrics(font);
        this.allMatches = matches;
        // Must run after chrom is set, since the load request is made for that name.
        allMatches.ensureLoadingOrCached(chrom);
    }

    /*
     * Whether the event at the given index is shown; events with value 0 never are.
     */
    public boolean include(int index, ValuedRegion<Integer> eventReg) {
        return (eventReg.getValue() != 0) && eventTrack.include(index, eventReg);
    }

    private boolean isServerAccessEnabled() {
        return eventTrack.isServerAccessEnabled();
    }

    /**
     * List equality means a call with the same indices in the same order returns without touching
     * the model or repainting.
     */
    public void setSelection(List<Integer> selection) {
        if (!this.selection.equals(selection)) {
            this.selection.clear();
            this.selection.addAll(selection);
            selectionModel.clearSelection();
            for (Integer i : selection) {
                // Each index becomes its own one-element interval, so indices 2 and 3 end up
                // selected as two adjacent intervals.
                selectionModel.addSelectionInterval(i, i);
            }
            // Hover and selection changes pass false here, while opening an event and arriving
            // async results pass true.
            broadcast(false);
        }
    }

    /*
     * Creates an EventView filled with the similar samples already known for the event.
     * handleSimilarSamplesResult() updates EventViews later with the results of async requests.
     */
    private EventView createEventViewWithCurrent(ValuedRegion<Integer> eventRegion, int i) {
        EventView eventView = new EventView(eventRegion, i);
        // A null answer means no samples are known yet; the view then keeps its empty sampleTracks
        // list until handleSimilarSamplesResult fills it.
        List<SampleRef> sampleRefs = eventTrack.getCurrentSimilarSamples(eventRegion, i);
        if (sampleRefs != null) {
            eventView.setSampleRefs(sampleRefs);
        }
        return eventView;
    }

    //only call when you assume data will be called back later
    private void retrieveSimilarSamplesAndUpdateLater(ValuedRegion<Integer> region, int callIndex) {
        // In flat mode or without server access no request is made, so the view keeps whatever
        // samples it already has.
        if (drawFlat || !isServerAccessEnabled()) {
            return;
        }
        // results are delivered to handleSimilarSamplesResult
        eventTrack.querySimilarSamples(region, callIndex, this);
    }

    /*
     * Router for incoming similarSamples data from server.
     * Updates the EventViews matching the region.
     */
    @Override
    public void handleSimilarSamplesResult(ValuedRegion<Integer> region, List<SampleRef> similarSampleRefs) {
        updateEventViews(region, similarSampleRefs);
        broadcast(true);
    }


    //update all EventViews with similar samples
    public void updateEventViews(ValuedRegion<Integer> region, List<SampleRef> sampleRefs) {
        // Matching is by region equality, so every view whose region equals the answered region
        // receives the same list; views not in the map at that moment are not updated.
        for (EventView eventView : this.eventViews.values()) {
            if (eventView.getEventRegion().equals(region)) {
                eventView.setSampleRefs(sampleRefs);
            }
        }
    }

    /**
     * Returns null for an index with no view, that is, an event not laid out as visible.
     */
    public EventView eventViewFromIndex(int eventIndex) {
        EventView eventView = this.eventViews.get(eventIndex);
        return eventView;
    }

    // if preferredCallIndex < 0 then the first matching view is returned
    public EventView pickRegion(ChromosomeRegion pickRegion, int preferredCallIndex) {
        // As a side effect mouseOverRegion is set to the last matching view seen. Example: views 3
        // and 5 match and preferredCallIndex is 7, so the loop ends with view 5, which is
        // returned; with no match the field is left unchanged and null is returned.
        boolean matchedAny = false;
        for (EventView v : eventViews.values()) {
            boolean matched = v.eventReg.getRegion().equals(pickRegion);
            matchedAny |= matched;
            if (matched) {
                mouseOverRegion = v;
                if (preferredCallIndex < 0) {
                    return mouseOverRegion;
                } else if (preferredCallIndex == v.eventIndex) {
                    return mouseOverRegion;
                }
            }
        }
        if (matchedAny) {
            return mouseOverRegion;
        }
        return null;
    }

    /**
     * Views are rebuilt from the events list on the next doLayout.
     */
    public void clearEvents() {
        eventViews.clear();
    }

    /**
     * The rebuild is queued first, then each expanded event's similar samples are requested again
     * so open sub-rows get fresh data.
     */
    public void refresh() {
        this.structureChanged();
        for (Integer openIndex : open) {
            ValuedRegion<Integer> openRegion = this.events.get(openIndex);
            retrieveSimilarSamplesAndUpdateLater(openRegion, openIndex);
        }
    }


    /**
     * One similar sample's call, drawn as a sub-row under an open event. doLayout sets labelX, x,
     * needsLabelTrack and trackOffset; draw fills labelBounds and bounds, which pick then tests.
     */
    public static class SampleRefView {

        private final SampleRef sampleRef;
        String labelString;
        String attrName;
        boolean needsLabelTrack;
        double labelX;
        double x;
        /**
         * -1 when the call lies outside the view horizontally, which makes draw skip it; otherwise
         * the row offset below the event's own row.
         */
        public int trackOffset;
        Rectangle2D labelBounds; // track relative
        Rectangle2D bounds; // track relative

        public SampleRefView(SampleRef sampleRef, String attrName) {
            this.sampleRef = sampleRef;
            this.attrName = attrName;
            // The label text is fixed when the view is created, so a new display attribute takes
            // effect only when setSampleRefs builds new views.
            labelString = getEventDisplayLabel(sampleRef.simCaseEvent, attrName);
            labelBounds = new Rectangle2D.Double();
            bounds = new Rectangle2D.Double();
        }

        public String getName() {
            return sampleRef.simCaseEvent.getSample().getSampleName();
        }

        public ValuedRegion<Integer> getCall() {
            return sampleRef.call;
        }

        public double getStart() {
            return sampleRef.call.getRegion().start();
        }

        public double getEnd() {
            return sampleRef.call.getRegion().end();
        }

        public String getSampleType() {
            return sampleRef.simCaseEvent.getSample().getSampleType();
        }

        /**
         * Only the phenotypes attribute has a label tooltip: each stored HPO id becomes one line,
         * "id:label" when the accessor knows it or the bare id otherwise. Any other attribute, or
         * an empty phenotype set, yields null and thus no tooltip.
         */
        String getLabelToolTipText(HPOAccessor acc) {
            String toolTipText = null;
            if (attrName.equals(Sample.PHENOTYPES())) {
                String phenotypesFactor = sampleRef.simCaseEvent.getSample().getFactors().get(Sample.PHENOTYPES());
                Set<String> hpoTerms = HPO.deserializePhenotypeIds(phenotypesFactor);
                if (!hpoTerms.isEmpty()) {
                    ArrayList<String> lines = new ArrayList<>(hpoTerms.size());
                    for (String hpoTerm : hpoTerms) {
                        Phenotype phenotype = acc.get(hpoTerm);
                        if (phenotype == null) {
                            // TODO maybe say phenotype.unknown
                            lines.add(hpoTerm);
                        } else {
                            lines.add(hpoTerm + ":" + phenotype.getLabel());
                        }
                    }
                    toolTipText = "<html><body>" + String.join("<br>", lines) + "</body></html>";
                }
            }
            return toolTipText;
        }

        public String getToolTipText() {
            ValuedRegion<Integer> eventReg = sampleRef.call;
            // Inclusive length: a call spanning 100 to 199 gives 199 - 100 + 1 = 100.
            int length = (int) (eventReg.end() - eventReg.start() + 1);
            return createSimilarEventToolTipText(sampleRef.simCaseEvent, eventReg.getRegion().toString(), sampleRef.eventName, length);
        }

        public Color getClassificationColor() {
            return SampleDrillDownViewCreator.getClassificationColor(sampleRef.simCaseEvent.getSample().getSampleType(), sampleRef.simCaseEvent.getClassification());
        }
    }

    /**
     * Fallback order: the processed date in short date-time format when that attribute is chosen,
     * then the sample's value for the attribute, then its display-name factor, then the plain
     * sample name.
     */
    public static String getEventDisplayLabel(SimCaseEvent simCaseEvent, String displayAttr) {
        if (PROCESSED_DATE_ATTR.equals(displayAttr)) {
            DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            return dateFormatter.format(simCaseEvent.getSample().getProcessedDate());
        }
        String attr = simCaseEvent.getSample().getFactors().get(displayAttr);
        if (!StringUtil.emptyOrNull(attr)) {
            return attr;
        }
        String displayName = simCaseEvent.getSample().getFactors().get(DomainConstants$.MODULE$.SAMPLE_DISPLAY_NAME());
        if (!StringUtil.emptyOrNull(displayName)) {
            return displayName;
        }
        return simCaseEvent.getSample().getSampleName();
    }

    /**
     * The index is not used; any value change triggers a full coalesced rebuild.
     */
    public void valueChanged(int callIndex) {
        structureChanged();
    }

    // this is to prevent multiple redrawing caused by bursts of structure
    // changed events.
    private int structureChangeId = 0;

    /**
     * Each call bumps the id and queues a task; a task runs the rebuild only if no later call
     * bumped the id before it ran. Three calls before the event thread gets to them therefore
     * cause one rebuild, from the third task.
     */
    public void structureChanged() {
        final int id = ++structureChangeId;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (id == structureChangeId) {
                    doStructureChange();
                }
            }
        });

    }

    /**
     * Hover references are cleared together with the views so no dropped view stays hit-testable
     * or highlighted; the open set is left intact so expansions survive the rebuild.
     */
    private void doStructureChange() {
        eventViews.clear();
        mouseOverEvent = null;
        mouseOverRegion = null;
        mouseOverSample = null;
        mouseOverSampleLabel = null;
        broadcast(false);
    }

    /**
     * A track with a containing sample is a linked track; match counts, the open triangle and the
     * frequency tooltip apply only to unlinked tracks.
     */
    private boolean notLinkedSampleTrack() {
        return this.containingSample == null || this.containingSample.trim().isEmpty();
    }

    public void matchDataUpdated(String chrName) {
        // Ignores count updates for other chromosomes and for linked tracks.
        if (notLinkedSampleTrack() && this.chrom.equals(chrName)) {
            broadcast(true);
        }
    }

    public Cursor getCursor() {
        return cursor;
    }

    private void onEventClicked(int eventIndex) {
        eventTrack.onEventClicked(eventIndex);
    }

    private CallDetails getEventDetail(int eventIndex) {
        return eventTrack.getEventDetail(eventIndex);
    }

    private void onSampleClicked(SampleRefView sample) {
        eventTrack.onSampleClicked(sample);
    }

    public ValuedRegion<Integer> getMouseOverEvent() {
        // These hover getters return null, -1 or MosaicCallValue.UNDEFINED when no event is
        // hovered.
        return (mouseOverRegion == null) ? null : mouseOverRegion.eventReg;
    }

    public int getMouseOverEventIndex() {
        return (mouseOverRegion != null) ? mouseOverRegion.eventIndex : -1;
    }

    public MosaicCallValue getMouseOverMosaic() {
        return (mouseOverRegion == null) ? MosaicCallValue.UNDEFINED : mouseOverRegion.mosaicCall;
    }

    public EventView getMouseOverView() {
        return mouseOverRegion;
    }

    /**
     * Hit-tests in two modes. Normally each view is tried in index order: the button area
     * (triangle plus label), then the bar region, then the sample labels and bars of open views.
     * In flat mode only the x range of each bar counts. The found hover state is compared with the
     * fields, and a single repaint is requested if anything changed.
     */
    public List<Integer> pick(int x, int y, double eventX, AffineTransform global2view, Rectangle viewRegion, boolean click) {
        List<Integer> result = new ArrayList<>();
        EventView mouseOverEvent = null;
        SampleRefView mouseOverSample = null;
        SampleRefView mouseOverSampleLabel = null;
        EventView mouseOverRegion = null;
        cursor = Cursor.getDefaultCursor();
        if (!drawFlat) {
            mainLoop:
            for (EventView v : eventViews.values()) {
                if (v.buttonLocation.contains(x, y)) {
                    mouseOverEvent = v;
                    // The first 12 px of an openable event's button are the triangle, which
                    // toggles on click; the rest is the label, which gets a hand cursor and
                    // reports clicks. Example: button at x = 100 on an openable event, mouse at
                    // 110 toggles and mouse at 115 hits the label; without the triangle any x in
                    // the button hits the label.
                    if (x - v.buttonLocation.getX() > (v.canOpen() ? 12 : 0)) {
                        if (click) {
                            onEventClicked(v.eventIndex);
                            // After a label click the label is not kept as hovered, so its
                            // underline is dropped on the next paint.
                            mouseOverEvent = null;
                        }
                        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
                    } else {
                        if (click && v.canOpen()) {
                            v.toggleIsOpen();
                        }
                    }
                    break;
                }

                // A region hit does not stop the loop, so a later view's button or sample row can
                // still claim the mouse.
                if (v.regionBounds.contains(x, y)) {
                    mouseOverRegion = v;
                }
                // Sample rows are tested only for open views; a label hit is checked before the
                // bar hit and ends the whole search.
                if (v.isOpen) {
                    for (SampleRefView track : v.sampleTracks) {
                        if (track.labelBounds.contains(x, y)) {
                            if (click) {
                                onSampleClicked(track);
                                mouseOverSampleLabel = null;
                            } else {
                                mouseOverSampleLabel = track;
                            }
                            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
                            break mainLoop;
                        }
                        if (track.bounds.contains(x, y)) {
                            mouseOverSample = track;
                            break mainLoop;
                        }
                    }
                }
            }
        } else {
            for (EventView v : eventViews.values()) {
                // Flat mode uses x alone, since all bars share one row.
                if (x >= v.regionBounds.getX() && x < v.regionBounds.getX() + v.regionBounds.getWidth()) {
                    mouseOverRegion = v;
                    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
                    if (click) {
                        onEventClicked(v.eventIndex);
                    }
                    break;
                }
            }
        }
        // Hovering an event's button also counts as hovering its region, so getMouseOverEvent
        // reports it.
        if (mouseOverEvent != null) mouseOverRegion = mouseOverEvent;
        boolean dirty = false;
        // Reference comparison is enough because the candidates are the same view objects held in
        // eventViews.
        if (this.mouseOverEvent != mouseOverEvent) {
            dirty = true;
            this.mouseOverEvent = mouseOverEvent;
        }

        if (this.mouseOverSampleLabel != mouseOverSampleLabel) {
            dirty = true;
            this.mouseOverSampleLabel = mouseOverSampleLabel;
        }

        if (this.mouseOverSample != mouseOverSample) {
            dirty = true;
            this.mouseOverSample = mouseOverSample;
        }

        if (this.mouseOverRegion != mouseOverRegion) {
            this.mouseOverRegion = mouseOverRegion;
            dirty = true;
        }
        if (dirty) {
            broadcast(false);
        }

        return result;
    }

    /**
     * Priority order: hovered sample bar, hovered event button, hovered region, hovered sample
     * label. A hovered button yields a match frequency only on an unlinked track whose count is
     * known (sampleTrackCount >= 0) and whose total sample count is positive, otherwise no
     * tooltip.
     */
    public String getToolTipText() {
        if (mouseOverSample != null) {
            return mouseOverSample.getToolTipText();
        } else if (mouseOverEvent != null) {
            if (notLinkedSampleTrack() && mouseOverEvent.sampleTrackCount >= 0 && this.allMatches.getSampleCount() > 0) {
                CallDetails det = eventTrack.getEventDetail(mouseOverEvent.eventIndex);
                return getFreqTooltip(allMatches.getCountWithSelfIncluded(det), allMatches.getSampleCount()) + " Matched";
            }
            return null;
        } else if (mouseOverRegion != null) {
            return mouseOverRegion.getToolTipText();
        } else if (mouseOverSampleLabel != null) {
            return mouseOverSampleLabel.getLabelToolTipText(eventTrack.getAcc());
        } else {
            return null;
        }
    }

    /**
     * Example: 3 matches of 200 gives 0.015, formatted with the locale's percent format and at
     * least two fraction digits, e.g. "1.50% (3/200)". Callers must ensure totalSamples is
     * positive.
     */
    public static String getFreqTooltip(int matchCount, int totalSamples) {
        String ratioStr = matchCount + "/" + totalSamples;
        double percent = (double) matchCount / totalSamples;
        NumberFormat formatter = NumberFormat.getPercentInstance();
        formatter.setMinimumFractionDigits(2);
        String percentStr = formatter.format(percent);
        return percentStr + " (" + ratioStr + ")";
    }

    public void setTrackLabel(String label) {
        this.trackLabel = label;
    }

    protected CallDetails.CallType getCallType() {
        return eventTrack.getCallType();
    }

    public String getChrom() {
        return chrom;
    }

    /**
     * Paints one bar with the chosen painter after its x edges are mapped through
     * GraphicsXScaling; a bar at most 1 px wide is also outlined so it stays visible. A
     * classification strip goes 2 px below the bar, with a height 5 less than the bar's (8 gives
     * 3).
     */
    private void drawEvent(Graphics2D g,
                           Rectangle2D.Double rect,
                           Color eventColor,
                           Color classificationColor,
                           EventPainter eventPainter) {
        GraphicsXScaling scaler = new GraphicsXScaling(g);
        double eventStart = scaler.translateStartX(rect.x);
        double eventEnd = scaler.translateEndX(rect.x + rect.width);
        Rectangle2D.Double translated = new Rectangle2D.Double(eventStart, rect.y, eventEnd - eventStart, rect.height);
        eventPainter.paintEvent(g, translated, eventColor);
        if (translated.width <= 1) {
            g.setColor(eventColor);
            g.draw(translated);
        }

        if (classificationColor != null) {
            g.setColor(classificationColor);
            translated.setRect(translated.x, translated.y + translated.height + 2, translated.width,
                    translated.height - 5);
            g.fill(translated);
            if (translated.width <= 1) {
                g.draw(translated);
            }
        }
        // Pairs with the GraphicsXScaling created at the top of this method and must run after all
        // drawing with the translated rectangle.
        scaler.restore();
    }

    /* -------------------------------------------- */
    /* Internal classes                             */
    /* -------------------------------------------- */

    public class EventView {

        ClassificationRef classificationRef;
        Notes notes;
        public int maxSampleTrack;
        double eventStart;
        double eventEnd;
        double start;
        double end;
        Rectangle2D regionBounds = new Rectangle2D.Double();
        Rectangle2D bounds = new Rectangle2D.Double();
        Rectangle2D buttonLocation = new Rectangle2D.Double();
        List<SampleRefView> sampleTracks = Collections.emptyList();
        int labelWidth;
        int trackHeight;
        int lmargin;
        /**
         * Matching-sample count from doLayout; -1 when unknown or on a linked track. Only a
         * positive value lets the event open.
         */
        int sampleTrackCount;
        final ValuedRegion<Integer> eventReg;
        MosaicCallValue mosaicCall = MosaicCallValue.UNDEFINED;
        final int eventIndex;

        // visual state variables
        boolean isOpen;
        /**
         * -1 means no row is assigned; doLayout resets it before reallocating.
         */
        int track = -1;
        boolean needsLabelTrack; // second line for the labels
        boolean isResizing;

        //TODO: why is i not fetchable from eventReg object?
        public EventView(ValuedRegion<Integer> eventReg, int i) {
            this.eventIndex = i;
            this.isOpen = open.contains(i);
            this.eventReg = eventReg;
        }

        /**
         * Relies on doLayout having set classificationRef beforehand; the length shown is
         * inclusive of both ends.
         */
        public String getToolTipText() {
            final CallDetails.CallType callType = getCallType();
            String eventRegions = eventReg.getRegion().toString();
            String classification = classificationRef.getLabel();
            boolean isLinkedSampleTrack = !notLinkedSampleTrack();
            String eventName = getEventName(eventReg);
            int eventLength = (int) (eventReg.end() - eventReg.start() + 1);
            return createMainEventToolTipText(callType, eventRegions, classification, notes, isLinkedSampleTrack, eventName, eventLength);
        }

        /**
         * Builds fresh sample views, so their trackOffset and hit boxes are empty until the next
         * layout and paint.
         */
        public void setSampleRefs(List<SampleRef> sampleRefs) {
            String displayAttr = eventTrack.getDisplayAttribute();
            this.sampleTracks = sampleRefs.stream().map((sampleRef) ->
                    new SampleRefView(sampleRef, displayAttr)).collect(Collectors.toList());
        }

        /*
        Total number of rows required for displaying this item
         */
        int tracks() {
            // Rows are 1, or 2 with a separate label line, plus maxSampleTrack when open and
            // openable. Example: label line, open, maxSampleTrack 3 gives 2 + 3 = 5 rows.
            int count = needsLabelTrack ? 2 : 1;
            double n = 1.0;
            int sampleTrackCount = 0;
            if (isOpen) {
                sampleTrackCount = maxSampleTrack;
            }
            return !canOpen() ? count : isOpen ? (int) Math.ceil(n * sampleTrackCount) + count : count;
        }

        // Can we expande this item
        public boolean canOpen() {
            return sampleTrackCount > 0;
        }

        public Rectangle2D getRegionBounds() {
            return regionBounds;
        }

        void releaseTracks() {
            track = -1;
        }

        void toggleIsOpen() {
            // Opening records the index in open so the state survives rebuilds, and requests
            // similar samples for the new sub-rows.
            if (!canOpen()) return;
            isOpen = !isOpen;
            if (isOpen) {
                open.add(eventIndex);
                retrieveSimilarSamplesAndUpdateLater(this.eventReg, this.eventIndex);
            } else
                open.remove(eventIndex);
            broadcast(true);
        }

        public void startResizing() {
            isResizing = true;
        }

        public void endResizing() {
            isResizing = false;
        }

        /**
         * Clamps both ends into the chromosome's range; e.g. a start below minStart becomes
         * minStart and an end above maxEnd becomes maxEnd. It sets the resize pair and start/end
         * to the same values.
         */
        public void setEventBounds(double start, double end) {
            OrganismInfo org = eventReg.getOrganism();
            ChromosomeInfo info = org.chromosomes()[eventReg.chromosome()];
            start = Math.min(Math.max(start, info.minStart), info.maxEnd);
            end = Math.max(Math.min(end, info.maxEnd), info.minStart);
            eventStart = start;
            eventEnd = end;
            this.start = start;
            this.end = end;
        }

        public int getEventIndex() {
            return eventIndex;
        }

        public ValuedRegion<Integer> getEventRegion() {
            return eventReg;
        }

        public double[] getEventBounds() {
            // Returns a new array each call, so callers cannot alter the stored ends through it.
            return new double[]{eventStart, eventEnd};
        }

        /* -------------------------------------------- */
        /* paint implementation                         */
        /* -------------------------------------------- */

        void draw(Graphics2D g, AffineTransform global2view, Rectangle viewRegion) {
            final String eventName = getEventName(eventReg);
            final LineMetrics lm = font.getLineMetrics(eventName, g.getFontRenderContext());
            final boolean canOpen = canOpen();
            final AffineTransform t0 = g.getTransform();
            AffineTransform inverse = new AffineTransform();
            try {
                inverse = t0.createInverse();
            } catch (NoninvertibleTransformException exc) {
                throw new RuntimeException(exc);
            }
            // x is the left edge of the label area, so after translating by it the bar starts at
            // lmargin and the label ends just before it.
            double x = start -lmargin;
            double y = track * trackHeight;
            boolean flat = drawFlat;
            // Set Labels - Text
            // Draw open/close triangles
            boolean isOpen = !flat && this.isOpen && sampleTrackCount > 0;
            if (!flat) {
                g.translate(x,y);
                // set color.
                g.setColor(lineColor);
                AffineTransform tx = g.getTransform();
                final int labelX = lmargin - labelWidth - 2;
                final int labelY = (int) (text_vmargin + lm.getAscent());
                // When the label would start left of the view, it moves to the view's left edge
                // plus margin and two thirds of a row lower, matching the extra label row reserved
                // in layout.
                if (needsLabelTrack) {
                    g.translate(viewRegion.x - x + margin, trackHeight * 0.67);
                }
                if (canOpen) {
                    AffineTransform tx1 = g.getTransform();
                    // The triangle glyph sits margin pixels in and half a row down; the closing
                    // arrow marks an open event.
                    g.translate(margin, trackHeight / 2.0);
                    if (isOpen) {
                        g.fill(Trax.closeArrow);
                    } else {
                        g.fill(Trax.openArrow);
                    }
                    g.setTransform(tx1);
                }
                g.setColor(textColor);
                if (this == mouseOverEvent) {
                    g.setFont(underlineFont);
                } else {
                    g.setFont(font);
                }
                g.drawString(eventName, labelX, labelY);
                g.setTransform(tx);
            } else {
                g.translate(x,0);
            }

            Rectangle2D.Double eventRect = new Rectangle2D.Double(lmargin, FILLED_RECTANGLE_Y, end - start, FILLED_RECTANGLE_HEIGHT);

            g.setStroke(stroke);
            final Color classificationColor = classificationRef == null ? null :
                    getClassificationColor(sampleType, classificationRef.getLabel());
            // The painter depends on the call value and mosaic state; sample rows below always use
            // MosaicCallValue.NO.
            EventPainter eventPainter = eventPainters.selectPainter((Integer) eventReg.getValue(), mosaicCall);
            drawEvent(g, eventRect, getEventColor(eventReg), classificationColor, eventPainter);

            // inverse times the current transform maps local shapes to entry coordinates, giving
            // the bar's hit box.
            AffineTransform t1 = new AffineTransform(inverse);
            t1.concatenate(g.getTransform());
            regionBounds.setRect(t1.createTransformedShape(eventRect).getBounds2D());

            double step = 1.0;
            if (isOpen) {
                for (SampleRefView sampleTrack : sampleTracks) {
                    if (sampleTrack.trackOffset < 0) continue;
                    final AffineTransform t = g.getTransform();
                    // Each sample row moves down trackOffset rows from the event's row.
                    g.translate(0, sampleTrack.trackOffset * trackHeight);
                    g.setColor(textColor);
                    final ValuedRegion<Integer> reg = sampleTrack.getCall();

                    // add 0.5 each side to ensure effective zero width states
                    // are properly displayed. Eg.
                    // ------
                    // |<->|
                    xs[0] = reg.start() - 0.5;
                    xs[2] = reg.end() + 0.5;
                    global2view.transform(xs, 0, xs, 0, 2);
                    final double w = xs[2] - xs[0];
                    // x2 is made relative to the earlier translation by x, matching the translated
                    // origin.
                    final int x2 = (int) (xs[0] - x);
                    // Since isOpen holds inside this loop, h is the row height minus 14; the 8 px
                    // bar is centered on y2 = 4 + h / 2.
                    final int h = trackHeight - (isOpen ? 14 : 8);
                    final double y2 = 4 + h/2.0;
                    final int y3 = (int) (y2 - 4);
                    eventRect.setRect(x2, y3, w, 8);
                    final double px = eventRect.getX();
                    line.setLine(px, y2, x2, y2);

                    //TODO: remove 'isOpen' inline mode
                    if (!flat && isOpen && sampleTrack.labelString.length() > 0) {
                        int width = fm.stringWidth(sampleTrack.labelString);
                        double x1 = sampleTrack.labelX - x;
                        Rectangle2D.Double labelRect = new Rectangle2D.Double();
                        double y0 = eventRect.getY();
                        // With its own label line, the label is placed 8 px below the bottom of
                        // the sample bar.
                        if (sampleTrack.needsLabelTrack) {
                            y0 += eventRect.getHeight() + 8;
                        }
                        labelRect.setRect(x1, y0, width, lm.getHeight());
                        final double y1 = y0 + lm.getAscent();
                        g.setFont(sampleTrack == mouseOverSampleLabel ? underlineFont : font);
                        GraphicsXScaling scaler = new GraphicsXScaling(g);
                        g.drawString(sampleTrack.labelString, (int) scaler.translateStartX(x1), (int) y1);
                        scaler.restore();
                        AffineTransform t2 = new AffineTransform(inverse);
                        t2.concatenate(g.getTransform());
                        sampleTrack.labelBounds.setRect(t2.createTransformedShape(labelRect).getBounds2D());
                    }

                    eventPainter = eventPainters.selectPainter((Integer) reg.getValue(), MosaicCallValue.NO);
                    drawEvent(g, eventRect, getEventColor(reg), sampleTrack.getClassificationColor(),
                            eventPainter);
                    AffineTransform t2 = new AffineTransform(inverse);
                    t2.concatenate(g.getTransform());
                    sampleTrack.bounds.setRect(t2.createTransformedShape(eventRect).getBounds2D());
                    g.setTransform(t);
                }
            }
            // Restores the transform from entry so later views start from the same origin.
            g.setTransform(t0);
        }

        /*
        Probe to see whether the supplied coordinate is within the bounds of this event.
         */
        public boolean contains(double x) {
            if (isResizing)
                //this is while editing
                return x >= eventStart && x < eventEnd;
            else
                return x >= eventReg.start() && x < eventReg.end() + 1;
            // +1 accounts for length of eventReg being abs(e - s) + 1
        }

        public Rectangle2D getBounds() {
            return bounds;
        }
    }

    /**
     * These public overloads pass UNDEFINED_EVENT_LENGTH, so their tooltips have no Length row.
     */
    public static String createMainEventToolTipText(CallDetails.CallType callType,
                                                    CompositeChromosomeRegion eventRegions,
                                                    String classification,
                                                    Notes notes, boolean isLinkedSampleTrack, String eventName) {
        return createMainEventToolTipText(callType, eventRegions.toString(), classification, notes, isLinkedSampleTrack, eventName, UNDEFINED_EVENT_LENGTH);
    }

    public static String createSimilarEventToolTipText(SimCaseEvent simCaseEvent, CompositeChromosomeRegion eventRegions) {
        return createSimilarEventToolTipText(simCaseEvent, eventRegions.toString(), "", UNDEFINED_EVENT_LENGTH);
    }

    /**
     * Rows in order: Event, Classification (blank becomes "unclassified", omitted for sequence
     * variants on linked tracks), Region, optional Length, then notes. Only the first MAX_NOTES
     * notes are looked at and empty ones are skipped but still counted; with five notes where the
     * second is empty, notes 1, 3 and 4 appear. Note text is stripped of HTML tags and cut at 750
     * characters plus "...".
     */
    private static String createMainEventToolTipText(CallDetails.CallType callType,
                                                     String eventRegions, String classification,
                                                     Notes notes,
                                                     boolean isLinkedSampleTrack, String eventName, int eventLength) {

        final StringBuilder text = new StringBuilder();
        text.append("<html><body><div><table cellspacing='0'>");
        text.append(createToolTipRow("Event", eventName));

        // classification is hidden for seqvars on linked sample tracks
        boolean hideClassification = CallDetails.CallType.SEQVAR == callType && isLinkedSampleTrack;

        if (!hideClassification) {
            if (classification == null || classification.isEmpty()) {
                classification = "unclassified";
            }
            text.append(createToolTipRow("Classification", classification));
        }

        text.append(createToolTipRow("Region", eventRegions));

        if (eventLength != UNDEFINED_EVENT_LENGTH) {
            // Grouped digits in the default locale, e.g. 1234567 becomes "1,234,567".
            text.append(createToolTipRow("Length", String.format("%,d", eventLength)));
        }

        if (notes != null) {
            Iterator<NoteElement> noteIt = notes.iterator();
            int notesIndex = 0;
            while (noteIt.hasNext() && notesIndex < MAX_NOTES) {
                NoteElement el = noteIt.next();
                notesIndex++;
                if (!el.note.isEmpty()) {
                    text.append("<tr><td color='lightGray' align='center' colspan='2'><i>");
                    text.append(AbstractNoteEd.formatTimestamp(el.timestamp));
                    text.append("</i></td></tr>");
                    text.append("<tr><td align='center' colspan='2'><b>");
                    text.append(el.userId);
                    text.append("</b></td></tr>");
                    text.append("<tr><td colspan='2' align='center'><div style='width:300px; overflow:hidden;'>");

                    String strippedNote = StringUtil.stripHtmlTags(el.note);
                    if (strippedNote.length() > MAX_NOTES_CHARLEN) {
                        text.append(strippedNote, 0, MAX_NOTES_CHARLEN);
                        text.append("...");
                    } else {
                        text.append(strippedNote);
                    }
                    text.append("</div></td></tr>");
                }
            }
        }

        text.append("</table></body></html>");

        return text.toString();
    }

    /**
     * Rows in order: Sample, Sample Type, Gender when present, Event when the name is non-empty,
     * Classification (blank becomes "unclassified"), Region, optional Length, then notes handled
     * like the main tooltip.
     */
    private static String createSimilarEventToolTipText(SimCaseEvent simCaseEvent, String eventRegions, String eventName, int eventLength) {
        SimCaseSample simCaseSample = simCaseEvent.getSample();
        final StringBuilder text = new StringBuilder();
        text.append("<html><body><div><table cellspacing='0'>");
        text.append(createToolTipRow("Sample", simCaseSample.getSampleName()));
        text.append(createToolTipRow("Sample Type", simCaseSample.getSampleType()));
        String gender = simCaseSample.getGender();
        if (gender != null) {
            text.append(createToolTipRow("Gender", gender));
        }

        if (!eventName.isEmpty()) {
            text.append(createToolTipRow("Event", eventName));
        }

        String simEventClassification = simCaseEvent.getClassification();
        if (simEventClassification == null || simEventClassification.isEmpty()) {
            simEventClassification = "unclassified";
        }

        text.append(createToolTipRow("Classification", simEventClassification));

        text.append(createToolTipRow("Region", eventRegions));

        if (eventLength != UNDEFINED_EVENT_LENGTH) {
            text.append(createToolTipRow("Length", String.format("%,d", eventLength)));
        }

        Note[] notes = simCaseEvent.getNotes();
        if (notes != null) {
            // Looks at the first min(4, length) array entries; empty entries are skipped but still
            // use up a slot.
            for (int noteIndex = 0; noteIndex < Math.min(MAX_NOTES, notes.length); noteIndex++) {
                Note note = notes[noteIndex];
                if (!note.text().isEmpty()) {
                    text.append("<tr><td color='lightGray' align='center' colspan='2'><i>");
                    text.append(AbstractNoteEd.formatTimestamp(note.time().getTime()));
                    text.append("</i></td></tr>");
                    text.append("<tr><td align='center' colspan='2'><b>");
                    text.append(note.author());
                    text.append("</b></td></tr>");
                    text.append("<tr><td colspan='2' align='center'><div style='width:300px; overflow:hidden;'>");

                    String strippedNote = StringUtil.stripHtmlTags(note.text());
                    if (strippedNote.length() > MAX_NOTES_CHARLEN) {
                        text.append(strippedNote, 0, MAX_NOTES_CHARLEN);
                        text.append("...");
                    } else {
                        text.append(strippedNote);
                    }
                    text.append("</div></td></tr>");
                }
            }
        }

        text.append("</table></body></html>");

        return text.toString();
    }

    private static String createToolTipRow(String key, String value) {
        // Builds one two-column row with the key right-aligned and followed by a colon.
        return "<tr><td align='right'>" + key + ":</td><td >" + value + "</td></tr>";
    }

    private String getEventName(ValuedRegion<Integer> eventReg) {
        return eventTrack.getEventName(eventReg);
    }

    private Color getEventColor(ValuedRegion<Integer> eventReg) {
        return eventTrack.getEventColor(eventReg);
    }

    private Color getClassificationColor(String sampleType, String classifier) {
        return SampleDrillDownViewCreator.getClassificationColor(sampleType, classifier);
    }

    @Override
    public void doLayout(AffineTransform global2view, Rectangle viewRegion) {
        if (frc == null || fm == null) {
            return;
        }
        // 3 * 8 - 1 = 23 px, used when there are no views and as the base for the label height.
        int defaultTrackHeight = 3 * FILLED_RECTANGLE_HEIGHT - 1;
        int trackHeight = defaultTrackHeight;
        Iterator<EventView> iter = eventViews.values().iterator();
        while (iter.hasNext()) {
            EventView v = iter.next();
            ValuedRegion<Integer> eventReg = events.get(v.eventIndex);
            if (eventReg == null) { // was remove, get rid of it
                iter.remove();
                continue;
            }
            // add 0.5 each side to ensure effective zero width states
            // are properly displayed. Eg.
            // ------
            // |<->|
            xs[0] = eventReg.start() - 0.5;
            xs[2] = eventReg.end() + 0.5;
            global2view.transform(xs, 0, xs, 0, 2);
            final double w0 = xs[2] - xs[0];
            final double left = xs[0];
            if (!viewRegion.intersects(left, viewRegion.y, w0, 1)) {
                v.releaseTracks();
            }
            // reset the top tracks property
            trackHeight = v.trackHeight;
            // Every row is reset so the second pass reassigns all of them through findTrack.
            v.track = -1;
        }

        // Rows accumulate in the tracks list; getPreferredViewportSize clears it before calling
        // this so allocation starts fresh.
        for (int i = 0; i < events.size(); i++) {
            final ValuedRegion<Integer> reg = events.get(i);
            doLayout(reg, i, global2view, viewRegion);
        }

        Rectangle2D bounds = new Rectangle2D.Double();
        // A multi-line track label can make the element taller than its events need.
        trackHeight = Math.max(getMinTrackLabelHeight(defaultTrackHeight), trackHeight);
        bounds.setRect(0, 0, viewRegion.width, trackHeight);

        for (EventView v : eventViews.values()) {
            bounds.add(v.bounds);
        }

        // Flat mode applies when more than MAX_COUNT views exist or the track itself is closed.
        drawFlat = eventViews.size() > MAX_COUNT || !isOpen();

        if (drawFlat) {
            bounds.setRect(0, 0, bounds.getWidth(), trackHeight);
        }

        // Updating only on change leaves the shared bounds object untouched when nothing moved.
        if (!bounds.equals(this.bounds)) {
            this.bounds.setRect(bounds);
        }
    }

    private int getMinTrackLabelHeight(int defaultTrackHeight) {
        // The label is wrapped into 100-pixel-wide lines; the height is half a line plus one line
        // per wrapped line. Example: line height 14 and two lines give 7 + 28 = 35.
        if ("".equals(trackLabel)) return defaultTrackHeight;
        final AttributedString trackStr = new AttributedString(trackLabel);
        AttributedCharacterIterator iter = trackStr.getIterator();
        LineMetrics metrics = font.getLineMetrics(trackLabel, frc);
        LineBreakMeasurer m = new LineBreakMeasurer(iter, frc);
        double minHeight = metrics.getHeight()/2.0;
        int ei = iter.getEndIndex();
        while (m.getPosition() < ei) {
            m.nextLayout(100);
            minHeight += metrics.getHeight();
        }
        return (int) minHeight;
    }

    protected boolean isOpen() {
        return eventTrack.isOpen();
    }

    public Rectangle2D boundingBox() {
        return bounds;
    }


    /**
     * Lays out one event. A null name drops its view. The event counts as visible if it is
     * included and its bar overlaps the view horizontally, or, when it is open, if any
     * similar-sample call overlaps. Visible events get classification and notes, bounds, a row and
     * a button box; invisible ones lose their view.
     */
    void doLayout(ValuedRegion<Integer> eventReg, int i, AffineTransform global2view,
                  Rectangle viewRegion) {
        String eventName = getEventName(eventReg);
        if (eventName == null) {
            eventViews.remove(i);
            return;
        }
        // add 0.5 each side to ensure effective zero width states
        // are properly displayed. Eg.
        // ------
        // |<->|
        xs[0] = eventReg.start() - 0.5;
        xs[2] = eventReg.end() + 0.5;
        global2view.transform(xs, 0, xs, 0, 2);
        final LineMetrics lm = font.getLineMetrics(eventName, frc);
        // bounds of the event rectangle
        double left = xs[0];
        double right = xs[2];
        // Half the bar width; regionBounds later uses twice this, the full width.
        final double w0 = (right - left) / 2.0;
        double x0 = left;

        boolean isVisible = include(i, eventReg);
        if (isVisible) {
            // The test rectangle is 1 px tall at the view's top edge, so only horizontal overlap
            // decides.
            isVisible = viewRegion.intersects(left, viewRegion.y, w0 * 2.0, 1);
            if (!isVisible && open.contains(i)) { // check sample tracks before excluding the event
                // The view is created here only so its sample calls can be checked for visibility.
                EventView v = eventViews.computeIfAbsent(i, (x)-> {return createEventViewWithCurrent(eventReg, x);});
                for (SampleRefView ref : v.sampleTracks) {
                    xs[0] = ref.getStart() - 0.5;
                    xs[2] = ref.getEnd() + 0.5;
                    global2view.transform(xs, 0, xs, 0, 2);
                    final double callLeft = xs[0];
                    final double callW = xs[2] - xs[0];
                    isVisible = viewRegion.intersects(callLeft, viewRegion.y, callW, 1);
                    if (isVisible) break;
                }
            }
        }
        if (isVisible) {
            EventView v = eventViews.computeIfAbsent(i, (x)-> {return createEventViewWithCurrent(eventReg, x);});

            // The classifications list is indexed in parallel with events, and notes is read at
            // the same index, so both lists must be at least this long; otherwise the data comes
            // from the event detail.
            if (this.classifications.size() > i) {
                v.classificationRef = this.classifications.get(i).getValue();
                v.notes = this.notes.get(i).getValue();
                // Mosaic state is read only when a mosaic list exists and has an entry at this
                // index; otherwise the view keeps UNDEFINED.
                if (mosaics != null && !mosaics.isEmpty() && mosaics.get(i) != null) {
                    v.mosaicCall = MosaicCallValue.dbIntToEnum(mosaics.get(i).getValue());
                }
            } else {
                final CallDetails details = this.getEventDetail(v.eventIndex);
                if (details != null && CallDetails.CallType.SEQVAR == details.callType) {
                    v.classificationRef = new ClassificationRef(details.getClassification());
                    v.notes = details.getNotes();
                } else {
                    v.classificationRef = new ClassificationRef();
                    v.notes = new Notes();
                }
            }
            // While resizing, the edited bounds replace the mapped region so the bar follows the
            // drag.
            if (!v.isResizing) {
                v.start = left;
                v.end = right;
            } else {
                left = v.eventStart;
                right = v.eventEnd;
            }
            Integer count = null;
            // Linked tracks leave count null, giving sampleTrackCount -1 so the event cannot open.
            if (notLinkedSampleTrack()) {
                CallDetails det = eventTrack.getEventDetail(i);
                count = allMatches.getCount(det);
            }
            v.sampleTrackCount = count == null ? -1 : count;

            int labelWidth = 0;

            int eventLabelWidth = fm.stringWidth(eventName);
            v.labelWidth = eventLabelWidth + 2;
            // The label area is its width plus 2, plus room for the triangle: vmargin (10) when
            // openable, else 2 more. Example: a 40 px label gives labelWidth 42 and lmargin 52
            // when openable, 44 otherwise.
            v.lmargin = v.canOpen() ? v.labelWidth + vmargin : v.labelWidth + 2;
            int lmargin = v.lmargin;

            // True when the label area would start left of the view, which moves the label onto
            // its own line.
            v.needsLabelTrack = left - v.lmargin < viewRegion.x;

            double x = left - lmargin;
            // The block spans from the label start to the bar's end, and at least to lmargin past
            // the view's left edge. Example: left 500, right 600, lmargin 52, view x 0 gives x =
            // 448 and w = 600 - 500 + 52 = 152.
            double w = Math.max(right, viewRegion.x + lmargin) - left + lmargin;

            double minX = left;
            double maxX = minX+w;
            List<Double> sampTracks = new ArrayList<Double>();
            int maxSampleTrack = 0;
            // For each sample call: off-screen calls get trackOffset -1; others place their label
            // width + 4 px left of the bar, or at the view's left edge on an extra line when that
            // would start left of the view. maxSampleTrack sums the rows used, so three visible
            // samples with one extra label line give 4.
            for (SampleRefView sampleTrack: v.sampleTracks) {
                xs[0] = sampleTrack.getStart() - 0.5;
                xs[2] = sampleTrack.getEnd() + 0.5;
                global2view.transform(xs, 0, xs, 0, 2);
                final double left1 = xs[0];
                final double right1 = xs[2];
                if (left1 > viewRegion.x+viewRegion.width || right1 < viewRegion.x) {
                    sampleTrack.trackOffset = -1;
                    continue;
                }
                sampleTrack.trackOffset = 0;

                sampleTrack.x = left1;
                minX = Math.min(minX, sampleTrack.x);
                maxX = Math.max(maxX, right1);

                int width = fm.stringWidth(sampleTrack.labelString);
                double start = left1-width-4.0;
                sampleTrack.needsLabelTrack = start < viewRegion.x && width > 0;
                sampleTrack.labelX = sampleTrack.needsLabelTrack ? viewRegion.x : start;
                minX = Math.min(minX, sampleTrack.labelX);
                maxX = Math.max(maxX, sampleTrack.labelX+labelWidth);
                int alloc = (sampleTrack.needsLabelTrack ? 2 : 1);
                maxSampleTrack = Math.max(maxSampleTrack, maxSampleTrack + alloc);
            }
            // A local row list reserves the event's own label rows first. Every request uses the
            // same span from minX to maxX, which never fits after an earlier one, so sample
            // offsets follow in sequence after the event's rows, e.g. 1, 2, 4 when the second
            // sample needs two rows.
            findTrack(sampTracks, minX, maxX-minX, v.needsLabelTrack ? 2 : 1);
            for (SampleRefView sampleTrack: v.sampleTracks) {
                int alloc = (sampleTrack.needsLabelTrack ? 2 : 1);
                if (sampleTrack.trackOffset < 0) continue;
                sampleTrack.trackOffset = (findTrack(sampTracks, minX, maxX - minX, alloc));
            }
            v.maxSampleTrack = (int) maxSampleTrack;

            // Row height is the font's line height plus vmargin (10) plus margin (2).
            v.trackHeight = (int) (lm.getHeight() + vmargin + margin);
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x+w);
            // The whole block, including its open sample rows, takes v.tracks() consecutive rows
            // from the element's shared row list.
            v.track = findTrack(v, minX, maxX-minX, v.tracks());
            double y = v.track * v.trackHeight;
            // regionBounds covers just the bar column in its first row, while bounds covers the
            // full block across all its rows.
            v.regionBounds.setRect(x0, y, w0 * 2.0, v.trackHeight);
            v.bounds.setRect(x, y, w, v.tracks() * v.trackHeight);
            if (v.needsLabelTrack) {
                y += 0.67 * v.trackHeight;
            }
            // The button starts margin px left of the label area, or of the view's left edge when
            // the label has its own line, and spans lmargin + margin, so pick's 12 px triangle
            // zone lies at its left end.
            v.buttonLocation
                    .setRect((v.needsLabelTrack ? viewRegion.x : x + lmargin - v.lmargin) - margin,
                            y, v.lmargin + margin, v.trackHeight);

        } else {
            eventViews.remove(i);
        }
    }


    /**
     * Views are drawn in index order with antialiasing; the update region is passed as the view
     * region, which draw uses to place moved labels.
     */
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (EventView v : eventViews.values()) {
            v.draw(g, global2view, updateRegion);
        }
    }

    /**
     * Delegates to the element-wide row list, the same one doLayout's first pass resets and
     * getPreferredViewportSize clears.
     */
    int findTrack(EventView v, double start, double width, int count) {
        return findTrack(tracks, start, width, count);
    }

    /**
     * Greedy first fit: it scans for consecutive rows whose recorded end lies strictly before
     * start and returns the first index, marking the reserved rows with the new end. Example: rows
     * [50, 60, 70], start 100, count 2 returns 0 and sets rows 0 and 1 to the end. A run reaching
     * the list's end, or no free run at all, falls through to the tail logic below.
     */
    int findTrack(List<Double> tracks, double start, double width, int count) {
        double end = start+width;
        int found=-1;
        for (int i = 0; i < tracks.size(); i++) {
            if (start > tracks.get(i).doubleValue()) {
                if (found < 0) found = i;
            } else {
                found = -1;
            }
            if (found >= 0 && i-found == count) { // empty space to the right
                for (int j = found; j < i; j++) {
                    tracks.set(j, end);
                }
                return found;
            }
        }

        // Without a free trailing run, the allocation starts after the last row. The trailing rows
        // are marked and enough rows are appended to reach count. Example: rows [50, 300, 80],
        // start 100, count 2 returns 2, marks row 2 and appends one row.
        if (found < 0) found = tracks.size();
        // Not enough space so must reallocate some or all
        for (int i = found; i < tracks.size(); i++) {
            tracks.set(i, end);
        }
        for (int i = tracks.size() - found; i < count; i++) {
            tracks.add(Double.valueOf(end));
        }

        return found;
    }

    /**
     * Clears the rows so layout starts from row 0; the height returned is the bottom edge of the
     * resulting bounds, while the width is kept from the viewport.
     */
    public Dimension getPreferredViewportSize(AffineTransform global2view, Rectangle viewRect) {
        tracks.clear();
        doLayout(global2view, viewRect);
        return new Dimension(viewRect.width, (int) (bounds.getY() + bounds.getHeight()));
    }

}
