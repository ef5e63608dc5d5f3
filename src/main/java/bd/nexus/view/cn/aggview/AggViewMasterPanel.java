/*
 * Builds and runs a Swing view that draws aggregated sample tracks along a genome, with a location
 * panel on top, a switchable track area and controls below it. setSamples does all of the setup:
 * it creates a region search service, builds the panels, ties them to one zoom coordinator, lays
 * them out with MigLayout and creates a probes loader. The menu actions toggle display modes, and
 * changeDisplayMode swaps the two card layouts together and starts a probe load for modes that
 * consume probes. Loaded chunks call back into dataChunkLoaded, and the zoom range is kept in step
 * with a text field in both directions. Most fields stay null until setSamples runs, so mode
 * changes and createImage must come after it.
 */
package bd.nexus.view.cn.aggview;

import bd.domainentities.core.Sample;
import bd.nexus.NewHomePanel;
import bd.nexus.view.ViewLocationPanel;
import bd.nexus.view.ViewZoomCoordinator;
import bd.nexus.view.cn.RegionSearchService;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.GenomeBackgroundElement;
import legacy.bd.nexus.ui.InsertionDeletionListDisplay;
import legacy.bd.nexus.ui.MarkModel;
import legacy.bd.ui.BdStatusBar;
import legacy.bd.ui.ProgressAdapter;
import legacy.bd.ui.continuous.tool.ZoomTool;
import legacy.bd.util.Pair;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import net.miginfocom.swing.MigLayout;

class AggViewMasterPanel extends JPanel {

    /**
     * Fixed width in pixels of the label column, passed to the MigLayout column spec, the cell
     * renderer and the mouse listener so that all three agree on where the genome axis starts.
     */
    static final int LEFT_LABEL_INSET = 100;

    /**
     * Range of the cell-height slider. The list display is built with the same initial value of
     * 70, so the list and the slider agree until the slider is first moved.
     */
    private static final int MIN_CELL_HEIGHT = 10;
    private static final int INITIAL_CELL_HEIGHT = 70;
    private static final int MAX_CELL_HEIGHT = 500;

    private static final String LIST_DISPLAY_NAME = "Individual";

    /**
     * Registered on the zoom coordinator in connectUpZoomViews, and pushes the coordinator's range
     * into the text field.
     */
    private final ZoomChangeListener zoomChangeListener = new ZoomChangeListener();
    private final DataChunkLoadedVisitor dataChunkLoadedVisitor = new DataChunkLoadedVisitor();

    /**
     * Shared with the moving-average panel and the cell renderer, which read currentDisplayMode
     * from this same object when changeDisplayMode sets it.
     */
    private final AggViewRenderOptions renderOptions = new AggViewRenderOptions();

    private final JTextField genomeZoomTextField = new JTextField();
    private final JPanel migWrappedLocationPanel = new JPanel(new BorderLayout());
    /**
     * The tracks card layout and the vertical scroll card layout use the same card ids and are
     * always switched together, so each track view is shown with its own scroll bar.
     */
    private final CardLayout tracksCardLayout = new CardLayout();
    private final CardLayout vertScrollCardLayout = new CardLayout();
    private final JPanel tracksCardPanel = new JPanel(tracksCardLayout);
    private final JPanel vertScrollCardPanel = new JPanel(vertScrollCardLayout);
    private final BdStatusBar progressBar = new BdStatusBar();

    /**
     * Each action toggles its own mode through toggleDisplayMode, and respondToViewChanges later
     * syncs its check state with whichever mode won.
     */
    private final ChangeAggViewOptionAction showProbesAction =
            new ChangeAggViewOptionAction(AggViewDisplayMode.CNPROBES, this::toggleDisplayMode);

    private final ChangeAggViewOptionAction showZygosityProbesAction =
            new ChangeAggViewOptionAction(AggViewDisplayMode.ZYGOSITYPROBES, this::toggleDisplayMode);

    private final ChangeAggViewOptionAction showMovAvgAction =
            new ChangeAggViewOptionAction(AggViewDisplayMode.MOVING_AVERAGES, this::toggleDisplayMode);

    //Constructor populated fields
    private final NewHomePanel homePanel;
    private final JMenuBar menuBar;
    private final MovAvgTrackPanel movAvgTrackPanel;

    //Loaded in setSamples(...)
    private RegionSearchService regionSearchService = null;
    private ViewZoomCoordinator zoomCoordinator = null;
    private AggViewProbesLoader probesLoader = null;
    private Map<Sample, AggViewSample> avSampleProfiles = null;
    private ImmutableAggViewListModel<Sample> listModel = null;

    //Populated when the samples are set
    private InsertionDeletionListDisplay listDisplay;
    private JScrollBar samplesGenomeScrollBar;
    private JSlider cellHeightSlider;

    /**
     * Builds only the menu bar and the moving-average panel here; no child is added until
     * setSamples lays the panel out.
     */
    AggViewMasterPanel(NewHomePanel homePanel) {
        this.homePanel = homePanel;
        this.menuBar = new AggViewMenuBar(
                this,
                genomeZoomTextField,
                new ResetViewAction(),
                showProbesAction,
                showZygosityProbesAction,
                showMovAvgAction);
        this.movAvgTrackPanel = new MovAvgTrackPanel(renderOptions);

        this.genomeZoomTextField.addActionListener(new GenomeZoomTextFieldListener());
    }

    @Override
    public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(
                RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(
                RenderingHints.KEY_STROKE_CONTROL,
                RenderingHints.VALUE_STROKE_PURE);
        g2.setRenderingHint(
                RenderingHints.KEY_COLOR_RENDERING,
                RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g2.setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(
                RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        super.paintComponent(g2);
    }

    /**
     * The height subtracts the progress bar, the slider and the horizontal scroll bar, which are
     * the last rows of the layout, so the image is cropped just above them. For example, an 800 px
     * panel with a 20 px progress bar, a 40 px slider and a 15 px scroll bar gives a 725 px image.
     * Those controls are hidden only while painting and are shown again afterwards.
     */
    BufferedImage createImage() {
        int contentHeight = getHeight() - progressBar.getHeight() - cellHeightSlider.getHeight() - samplesGenomeScrollBar.getHeight();
        BufferedImage image = new BufferedImage(getWidth(), contentHeight, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        toggleVisibilityForPrinting(false);
        paint(g);
        toggleVisibilityForPrinting(true);
        g.dispose();
        return image;
    }

    /**
     * On restore, the samples' vertical scroll bar and the cell-height slider come back only when
     * the current mode uses the samples card, which matches the rule in changeDisplayMode.
     */
    private void toggleVisibilityForPrinting(boolean shouldShow) {
        progressBar.setVisible(shouldShow);
        samplesGenomeScrollBar.setVisible(shouldShow);
        boolean showSamplesControls = shouldShow
                && (renderOptions.currentDisplayMode.getTracksLayoutCard() == TracksLayoutCard.SAMPLES);
        listDisplay.verticalScrollBar.setVisible(showSamplesControls);
        cellHeightSlider.setVisible(showSamplesControls);
    }

    /**
     * The region search service is created first because the zoom listener formats ranges with it.
     * The moving-average panel needs the coordinator's interval model, so it is set up after the
     * coordinator. A null or empty sample list throws IllegalStateException from setupSamples.
     */
    void setSamples(OrganismInfo organism, List<AggViewSample> avSamples) {
        this.regionSearchService = new RegionSearchService(organism);
        this.zoomCoordinator = createSceneAndLayoutPanels(organism, avSamples);
        movAvgTrackPanel.setSamples(organism, avSamples, zoomCoordinator.getIntervalModel());
        this.probesLoader = new AggViewProbesLoader(organism, this);
        this.probesLoader.addDataChunkLoadedListener(this::dataChunkLoaded);
        revalidate();
    }

    // region nested class for dealing with probes
    private void dataChunkLoaded() {
        TracksLayoutCard card = renderOptions.currentDisplayMode.getTracksLayoutCard();
        card.accept(dataChunkLoadedVisitor);
    }

    private class DataChunkLoadedVisitor implements TracksLayoutCard.Visitor {

        /**
         * Fires a contents-changed event so the list redraws its cells with the newly loaded probe
         * data; the check skips this when no list has been built.
         */
        @Override
        public void visitSamples() {
            if (listModel != null) {
                listModel.triggerRepaint();
            }
        }

        @Override
        public void visitMovingAverages() {
            // Rescales the moving-average plot's y range to the probes loaded so far.
            movAvgTrackPanel.fitYRangeToProbes();
        }
    }
    //endregion

    // region toggles
    private void toggleDisplayMode(AggViewDisplayMode displayMode) {
        if (renderOptions.currentDisplayMode != displayMode) {// Show probes
            changeDisplayMode(displayMode);
        } else {// Hide probes
            changeDisplayMode(AggViewDisplayMode.CALLS);
        }
    }

    /**
     * The mode is stored before anything else so that the renderers and the loader callbacks see
     * the new mode. The load covers only the coordinator's current low to high range for every
     * sample profile. The immediate repaint or refit then shows whatever data is already present,
     * and later chunks arrive through dataChunkLoaded.
     */
    private void changeDisplayMode(AggViewDisplayMode mode) {
        // Update rendering options.
        renderOptions.currentDisplayMode = mode;
        TracksLayoutCard card = mode.getTracksLayoutCard();

        if (mode.isProbesConsumer()) {
            ProgressAdapter progress = new ProgressAdapter(progressBar, true, true);
            probesLoader.load(
                    mode,
                    zoomCoordinator.getLow(),
                    zoomCoordinator.getHigh(),
                    avSampleProfiles.values(),
                    progress);
        }

        // Tell components the display mode has changed.
        if ((card == TracksLayoutCard.SAMPLES) && (listModel != null)) {
            listModel.triggerRepaint();
        }
        if (card == TracksLayoutCard.MOVING_AVERAGES) {
            movAvgTrackPanel.fitYRangeToProbes();
        }

        tracksCardLayout.show(tracksCardPanel, card.getCardId());
        vertScrollCardLayout.show(vertScrollCardPanel, card.getCardId());

        // Reevaluate whether it should be possible to update cell heights.
        boolean isSamplesCard = (card == TracksLayoutCard.SAMPLES);
        // The slider and the list's scroll bar control the samples list only, so they are hidden
        // for the moving-averages card.
        listDisplay.verticalScrollBar.setVisible(isSamplesCard);
        cellHeightSlider.setVisible(isSamplesCard);

        // Update state of CHECK BOX menu items.
        showProbesAction.respondToViewChanges(mode);
        showZygosityProbesAction.respondToViewChanges(mode);
        showMovAvgAction.respondToViewChanges(mode);
    }
    //endregion

    // region nested classes for dealing with the zoom location panel
    private class GenomeZoomTextFieldListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // The user has edited the zoom range text field
            String text = genomeZoomTextField.getText();
            // Text that the region search service rejects gives null, so the zoom stays unchanged
            // and the field keeps the user's text.
            ZoomRange zoomRange = zoomRangeFromString(text);
            if (zoomRange != null) {
                zoomCoordinator.setInterval(zoomRange.low, zoomRange.high);
            }
        }
    }

    /**
     * After zooming out fully, the moving-average plot is refit because its y range was fitted to
     * the probes of the earlier, narrower range. The null check lets this action run before any
     * samples are set.
     */
    private class ResetViewAction extends AbstractAction {

        ResetViewAction() {
            super("Reset View");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (zoomCoordinator != null) {
                zoomCoordinator.zoomOutMax();
            }

            TracksLayoutCard card = renderOptions.currentDisplayMode.getTracksLayoutCard();
            if (card == TracksLayoutCard.MOVING_AVERAGES) {
                movAvgTrackPanel.fitYRangeToProbes();
            }

            repaint();
        }
    }

    private class ZoomChangeListener implements ChangeListener {

        @Override
        public void stateChanged(ChangeEvent e) {
            // Setting the text does not loop back into GenomeZoomTextFieldListener, because a
            // JTextField fires its action only when the user presses Enter.
            if (zoomCoordinator != null) {
                // This is called when the user changes zoom location from indirect sources (such as: changing the position
                // of visible range bar on the scene panel).
                // Update text field with changed zoom.
                String text = zoomRangeAsString(zoomCoordinator.getLow(), zoomCoordinator.getHigh());
                genomeZoomTextField.setText(text);
            }
        }
    }

    /**
     * Genome positions as returned by the region search service, held as doubles for
     * ViewZoomCoordinator.setInterval.
     */
    private static class ZoomRange {

        final double low;
        final double high;

        ZoomRange(double low, double high) {
            this.low = low;
            this.high = high;
        }
    }

    /**
     * Any IllegalArgumentException from parsing, which includes NumberFormatException, becomes
     * null and means the text is ignored.
     */
    private ZoomRange zoomRangeFromString(String text) {
        try {
            Pair<Double, Double> range = regionSearchService.rangeStringToGenomePosition(text);
            return new ZoomRange(range.first, range.second);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private String zoomRangeAsString(double low, double high) {
        return regionSearchService.genomeRangeToString(low, high);
    }
    //endregion

    // This is a quick hack to get the list to repaint.  But it breaks
    // the ListModel abstraction becuase there could be somethin besides
    // the renderer that needs to repaint.
    static class ImmutableAggViewListModel<T> extends AbstractListModel<T> {

        private final List<T> elements;

        ImmutableAggViewListModel(List<T> elements) {
            this.elements = new ArrayList<>(elements);
        }

        @Override
        public T getElementAt(int index) {
            return elements.get(index);
        }

        @Override
        public int getSize() {
            return elements.size();
        }

        void triggerRepaint() {
            fireContentsChanged(this, 0, getSize());
        }
    }

    /**
     * A LinkedHashMap keeps the input order, so the list rows follow avSamples. If two entries
     * share a Sample, the later one replaces the earlier but keeps the first one's position, so
     * each sample appears once.
     */
    private Map<Sample, AggViewSample> getAVSampleProfiles(List<AggViewSample> avSamples) {
        Map<Sample, AggViewSample> result = new LinkedHashMap<>();
        for (AggViewSample avSample : avSamples) {
            Sample key = avSample.sample;
            result.put(key, avSample);
        }
        return result;
    }

    /**
     * The steps depend on their order: setupSamples fills avSampleProfiles, the next step builds
     * listModel, listDisplay, the scroll bar and the slider, the wiring step uses those, and the
     * layout step adds them all.
     */
    private ViewZoomCoordinator createSceneAndLayoutPanels(OrganismInfo organism, List<AggViewSample> avSamples) {
        List<Sample> samples = setupSamples(avSamples);
        ScenePanels scenePanels = createSceneElementsAndPanels(organism, samples);
        ViewZoomCoordinator zoomCoordinator = connectUpZoomViews(organism, scenePanels);
        addPanelsToMasterLayout(scenePanels);
        return zoomCoordinator;
    }

    private List<Sample> setupSamples(List<AggViewSample> avSamples) {
        // Fails fast, because the later steps need at least one sample.
        if ((avSamples == null) || avSamples.isEmpty()) {
            throw new IllegalStateException("no avSamples");
        }

        avSampleProfiles = getAVSampleProfiles(avSamples);
        return new ArrayList<>(avSampleProfiles.keySet());
    }

    @EqualsAndHashCode
    @Getter
    @ToString
    @RequiredArgsConstructor
    private static final class ScenePanels {

        private final ViewLocationPanel locationPanel;
        private final AggViewListCellRenderer cellRenderer;
        private final JPanel horizontalLine;
    }

    private ScenePanels createSceneElementsAndPanels(OrganismInfo organism, List<Sample> samples) {
        ChromosomeInfo[] chromosomes = organism.chromosomes();

        listModel = new ImmutableAggViewListModel<>(samples);

        MarkModel markModel = new MarkModel();
        // One background element is shared by the location panel and the cell renderer, so both
        // draw the same genome background and marks from one MarkModel.
        GenomeBackgroundElement genomeBackgroundElement = new GenomeBackgroundElement(organism, markModel, false);

        ViewLocationPanel locationPanel = new ViewLocationPanel(chromosomes, organism.boundaries(), genomeBackgroundElement, true);
        AggViewListCellRenderer cellRenderer = new AggViewListCellRenderer(organism, avSampleProfiles, LEFT_LABEL_INSET, genomeBackgroundElement, renderOptions);
        listDisplay = new InsertionDeletionListDisplay(LIST_DISPLAY_NAME, listModel, INITIAL_CELL_HEIGHT, cellRenderer);

        // A one-pixel gray separator that is placed under the location panel.
        JPanel horizontalLine = new JPanel();
        horizontalLine.setMinimumSize(new Dimension(0,1));
        horizontalLine.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
        horizontalLine.setBackground(Color.GRAY);

        samplesGenomeScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
        cellHeightSlider = new JSlider(MIN_CELL_HEIGHT, MAX_CELL_HEIGHT, INITIAL_CELL_HEIGHT);

        return new ScenePanels(
                locationPanel,
                cellRenderer,
                horizontalLine);
    }

    private ViewZoomCoordinator connectUpZoomViews(OrganismInfo organism, ScenePanels scenePanels) {
        ViewLocationPanel locationPanel = scenePanels.getLocationPanel();
        AggViewListCellRenderer cellRenderer = scenePanels.getCellRenderer();

        // Every slider move sets the list's cell height directly.
        cellHeightSlider.addChangeListener(e -> listDisplay.setCellHeight(cellHeightSlider.getValue()));

        // One coordinator spans the whole genome size, and the location panel tools and the list
        // zoom tool both drive its interval model, so zooming in either view moves the other.
        ViewZoomCoordinator zoomCoordinator = new ViewZoomCoordinator(organism.genomeSize());
        locationPanel.setupToolManager(zoomCoordinator.getIntervalModel());
        ZoomTool listZoom = cellRenderer.setupZoomToolManager(zoomCoordinator.getIntervalModel());

        // Hook the mouse clicks on the list itself, primarily for popups.
        AggViewMouseListener customMouseAdapter = new AggViewMouseListener(
                homePanel,
                listDisplay,
                listModel,
                LEFT_LABEL_INSET,
                listZoom.getCursor());
        listDisplay.list.addMouseListener(customMouseAdapter);
        listDisplay.list.addMouseMotionListener(customMouseAdapter);
        //this forwarder is here to let the Event pass thru to the tracks, so they can handle drags & util.
        AggViewMouseListener.MouseEventForwarder forwarder = new AggViewMouseListener.MouseEventForwarder(listDisplay.renderer);
        listDisplay.list.addMouseListener(forwarder);
        listDisplay.list.addMouseMotionListener(forwarder);

        // The scroll bar shares the coordinator's bounded range model, so scrolling pans the
        // zoomed range.
        samplesGenomeScrollBar.setModel(zoomCoordinator.getBoundedRangeModel());
        zoomCoordinator.addChangeListener(zoomChangeListener);
        zoomCoordinator.addView(locationPanel.getView());
        zoomCoordinator.addView(listDisplay.view());
        zoomCoordinator.addView(movAvgTrackPanel.getPlotView());
        // Each registered view, and this panel, is updated from the one coordinator when the
        // interval changes.
        zoomCoordinator.addRepaintComponent(this);
        return zoomCoordinator;
    }

    private void addPanelsToMasterLayout(ScenePanels scenePanels) {
        // Clearing everything first lets a repeated setSamples rebuild the layout without adding
        // duplicate children.
        migWrappedLocationPanel.removeAll();
        removeAll();

        ViewLocationPanel locationPanel = scenePanels.getLocationPanel();
        JPanel horizontalLine = scenePanels.getHorizontalLine();

        tracksCardPanel.removeAll();
        tracksCardPanel.add(listDisplay.main, TracksLayoutCard.SAMPLES.getCardId());
        tracksCardPanel.add(movAvgTrackPanel, TracksLayoutCard.MOVING_AVERAGES.getCardId());

        vertScrollCardPanel.removeAll();
        vertScrollCardPanel.add(listDisplay.verticalScrollBar, TracksLayoutCard.SAMPLES.getCardId());
        vertScrollCardPanel.add(movAvgTrackPanel.getVertScrollBar(), TracksLayoutCard.MOVING_AVERAGES.getCardId());

        String layoutConstraints = "insets 0,gap 0,fill";
        // Three columns: the fixed label column, the growing genome column and a third column for
        // the vertical scroll card. There are no gaps, so the track area lines up with the
        // location panel.
        String colConstraints = "[" + LEFT_LABEL_INSET + "!]0[grow,fill]0[]";
        String rowConstraints = "[]";
        setLayout(new MigLayout(layoutConstraints, colConstraints, rowConstraints));

        add(menuBar, "span 3,growx,wrap");

        migWrappedLocationPanel.add(locationPanel, BorderLayout.CENTER);

        // Skipping the label column puts the location panel, the separator and the horizontal
        // scroll bar under the genome column only.
        add(migWrappedLocationPanel,        "skip 1, wrap");
        add(horizontalLine,               "skip 1,wrap");
        // The tracks span the label and genome columns, because the list cells draw their own
        // labels inside the label inset.
        add(tracksCardPanel, "span 2,push,grow");
        add(vertScrollCardPanel, "hidemode 0,pushy,growy,wrap");
        add(samplesGenomeScrollBar,         "skip 1,wrap");
        // With hidemode 2 the slider takes up no space while it is hidden for the moving-averages
        // card.
        add(cellHeightSlider,               "hidemode 2,span 3,growx,wrap");
        add(progressBar,                "span 3,growx,wrap");

        revalidate();
    }
}
