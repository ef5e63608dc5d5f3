/*
 * Builds and drives the tracks view of one sample: a menu bar, a track column with its own
 * vertical scroll bar, and a legend that a button shows and hides. Track panels are registered
 * into TracksPanel, and its TracksLayout calls layoutTracks. layoutTracks runs the view tree's
 * update, clamps the scroll and places each shown panel beside the label column. TracksPanel
 * paints the labels under the panels and the selection and playhead over them. Location changes
 * arrive through the change listener on the chromosome panel's view, which restarts a timer that
 * records the location in the history; history replay sets navigating so the replay is not
 * recorded again. The tool mode, the preference layout and print mode are applied by walking the
 * view tree with accumulate.
 */
package bd.nexus.view.track;

import bd.domainentities.core.Sample;
import bd.nexus.view.cn.RegionSearchService;
import bd.nexus.view.cn.drilldown.OverviewPanel;
import bd.nexus.view.cn.drilldown.SampleReviewTabs;
import bd.nexus.view.cn.drilldown.UpdateableTrack;
import bd.nexus.view.cn.drilldown.legend.LegendButton;
import bd.nexus.view.cn.drilldown.legend.LegendConfig;
import bd.nexus.view.cn.drilldown.legend.LegendPanel;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.track.TrackPreference;
import bd.nexus.view.preferences.track.TrackPreferenceValue;
import bd.uiutil.I18nTableAndPlotLabels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;
import legacy.bd.ui.continuous.ViewCoordinator;
import legacy.bd.ui.continuous.ViewerPanel;

/**
 * The Tracks view of one sample: a tool bar over a column of labelled tracks for one chromosome.
 * The tracks are plot panels placed beside a 95 pixel label column and scrolled together; they all
 * show the x range of the chromosome panel's view, which the view coordinator shares. Trax keeps
 * the chromosome shown, the navigation history, the selected regions and the mouse tool.
 */
public class Trax extends JPanel {
    static final Color BG = Color.WHITE;
    static final Color ALT_BG = new Color(0xF2F4F7);
    static final Color TEXT_COLOR = new Color(0x202020);
    static final Color ARROW_COLOR = new Color(0x606060);
    /**
     * Translucent, because the selection and the playhead are drawn over the track panels and must
     * let them show through.
     */
    private static final Color SELECTION_COLOR = new Color(1f, 1f, 0f, 0.25f);
    private static final Color SELECTION_EDGE_COLOR = new Color(0.6f, 0.6f, 0f, 0.8f);
    private static final Color PLAYHEAD_COLOR = new Color(0.8f, 0f, 0f, 0.7f);

    /**
     * A small triangle pointing right, centred on the origin; turned a quarter it points down.
     */
    public static final Shape openArrow = triangle(false);
    public static final Shape closeArrow = triangle(true);

    static final int LABEL_WIDTH = 95;
    /**
     * One step of the mouse wheel and of the scroll bar, the height of the print header line, and
     * the row unit that tracks read through getRowHeight.
     */
    private static final int ROW_HEIGHT = 20;
    /**
     * Quiet time after the last view change before the location is recorded, so a drag or a zoom
     * gesture adds one history entry, not one per change.
     */
    private static final int HISTORY_DELAY_MS = 600;

    enum ToolMode { ZOOM, PAN, SELECTION }

    final AbstractHistory<ChromosomeRegion> chromosomeRegionHistory;
    /**
     * Pixels the column is scrolled down. The scroll bar listener keeps it equal to the bar's
     * value, and layoutTracks clamps it to the total height minus the visible height.
     */
    double scrollY;
    /**
     * How many of the first visible tracks stay put while the others scroll.
     */
    int floating;
    /**
     * While true, layoutTracks places the panels at their unscrolled positions, so the whole
     * column can be rendered at once.
     */
    boolean inPrint;

    private final OrganismInfo organism;
    private final CalledChromosomeElement[] calledChromElements;
    private final Sample sample;
    private final TrackViewGroup root;
    private final TracksPanel tracksPanel = new TracksPanel();
    private final JScrollBar scrollBar = new JScrollBar(JScrollBar.VERTICAL);
    private final TraxMenuBar menuBar;
    private final List<ChromosomeSelectionListener> chromosomeSelectionListeners = new ArrayList<>();
    /**
     * Preferences of the tracks in the current layout, keyed by view; trackStateChanged writes
     * state back only for views found here.
     */
    private final Map<TrackView, TrackPreference> layoutPrefs = new HashMap<>();
    /**
     * Single-shot and restarted by each animate call, so it gives one relayout 30 ms after the
     * latest request; each further animation frame needs another animate call.
     */
    private final Timer animationTimer = new Timer(30, e -> markDirty());
    private final Timer historyTimer;
    /**
     * Last mouse position in tracksPanel coordinates, written both by the column and by every
     * registered panel; popups and popup menus are placed from it.
     */
    private final Point lastMousePoint = new Point();
    private ViewerPanel chromPanel;
    private OverviewPanel overviewPanel;
    private ViewCoordinator viewCoordinator;
    private SampleReviewTabs sampleReviewTabs;
    /**
     * -1 until a chromosome is set; while it is negative, the location methods, panning and
     * whole-chromosome selection do nothing.
     */
    private int chromosome = -1;
    private List<ChromosomeRegion> selection = Collections.emptyList();
    private ToolMode toolMode = ToolMode.ZOOM;
    private boolean playheadVisible;
    private int playheadX = -1;
    /**
     * True only while the history replays a region, so the view change that the replay causes is
     * neither timed nor recorded.
     */
    private boolean navigating;

    public Trax(OrganismInfo organism, CalledChromosomeElement[] calledChromElements, Sample sample,
                LegendConfig legendConfig) {
        this.organism = organism;
        this.calledChromElements = calledChromElements;
        this.sample = sample;
        root = new TrackViewGroup(this);
        root.open = true;
        root.openAlpha = 1.0;
        chromosomeRegionHistory = new AbstractHistory<ChromosomeRegion>() {
            @Override
            protected void go(ChromosomeRegion region) {
                // Replays the region without recording it; the finally clears the flag even if
                // showRegion throws, so recording is never left switched off.
                navigating = true;
                try {
                    showRegion(region, false);
                } finally {
                    navigating = false;
                }
            }
        };
        historyTimer = new Timer(HISTORY_DELAY_MS, e -> recordLocation());
        // Single-shot: restarts during a burst of changes only delay it, and the location is
        // recorded once when the burst ends.
        historyTimer.setRepeats(false);
        animationTimer.setRepeats(false);

        setLayout(new BorderLayout());
        setBackground(BG);
        menuBar = new TraxMenuBar(this, sample, new RegionSearchService(organism));
        add(menuBar, BorderLayout.NORTH);
        JPanel column = new JPanel(new BorderLayout());
        column.add(tracksPanel, BorderLayout.CENTER);
        column.add(scrollBar, BorderLayout.EAST);
        add(column, BorderLayout.CENTER);
        JScrollPane legendScrollPane = new JScrollPane(new LegendPanel(legendConfig));
        legendScrollPane.setVisible(false);
        add(legendScrollPane, BorderLayout.EAST);
        menuBar.add(createLegendButton(legendScrollPane));
        // setValues in layoutTracks also fires this listener when only the extent or the maximum
        // changes; comparing with scrollY keeps those events from starting another relayout.
        scrollBar.addAdjustmentListener(e -> {
            if (scrollY != e.getValue()) {
                scrollY = e.getValue();
                markDirty();
            }
        });
    }

    private JButton createLegendButton(JScrollPane legendScrollPane) {
        LegendButton button = new LegendButton();
        button.setToolTipText(I18nTableAndPlotLabels.translate("Toggle legend"));
        button.setAction(new AbstractAction(I18nTableAndPlotLabels.translate("Legend")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // revalidate lets the border layout give the width freed or taken by the legend
                // back to the track column.
                legendScrollPane.setVisible(!legendScrollPane.isVisible());
                button.setStyleForLegendVisibility(legendScrollPane.isVisible());
                revalidate();
            }
        });
        return button;
    }

    static void dbg(String message) {
        Logger.getLogger(Trax.class.getName()).log(Level.FINEST, message);
    }

    /**
     * The right arrow runs through (-2.5, -4), (3.5, 0) and (-2.5, 4); the down arrow is the same
     * triangle turned a quarter, 8 wide and 6 tall.
     */
    private static Shape triangle(boolean down) {
        GeneralPath p = new GeneralPath();
        if (down) {
            p.moveTo(-4, -2.5);
            p.lineTo(4, -2.5);
            p.lineTo(0, 3.5);
        } else {
            p.moveTo(-2.5, -4);
            p.lineTo(3.5, 0);
            p.lineTo(-2.5, 4);
        }
        p.closePath();
        return p;
    }

    public TraxMenuBar getTraxMenuBar() {
        return menuBar;
    }

    public int getRowHeight() {
        return ROW_HEIGHT;
    }

    public TrackViewGroup getRoot() {
        return root;
    }

    // ---- tracks

    public TrackView createTrackView(String trackLabel, ViewerPanel panel, boolean visible) {
        return createTrackView(trackLabel, trackLabel, panel, visible);
    }

    public TrackView createTrackView(String trackLabel, String fullName, ViewerPanel panel, boolean visible) {
        ViewerPanelTrackView view = new ViewerPanelTrackView(this, trackLabel, fullName, panel);
        view.setVisible(visible);
        // Wheel events with Ctrl held are not handled here; every other notch scrolls the whole
        // column by one row.
        panel.addMouseWheelListener(e -> {
            if (!e.isControlDown()) {
                scrollBy(e.getWheelRotation() * ROW_HEIGHT);
            }
        });
        registerTrackComponent(view, panel);
        return view;
    }

    /**
     * Puts the panel in the track column and follows the mouse over it.
     */
    void registerTrackComponent(TrackView view, ViewerPanel panel) {
        // Adds the panel as a child of the column; TracksLayout gives it its bounds on the next
        // layout.
        tracksPanel.add(panel);
        MouseAdapter tracker = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                track(e);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                track(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                track(e);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (playheadVisible) {
                    // -1 hides the line, because paintChildren draws the playhead only from
                    // LABEL_WIDTH onwards.
                    playheadX = -1;
                    tracksPanel.repaint();
                }
            }

            private void track(MouseEvent e) {
                // Converted to column coordinates, so the playhead and lastMousePoint share one
                // frame whichever panel the mouse is over.
                Point p = SwingUtilities.convertPoint(panel, e.getPoint(), tracksPanel);
                lastMousePoint.setLocation(p);
                if (playheadVisible) {
                    playheadX = p.x;
                    tracksPanel.repaint();
                }
            }
        };
        panel.addMouseListener(tracker);
        panel.addMouseMotionListener(tracker);
    }

    public void addTrack(TrackView trackView) {
        root.addTrack(trackView);
    }

    /**
     * The track with the given full name (the preference path), or null.
     */
    public TrackView findTrack(String fullName) {
        // Once a match is found, later visits pass it on unchanged, so the first match in visit
        // order wins; the root itself is never matched.
        return root.accumulate(null, (found, t) -> found != null ? found
                : (t != root && fullName.equals(t.getFullName()) ? t : null));
    }

    public List<UpdateableTrack> getUpdateableTracks() {
        return root.accumulate(new ArrayList<>(), (list, t) -> {
            // Collects, in tree order, the panels of core track views that implement
            // UpdateableTrack.
            if (t instanceof ViewerCoreTrackView && ((ViewerCoreTrackView) t).panel instanceof UpdateableTrack) {
                list.add((UpdateableTrack) ((ViewerCoreTrackView) t).panel);
            }
            return list;
        });
    }

    /**
     * Orders the tracks as the layout lists them and shows only those; the others are hidden. Each
     * track takes the state its preference holds.
     */
    public void setLayout(PrefTree prefTree, List<TrackPreference> layout) {
        // Insertion order is kept, so tracks the layout leaves out end up after the listed ones in
        // their old order; for example, tracks A, B, C with layout [C, A] give C, A, B with B
        // hidden.
        Map<String, TrackView> byName = new LinkedHashMap<>();
        for (TrackView t : root.getTracks()) {
            byName.put(t.getFullName(), t);
        }
        List<TrackView> ordered = new ArrayList<>();
        for (TrackPreference pref : layout) {
            // Removing the entry means a name listed twice in the layout places its track only
            // once, at the first listing.
            TrackView t = byName.remove(pref.getFullName());
            if (t != null) {
                ordered.add(t);
                t.setVisible(true);
            }
        }
        for (TrackView t : byName.values()) {
            t.setVisible(false);
            ordered.add(t);
        }
        Map<String, TrackPreferenceValue> prefsByName = prefTree.getTrackPreferencesByFullName();
        layoutPrefs.clear();
        for (TrackView t : ordered) {
            TrackPreferenceValue pref = prefsByName.get(t.getFullName());
            if (pref != null) {
                // Registered after the state is applied, so applying it does not write it back.
                if (pref.getTrackState() != null) {
                    t.setTrackState(pref.getTrackState());
                }
                layoutPrefs.put(t, pref);
            }
        }
        // The new order is set last, after every track has its state and visibility.
        root.setTracks(ordered);
    }

    void trackStateChanged(TrackView view) {
        // Views outside the current layout have no entry and their changes are not stored.
        TrackPreference pref = layoutPrefs.get(view);
        if (pref != null) {
            pref.setTrackState(view.getTrackState());
        }
    }

    /**
     * Lays the tracks out again and repaints.
     */
    public void update() {
        markDirty();
    }

    void markDirty() {
        // revalidate reaches TracksLayout.layoutContainer and thereby layoutTracks; repaint
        // redraws the labels and the overlay.
        tracksPanel.revalidate();
        tracksPanel.repaint();
    }

    void animate() {
        animationTimer.restart();
    }

    double getContentWidth() {
        // Width left for track content beside the label column; 0 when the column is narrower than
        // the labels.
        return Math.max(0, tracksPanel.getWidth() - LABEL_WIDTH);
    }

    JComponent getTracksComponent() {
        return tracksPanel;
    }

    Point getLastMousePoint() {
        return new Point(lastMousePoint);
    }

    void convertTrackPointToScreen(AbstractTrackView view, Point point) {
        // Moves from track content to column coordinates; for example, point (5, 3) on a track at
        // absolute y 200 with scrollY 50 becomes (100, 153) before the screen conversion.
        point.translate(LABEL_WIDTH, (int) Math.round(view.getAbsoluteY() - scrollY));
        SwingUtilities.convertPointToScreen(point, tracksPanel);
    }

    void scrollBy(int dy) {
        // The scroll bar model keeps the value within its range, and the bar's listener then
        // updates scrollY and relays out.
        scrollBar.setValue(scrollBar.getValue() + dy);
    }

    /**
     * Whether the view shows in the column at all: it and its groups are visible, and a closed
     * group shows only its first row.
     */
    private boolean isShown(AbstractTrackView view) {
        // Walks from the view up to the root. For example, a child at y 40 in a closed group whose
        // bounds are 20 high is not shown, even though it is visible itself.
        TrackView t = view;
        while (t != null) {
            if (!t.isVisible() || !t.isTrackAvailableToShow()) {
                return false;
            }
            TrackView parent = t.getParent();
            if (parent != null && t.getY() >= parent.getTrackBounds().getHeight()) {
                return false;
            }
            t = parent;
        }
        return true;
    }

    private void layoutTracks() {
        // The tree is updated first, so the total height and every track's bounds are current
        // before anything is placed.
        root.update();
        int total = (int) Math.ceil(root.getTrackBounds().getHeight());
        int visibleHeight = tracksPanel.getHeight();
        // For example, a total of 500 in a visible height of 300 gives a max of 200, and a scrollY
        // of 250 is pulled back to 200.
        int max = Math.max(0, total - visibleHeight);
        if (scrollY > max) {
            scrollY = max;
        }
        // The maximum is at least the visible height, so when the content is shorter than the
        // column the bar has nothing to scroll.
        scrollBar.setValues((int) scrollY, visibleHeight, 0, Math.max(total, visibleHeight));
        // A page is the visible height less one row, but at least one row; a 300 pixel column
        // pages by 280.
        scrollBar.setBlockIncrement(Math.max(ROW_HEIGHT, visibleHeight - ROW_HEIGHT));
        scrollBar.setUnitIncrement(ROW_HEIGHT);
        int width = (int) getContentWidth();
        root.accumulate(null, (ignored, t) -> {
            if (t instanceof ViewerCoreTrackView) {
                ViewerCoreTrackView v = (ViewerCoreTrackView) t;
                boolean shown = isShown(v);
                // Visibility is set only when it differs, to avoid needless revalidation of the
                // panels.
                if (v.panel.isVisible() != shown) {
                    v.panel.setVisible(shown);
                }
                // Absolute y in the tree minus the scroll, except in print mode, where the panels
                // keep their unscrolled places.
                int y = (int) Math.round(v.getAbsoluteY() - (inPrint ? 0 : scrollY));
                v.panel.setBounds(LABEL_WIDTH, y, width, (int) Math.round(v.getTrackBounds().getHeight()));
            }
            return null;
        });
        // The labels are painted by the tracks panel itself, at the tracks' new places.
        tracksPanel.repaint();
    }

    // ---- chromosome and location

    public void setChromPanel(ViewerPanel chromPanel) {
        this.chromPanel = chromPanel;
        // On every view change the zoom controls are refreshed and the column repainted, so the
        // selection and the playhead follow; the history timer restarts unless the change comes
        // from history replay.
        chromPanel.getView().addChangeListener(e -> {
            menuBar.checkZoom();
            tracksPanel.repaint();
            if (!navigating) {
                historyTimer.restart();
            }
        });
    }

    public ViewerPanel getChromPanel() {
        return chromPanel;
    }

    public void setViewCoordinator(ViewCoordinator viewCoordinator) {
        this.viewCoordinator = viewCoordinator;
        // Only a chromosome panel set before this call joins the coordinator, so setChromPanel
        // must come first.
        if (chromPanel != null) {
            viewCoordinator.add(chromPanel.getView());
        }
    }

    public void addChromosomeSelectionListener(ChromosomeSelectionListener listener) {
        chromosomeSelectionListeners.add(listener);
    }

    public int getChromosome() {
        return chromosome;
    }

    public void setChromosome(int chrom) {
        setChromosome(chrom, false);
    }

    /**
     * A new chromosome is always shown whole; showWhole also shows the current one whole again.
     */
    public void setChromosome(int chrom, boolean showWhole) {
        // A new chromosome clears the selection and notifies the listeners through a copy of the
        // list, then shows the chromosome whole and records that location.
        if (chrom != chromosome) {
            chromosome = chrom;
            selection = Collections.emptyList();
            for (ChromosomeSelectionListener listener : new ArrayList<>(chromosomeSelectionListeners)) {
                listener.onSetChromosome(chrom);
            }
            selectWholeChromosome();
            markDirty();
        } else if (showWhole) {
            selectWholeChromosome();
        }
    }

    public void selectWholeChromosome() {
        if (chromPanel == null || chromosome < 0) {
            return;
        }
        ChromosomeInfo info = organism.getChromosome(chromosome);
        // Widened by half a unit at each end, the same padding that showRegion, pan and the
        // selection use.
        chromPanel.getView().setGlobalXRange(info.minStart - 0.5, info.maxEnd + 0.5);
        recordLocation();
    }

    /**
     * The part of the chromosome the tracks show, or null before a chromosome is shown.
     */
    public ChromosomeRegion getCurrentLocation() {
        if (chromPanel == null || chromosome < 0) {
            return null;
        }
        ChromosomeInfo info = organism.getChromosome(chromosome);
        Rectangle2D r = chromPanel.getView().globalRect();
        // Rounds inward and clamps to the chromosome; a visible range of 0.5 to 1000.5 on a
        // chromosome from 1 to 1000 gives 1 to 1000.
        double start = Math.max(info.minStart, Math.ceil(r.getMinX()));
        double end = Math.min(info.maxEnd, Math.floor(r.getMaxX()));
        // A view narrower than one position would give end < start, so the region collapses to a
        // single position.
        if (end < start) {
            end = start;
        }
        return new ChromosomeRegion(organism, chromosome, start, end);
    }

    /**
     * Shows the region; framing leaves a tenth of its width free on each side.
     */
    public void goToRegion(ChromosomeRegion region, boolean frameRegion) {
        showRegion(region, frameRegion);
        recordLocation();
    }

    private void showRegion(ChromosomeRegion region, boolean frameRegion) {
        if (region.chromosome() != chromosome) {
            // Switching chromosomes shows the new one whole first, and outside replay that whole
            // view is recorded as a history entry of its own.
            setChromosome(region.chromosome(), true);
        }
        if (chromPanel == null) {
            return;
        }
        double x1 = region.start() - 0.5;
        double x2 = region.end() + 0.5;
        if (frameRegion) {
            // The margin is a tenth of the padded width but at least 10; region 1000 to 2000 pads
            // to 999.5 to 2000.5 and then widens to 899.4 to 2100.6 before the clamp to the
            // chromosome.
            double margin = Math.max(10, (x2 - x1) / 10.0);
            x1 -= margin;
            x2 += margin;
        }
        ChromosomeInfo info = organism.getChromosome(chromosome);
        x1 = Math.max(x1, info.minStart - 0.5);
        x2 = Math.min(x2, info.maxEnd + 0.5);
        chromPanel.getView().setGlobalXRange(x1, x2);
    }

    private void recordLocation() {
        // Stops a pending timer, so a location recorded directly here is not recorded again when
        // the timer fires.
        historyTimer.stop();
        if (!navigating) {
            ChromosomeRegion location = getCurrentLocation();
            if (location != null) {
                chromosomeRegionHistory.add(location);
            }
        }
    }

    /**
     * Starts the history afresh at the current location.
     */
    public void clearHistory() {
        chromosomeRegionHistory.clear();
    }

    public void panLeft() {
        pan(-0.25);
    }

    public void panRight() {
        pan(0.25);
    }

    private void pan(double fraction) {
        if (chromPanel == null || chromosome < 0) {
            return;
        }
        Rectangle2D r = chromPanel.getView().globalRect();
        ChromosomeInfo info = organism.getChromosome(chromosome);
        // Shifts by a quarter of the visible width and keeps the width. For example, a view from
        // 1000 to 2000 on a chromosome ending at 2100 would shift by 250, but it shifts by 100.5
        // so that it stops at 2100.5.
        double shift = r.getWidth() * fraction;
        shift = Math.max(shift, info.minStart - 0.5 - r.getMinX());
        shift = Math.min(shift, info.maxEnd + 0.5 - r.getMaxX());
        chromPanel.getView().setGlobalXRange(r.getMinX() + shift, r.getMaxX() + shift);
    }

    /**
     * Marks the regions across all tracks. With goTo the tracks move to the regions on the first
     * region's chromosome, framed.
     */
    public void setSelection(List<ChromosomeRegion> regions, boolean goTo) {
        if (goTo && !regions.isEmpty()) {
            ChromosomeRegion first = regions.get(0);
            double start = first.start();
            double end = first.end();
            // Spans every region that lies on the first region's chromosome; regions on other
            // chromosomes do not affect where the view goes, but they stay in the selection and
            // are painted once their chromosome is shown.
            for (ChromosomeRegion r : regions) {
                if (r.chromosome() == first.chromosome()) {
                    start = Math.min(start, r.start());
                    end = Math.max(end, r.end());
                }
            }
            goToRegion(new ChromosomeRegion(organism, first.chromosome(), start, end), true);
        }
        // Set after moving: showing another chromosome clears the selection.
        selection = new ArrayList<>(regions);
        tracksPanel.repaint();
    }

    /**
     * The chromosome's called-event marks follow the selected calls.
     */
    public void setCallSelectionModel(ListSelectionModel selectionModel) {
        selectionModel.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                // The index check skips the repaint when no chromosome is shown or when the index
                // has no called element.
                if (chromosome >= 0 && chromosome < calledChromElements.length) {
                    calledChromElements[chromosome].repaint();
                }
                tracksPanel.repaint();
            }
        });
    }

    // ---- tools

    ToolMode getToolMode() {
        return toolMode;
    }

    public void selectZoomTool() {
        setToolMode(ToolMode.ZOOM);
    }

    public void selectPanTool() {
        setToolMode(ToolMode.PAN);
    }

    public void selectSelectionTool() {
        setToolMode(ToolMode.SELECTION);
    }

    private void setToolMode(ToolMode mode) {
        toolMode = mode;
        // Pushes the mode to every core track view in the tree, so all panels switch tools
        // together.
        root.accumulate(null, (ignored, t) -> {
            if (t instanceof ViewerCoreTrackView) {
                ((ViewerCoreTrackView) t).applyToolMode(mode);
            }
            return null;
        });
    }

    public boolean isPlayheadVisible() {
        return playheadVisible;
    }

    public void setPlayheadVisible(boolean visible) {
        playheadVisible = visible;
        // Resets the x, so a line from an earlier position does not show until the mouse moves
        // again.
        playheadX = -1;
        tracksPanel.repaint();
    }

    public void disableToolTips() {
        // ToolTipManager is shared, so this switches tool tips off across the whole application,
        // not only in this view.
        ToolTipManager.sharedInstance().setEnabled(false);
    }

    public void enableToolTips() {
        ToolTipManager.sharedInstance().setEnabled(true);
    }

    // ---- popups, overview and tabs

    /**
     * Shows the component over the tracks beside the mouse, until hidePopup.
     */
    public void showPopup(JComponent comp) {
        // Needs the view to sit in a root pane; the component goes on the popup layer of that root
        // pane's layered pane.
        JLayeredPane layeredPane = getRootPane().getLayeredPane();
        Point p = SwingUtilities.convertPoint(tracksPanel, lastMousePoint, layeredPane);
        Dimension size = comp.getPreferredSize();
        // Offset 10 pixels right of and below the mouse, then pulled back so the component fits
        // inside the layered pane, but never to a negative position.
        int x = Math.max(0, Math.min(p.x + 10, layeredPane.getWidth() - size.width));
        int y = Math.max(0, Math.min(p.y + 10, layeredPane.getHeight() - size.height));
        comp.setBounds(x, y, size.width, size.height);
        layeredPane.add(comp, JLayeredPane.POPUP_LAYER);
        comp.revalidate();
        layeredPane.repaint();
    }

    public void hidePopup(JComponent comp) {
        Container parent = comp.getParent();
        if (parent != null) {
            Rectangle bounds = comp.getBounds();
            parent.remove(comp);
            // Repaints the area the component covered, in the parent's coordinates, so no trace of
            // it stays on screen.
            parent.repaint(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }

    public void setOverviewPanel(OverviewPanel overviewPanel) {
        this.overviewPanel = overviewPanel;
    }

    public void closeOverview() {
        if (overviewPanel != null && overviewPanel.isVisible()) {
            overviewPanel.setVisible(false);
            menuBar.setTracksAction(false);
            Container parent = overviewPanel.getParent();
            if (parent != null) {
                parent.revalidate();
                parent.repaint();
            }
        }
    }

    public BufferedImage printOverview() {
        // Uses the panel's real size once it has been laid out and its preferred size before then;
        // each side is at least 1 because a BufferedImage cannot have a zero side.
        Dimension size = overviewPanel.getWidth() > 0 ? overviewPanel.getSize() : overviewPanel.getPreferredSize();
        BufferedImage image = new BufferedImage(Math.max(1, size.width), Math.max(1, size.height), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        overviewPanel.printAll(g);
        g.dispose();
        return image;
    }

    public void setSampleReviewTabs(SampleReviewTabs sampleReviewTabs) {
        this.sampleReviewTabs = sampleReviewTabs;
    }

    public void selectTracksTab() {
        // Needs setSampleReviewTabs to have been called first.
        sampleReviewTabs.setTopViewSelectedTab(PrefTree.TabSelection.TRACKS);
    }

    // ---- printing

    public boolean isInPrintMode() {
        return inPrint;
    }

    public void enterPrintMode() {
        inPrint = true;
        // doLayout runs layoutTracks at once with inPrint set, so the panels move to their
        // unscrolled positions without waiting for a revalidation.
        tracksPanel.doLayout();
    }

    public void exitPrintMode() {
        inPrint = false;
        markDirty();
    }

    /**
     * All shown tracks with their labels, whatever part is scrolled into view, under a line with the
     * sample and location.
     */
    public BufferedImage printTracks() {
        // The layout runs first, so the bounds and the panel places used for printing are current.
        layoutTracks();
        int header = ROW_HEIGHT + 4;
        // At least the label column plus 100 pixels, so the image has room for content even before
        // the column has been laid out.
        int width = Math.max(LABEL_WIDTH + 100, tracksPanel.getWidth());
        int height = header + Math.max(1, (int) Math.ceil(root.getTrackBounds().getHeight()));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(TEXT_COLOR);
        g.setFont(getFont());
        ChromosomeRegion location = getCurrentLocation();
        g.drawString(sample.getDisplayName() + (location == null ? "" : "   " + location.getUnMaskedDisplayString()),
                4, ROW_HEIGHT - 4);
        // The origin moves to the start of the content column below the header line, where the
        // tree expects to paint.
        g.translate(LABEL_WIDTH, header);
        root.paint(g);
        g.dispose();
        return image;
    }

    /**
     * The column of tracks: labels and backgrounds here, the track panels as children, and the
     * selection and playhead drawn over them.
     */
    private class TracksPanel extends JComponent {
        /**
         * The track whose bottom edge is being dragged, or null; resizeStartY is the y of the last
         * drag step.
         */
        private TrackView resizing;
        private int resizeStartY;

        TracksPanel() {
            setLayout(new TracksLayout());
            setOpaque(true);
            MouseAdapter mouse = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    lastMousePoint.setLocation(e.getPoint());
                    // A resize hit takes priority, so a press in the resize gap never toggles a
                    // label.
                    resizing = resizableAbove(e.getY());
                    resizeStartY = e.getY();
                    if (resizing == null && e.getX() < LABEL_WIDTH) {
                        labelPressed(e);
                    }
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    if (resizing instanceof ViewerCoreTrackView) {
                        ((ViewerCoreTrackView) resizing).resizeBy(e.getY() - resizeStartY);
                        // Each drag step passes only the movement since the last step, so no part
                        // of the drag is applied twice.
                        resizeStartY = e.getY();
                    }
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    resizing = null;
                }

                @Override
                public void mouseMoved(MouseEvent e) {
                    lastMousePoint.setLocation(e.getPoint());
                    setCursor(resizableAbove(e.getY()) != null
                            ? java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.S_RESIZE_CURSOR) : null);
                }

                @Override
                public void mouseWheelMoved(MouseWheelEvent e) {
                    scrollBy(e.getWheelRotation() * ROW_HEIGHT);
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
            addMouseWheelListener(mouse);
        }

        /**
         * A resizable track whose bottom edge lies just above y, in the gap below it.
         */
        private TrackView resizableAbove(int y) {
            // The hit band runs from 1 pixel above to 3 pixels below a shown resizable track's
            // bottom edge, in scrolled column coordinates; a bottom at 120 accepts y 119 to 123,
            // and the first match in tree order wins.
            double globalY = y + scrollY;
            return root.accumulate(null, (found, t) -> {
                if (found == null && t instanceof ViewerCoreTrackView && t.isResizable()
                        && isShown((ViewerCoreTrackView) t)) {
                    double bottom = ((ViewerCoreTrackView) t).getAbsoluteY() + t.getTrackBounds().getHeight();
                    if (globalY >= bottom - 1 && globalY <= bottom + 3) {
                        return t;
                    }
                }
                return found;
            });
        }

        private void labelPressed(MouseEvent e) {
            if (root.getTracks().isEmpty()) {
                return;
            }
            double globalY = e.getY() + scrollY;
            TrackView t = root.pick(e.getX(), globalY);
            if (!(t instanceof AbstractTrackView)) {
                return;
            }
            AbstractTrackView view = (AbstractTrackView) t;
            ToggleButton button = view.trackLabelButton;
            // Converts the press to the picked view's own y, the frame in which its label button
            // was drawn, so the button's hit test matches what is shown.
            int labelY = (int) Math.round(globalY - view.getAbsoluteY());
            // A press on the label button is used up by the button and does not also open or close
            // the track.
            if (button != null && button.click(e.getX(), labelY, this)) {
                return;
            }
            if (view.canOpen() && SwingUtilities.isLeftMouseButton(e)) {
                view.setOpen(!view.isOpen());
            }
        }

        @Override
        public boolean isOptimizedDrawingEnabled() {
            // The selection and playhead lie over the track panels, so their repaints go through here.
            return false;
        }

        @Override
        protected boolean isPaintingOrigin() {
            // Swing then starts repaints of the child panels from this component, so the selection
            // and the playhead are redrawn over them.
            return true;
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(BG);
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // Shifts the tree's x 0 to the start of the content and moves it up by the scroll,
            // matching where layoutTracks placed the panels.
            g2.translate(LABEL_WIDTH, -scrollY);
            root.paint(g2);
            g2.dispose();
        }

        @Override
        protected void paintChildren(Graphics g) {
            // The overlay is painted after the children, so it lies on top of every track panel.
            super.paintChildren(g);
            Graphics2D g2 = (Graphics2D) g.create();
            paintSelection(g2);
            // The check skips both the hidden value -1 and any position inside the label column.
            if (playheadVisible && playheadX >= LABEL_WIDTH) {
                g2.setColor(PLAYHEAD_COLOR);
                g2.drawLine(playheadX, 0, playheadX, getHeight());
                String position = positionAt(playheadX);
                if (position != null) {
                    g2.drawString(position, playheadX + 4, 12);
                }
            }
            g2.dispose();
        }

        private void paintSelection(Graphics2D g) {
            ViewerPanel reference = referencePanel();
            if (reference == null) {
                return;
            }
            for (ChromosomeRegion region : selection) {
                if (region.chromosome() != chromosome) {
                    continue;
                }
                // Maps the padded region ends to display x on the reference panel, then shifts by
                // the panel's x and clips to its display rectangle; a region that falls wholly
                // outside gives x2 < x1 and is skipped.
                Point2D p1 = reference.getView().global2display().transform(new Point2D.Double(region.start() - 0.5, 0), null);
                Point2D p2 = reference.getView().global2display().transform(new Point2D.Double(region.end() + 0.5, 0), null);
                int x1 = reference.getX() + (int) Math.floor(Math.min(p1.getX(), p2.getX()));
                int x2 = reference.getX() + (int) Math.ceil(Math.max(p1.getX(), p2.getX()));
                Rectangle display = reference.getView().displayRect();
                x1 = Math.max(x1, reference.getX() + display.x);
                x2 = Math.min(x2, reference.getX() + display.x + display.width);
                if (x2 < x1) {
                    continue;
                }
                g.setColor(SELECTION_COLOR);
                // The width is at least 1, so a region narrower than a pixel still shows.
                g.fillRect(x1, 0, Math.max(1, x2 - x1), getHeight());
                g.setColor(SELECTION_EDGE_COLOR);
                g.drawLine(x1, 0, x1, getHeight());
                g.drawLine(x2, 0, x2, getHeight());
            }
        }

        private String positionAt(int x) {
            ViewerPanel reference = referencePanel();
            if (reference == null || chromosome < 0) {
                return null;
            }
            // The mouse x is taken relative to the reference panel before it is mapped to a
            // position; positions off the chromosome give no text.
            double pos = reference.getView().displayToGlobalX(x - reference.getX());
            ChromosomeInfo info = organism.getChromosome(chromosome);
            if (pos < info.minStart || pos > info.maxEnd) {
                return null;
            }
            // The chromosome name, a colon and the rounded position, with thousands grouping in
            // the default locale.
            return info.name + ":" + String.format("%,d", Math.round(pos));
        }

        /**
         * A shown track panel, whose view maps positions to x like all the others.
         */
        private ViewerPanel referencePanel() {
            for (Component c : getComponents()) {
                // A width of 0 rules out panels not yet laid out, whose transforms would not match
                // the column.
                if (c instanceof ViewerPanel && c.isVisible() && c.getWidth() > 0) {
                    return (ViewerPanel) c;
                }
            }
            return null;
        }
    }

    private class TracksLayout implements LayoutManager {
        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            // The preferred height is the whole tree, so a column placed in a scrolling parent
            // could show every track; the width is the label column plus 400.
            return new Dimension(LABEL_WIDTH + 400, (int) Math.ceil(root.getTrackBounds().getHeight()));
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return new Dimension(LABEL_WIDTH + 100, ROW_HEIGHT * 2);
        }

        @Override
        public void layoutContainer(Container parent) {
            // Every layout of the column goes through layoutTracks, which places the panels from
            // the tree rather than from the children's own sizes.
            layoutTracks();
        }
    }
}
