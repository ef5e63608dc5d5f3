/*
 * Shows a whole-genome plot of one sample's probe values, with an optional SNP/BAF plot beneath it
 * that is tied to the main plot's view, plus a report image built from the same data. Each plot's
 * content is a list of view elements built by createProbesScene or createSnpScene. Building a
 * scene also replaces the shared scatter element and color/visibility state fields, and both
 * setPreferences methods later push track settings into those fields. The constructor and
 * updateProbes rebuild every child through initComponents, and initPlotControls installs the zoom,
 * selection and pan tools. setPreferences(Trax, PrefTree) must run before wheel scrolling or a
 * scale change, because both look up tracks in trax.
 */
package bd.nexus.view.cn.drilldown.genomeview;

import bd.domainentities.core.Sample;
import bd.nexus.DNAProcessingType;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.view.InsetToolManager;
import bd.nexus.view.cn.RegionSearchService;
import bd.nexus.view.cn.drilldown.ChromosomeScatterPlotPanel;
import bd.nexus.view.cn.drilldown.GenomeScatterElementable;
import bd.nexus.view.cn.drilldown.HScrollbar;
import bd.nexus.view.cn.drilldown.ProbeTrackVisualization;
import bd.nexus.view.cn.drilldown.SamplePlotData;
import bd.nexus.view.cn.drilldown.VScrollbar;
import bd.nexus.view.cn.drilldown.densityplot.DensityPlotElementFactory;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginProbeColors;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.track.PlotTrackState;
import bd.nexus.view.track.ToggleButton;
import bd.nexus.view.track.TrackState;
import bd.nexus.view.track.TrackView;
import bd.nexus.view.track.Trax;
import bd.nexus.view.track.ViewerPanelTrackView;
import bd.uiutil.UIResources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.nexus.ui.vis.CallBarsViewElement;
import legacy.bd.nexus.ui.vis.ZygosityBarsViewElement;
import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.continuous.BasicYAxisBorder;
import legacy.bd.ui.continuous.BoundedLineElement;
import legacy.bd.ui.continuous.ColorRef;
import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.LabeledXAxisBorder;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.View;
import legacy.bd.ui.continuous.ViewCoordinator;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.event.ContinuousMouseAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.tool.PanTool;
import legacy.bd.ui.continuous.tool.SelectionTool;
import legacy.bd.ui.continuous.tool.ToolManager;
import legacy.bd.ui.continuous.tool.ZoomTool;
import legacy.bd.util.DataCheckException;

import net.miginfocom.swing.MigLayout;

public class GenomeViewPanel extends JPanel {
    /**
     * Half-transparent yellow fill for regions passed to setSelection; createProbesScene draws
     * these last so they sit after all data elements.
     */
    private static final Color SELECTION_COLOR = new Color(1f, 1f, 0f, 0.5f);
    /**
     * clearDiploidRegions finds the diploid overlays by reference equality with this exact Color
     * instance, so every diploid overlay must be built with this constant rather than an equal new
     * Color.
     */
    private static final Color DIPLOID_COLOR = new Color(1f, 0.8f, 1f, 0.5f);
    private static final float REPORT_FONT_SIZE = 10.0f;
    /**
     * Left plot inset in pixels, also used as the horizontal scrollbar's left margin so the
     * scrollbar lines up with the plot area; the report reduces it by 30 (to 40) to make room for
     * its y label column.
     */
    private static final int LEFT_INSET = 70;
    private static final int RIGHT_INSET = 15;
    /**
     * Preferred width in pixels of the y-axis label column that YLabelWrapperPanel puts to the
     * left of each report plot.
     */
    private static final int REPORT_Y_LABEL_WIDTH = 25;
    /**
     * Kept in a field so one listener instance exists; updateProbes registers it on each new
     * plotData for the "scale" property.
     */
    private final ChangeListener scaleChangeListener = this::plotDataScaleChanged;
    private final List<SelectionListener> selectionListeners = new ArrayList<>();
    /**
     * Regions drawn in DIPLOID_COLOR; addDiploidRegions appends to this list, clearDiploidRegions
     * empties it, and createProbesScene re-adds their overlays on every rebuild while it is
     * non-empty.
     */
    private final List<ChromosomeRegion> diploidRegions = new ArrayList<>();
    /**
     * The region list last passed to setSelection; createProbesScene redraws it on top of each
     * rebuilt scene.
     */
    private final List<ChromosomeRegion> selectedRegions = new ArrayList<>();
    /**
     * Reused storage for the selection tool's rectangle; currentSelection either points at this
     * object or is null.
     */
    private final Rectangle2D currentSelectionRect = new Rectangle2D.Double();
    private final FileProcessingType fileProcessingType;
    private final DNAProcessingType dnaProcessingType;
    private final Sample sample;
    private final SampleTypeModel sampleTypeModel;
    /**
     * The plot data, organism and segment fields are not final because updateProbes swaps them in
     * before rebuilding the panel.
     */
    private SamplePlotData plotData;
    private OrganismInfo organism;
    private ValuedGenome<Double> segments;
    private ValuedGenome<Double> snpSegments;
    private Trax trax;
    private ZoomTool scatterHorizontalZoom;
    private Action scatterZoomAction;
    private Action scatterHorizontalZoomAction;
    private SelectionTool scatterSelectionTool;
    private Action scatterSelectionAction;
    private Action scatterPanAction;
    private ToggleButton lrCnToggle;
    private ViewerPanel scatterPanel;
    private ViewerPanel snpPanel;
    /**
     * Replaced each time a scene is built, so setPreferences must run after a rebuild for the new
     * element to receive the track's colors.
     */
    private GenomeScatterElementable scatterElement;
    private GenomeScatterElementable snpScatterElement;
    private List<ViewElement> probesScene;
    /**
     * The state objects below are created during scene building and later mutated in place by
     * setPreferences; they stay null until the matching track state exists.
     */
    private ProbeMovingAverageState probeMovingAverageState;
    private ColorVisibilityState segmentState;
    private ColorVisibilityState snpSegmentState;
    private ColorVisibilityState probeScatterState;
    private ColorVisibilityState snpProbeScatterState;
    private Rectangle2D currentSelection;
    /**
     * Chooses between a point scatter and a density element in createGenomeScatterElementable.
     */
    private ProbeTrackVisualization probeTrackVisualization = ProbeTrackVisualization.getDefaultValue();
    /**
     * When true, probe scatter elements get a color state whose color is null instead of the
     * track's probe color; read from PrefTree in setPreferences.
     */
    private boolean isRainbowColoring = true;
    /**
     * Null until setPreferences finds a PlotTrackState for the track; while null, the plots use
     * the default y ranges of -3..3 for probes and 0..1 for the SNP plot, and omit segments and
     * the moving average.
     */
    private PlotTrackState probesPlotTrackState = null;
    private PlotTrackState bafPlotTrackState = null;

    /**
     * Builds the UI at once, with default ranges because no track state exists yet; the mouse
     * listener forwards presses to the LR/CN toggle that paintComponent draws.
     */
    public GenomeViewPanel(Sample sample, SampleTypeModel stm, SamplePlotData plotData, OrganismInfo organism,
                           FileProcessingType fileProcessingType, DNAProcessingType dnaProcessingType,
                           ValuedGenome<Double> segments, ValuedGenome<Double> snpSegments) {
        this.sample = sample;
        this.sampleTypeModel = stm;
        this.fileProcessingType = fileProcessingType;
        this.dnaProcessingType = dnaProcessingType;
        this.plotData = plotData;
        this.organism = organism;
        this.segments = segments;
        this.snpSegments = snpSegments;
        addMouseListener(new LrCnToggleMouseListener());
        initComponents();
    }

    /**
     * removeAll discards the old children, and initComponents builds new ones; the track state
     * fields survive, so the new panels reuse the previously applied y ranges.
     */
    public void updateProbes(SamplePlotData plotData, OrganismInfo organism, ValuedGenome<Double> segments,
                             ValuedGenome<Double> snpSegments) {
        removeAll();
        this.plotData = plotData;
        // The scale listener is added to the incoming plotData here; the constructor does not
        // register it.
        plotData.addChangeListener(this.scaleChangeListener, "scale");
        this.organism = organism;
        this.segments = segments;
        this.snpSegments = snpSegments;
        this.initComponents();
        // Both tool fields are assigned only in initPlotControls, so this block is skipped until
        // that has run at least once (it does not run when the panel has nothing to plot).
        if(scatterSelectionTool != null && scatterHorizontalZoom != null) {
            //adjust tool buttons
            int toolSelection = scatterSelectionTool.isEnabled() ? 0 :
                    (scatterHorizontalZoom.isEnabled() ? 1 : 2);
            // Maps the enabled tool to a selection call: 0 is the selection tool, 1 is horizontal
            // zoom, and anything else falls to pan.
            switch(toolSelection) {
                case 0:
                    selectSelectionTool();
                    break;
                case 1:
                    selectZoomTool();
                    break;
                case 2:
                    selectPanTool();
                    break;
            }
        }
    }

    /**
     * Only the main probes scene is rebuilt here; the SNP panel keeps its current scene.
     */
    private void plotDataScaleChanged(ChangeEvent changeEvent) {
        probesScene = createProbesScene(organism, plotData);
        scatterPanel.setScene(new SceneElement(probesScene));
        // Rebuilding the scene created a fresh scatter element and fresh state objects, so track
        // preferences are applied to them again on a later event-queue turn; this needs trax to
        // have been set by setPreferences(Trax, PrefTree).
        SwingUtilities.invokeLater(() -> {
            probesPlotTrackState = setPreferences(trax.findTrack("Probes"),
                    scatterPanel, scatterElement, probeMovingAverageState, segmentState, probeScatterState);
            bafPlotTrackState = setPreferences(trax.findTrack("BAF"),
                    snpPanel, snpScatterElement, null, snpSegmentState, snpProbeScatterState);
            revalidate();
        });
    }

    /**
     * The order matters: probesScene must exist before createScatterPanel uses it, and
     * scatterPanel must be assigned before createSnpPanel couples the SNP view to it.
     */
    private void initComponents() {
        setBackground(Color.white);
        setLayout(new MigLayout("fill"));
        // The top and bottom values match the insets passed to addScrollbars below, so each
        // vertical scrollbar spans the same height as its plot area.
        Insets scatterInsets = new Insets(15, LEFT_INSET, 30, RIGHT_INSET);
        Insets snpInsets = new Insets(10, LEFT_INSET, 10, RIGHT_INSET);

        // Fraction of height for the SNP plot, for example a 30 percent option gives 0.3 and the
        // probe plot gets the remaining 0.7.
        double bafPlotRelHeight = getBafPlotRelHeight();

        boolean shouldShowScatterPlot = shouldShowScatterPlot();
        // With the option at exactly 10 percent the fraction is 0.1, which fails the greater-than
        // test, so the SNP plot is hidden.
        boolean shouldShowSnpPlot = shouldShowSnpPlot(bafPlotRelHeight);

        JPanel mainPlotsPanel;
        probesScene = createProbesScene(organism, plotData);

        float fontSize = UIResources.getPrefTrackAndCircosFont().getSize();

        // The scatter panel is always created, even when it is not shown, because getScatterPanel,
        // setSelection and the report rely on it.
        scatterPanel = createScatterPanel(scatterInsets, fontSize);

        if (shouldShowSnpPlot) {
            snpPanel = createSnpPanel(snpInsets, fontSize);
            snpPanel.addMouseWheelListener(this::mouseWheelMoved);
        } else {
            snpPanel = null;
        }

        // Neither plot has data yet, so a placeholder message fills the panel and no tools are
        // installed.
        if (!shouldShowScatterPlot && !shouldShowSnpPlot) {
            JPanel messagePanel = createProbesLoadingMessagePanel();
            add(messagePanel, "span,grow,wrap");
        } else {
            // We ignore the BAF Percent setting if there's no SNP to show.

            JPanel scrollingScatterPanel = addScrollbars(scatterPanel, false, 15, 30);

            if (shouldShowSnpPlot) {
                JPanel scrollingSnpPanel = addScrollbars(snpPanel, true, 10, 10);

                mainPlotsPanel = createBothPlotsPanel(bafPlotRelHeight, scrollingScatterPanel, scrollingSnpPanel);
            } else {
                mainPlotsPanel = scrollingScatterPanel;
            }

            add(mainPlotsPanel, "gapleft 40, span, grow, wrap");

            // Tools are installed only when at least one plot is shown, which is why the tool
            // fields can stay null.
            initPlotControls(scatterInsets);
        }
    }

    /**
     * Converts the display option percentage to a fraction by dividing by 100; no clamping is done
     * here.
     */
    private double getBafPlotRelHeight() {
        DoubleModel bAllHeight = DisplayOptions.getInstance().getBallPlotPercentModel();
        return bAllHeight.getValue() / 100;
    }

    /**
     * Same visibility tests that initComponents uses, but re-read from the current data and option
     * value.
     */
    public boolean shouldBeShown() {
        return shouldShowScatterPlot() || shouldShowSnpPlot(getBafPlotRelHeight());
    }

    private boolean shouldShowScatterPlot() {
        // The probe plot is worth showing if copy number values exist or at least one segment is
        // present.
        return plotData.getCnValues() != null || hasSegments();
    }

    private boolean shouldShowSnpPlot(double bafPlotRelHeight) {
        return plotData.getSnpValues() != null && bafPlotRelHeight > 0.1;
    }

    private boolean hasSegments() {
        return segments != null && segments.size() > 0;
    }


    /**
     * Unlike the probe plot, the SNP plot rescales on any wheel movement, without a Control key
     * check; it keeps the BAF track's own viewer panel in step, assuming that track is a
     * ViewerPanelTrackView.
     */
    private void mouseWheelMoved(MouseWheelEvent mouseWheelEvent) {
        TrackView bafTrackView = trax.findTrack("BAF");
        ViewerPanel bafTrackPanel = ((ViewerPanelTrackView)bafTrackView).getViewerPanel();
        doMouseWheel(snpPanel, bafTrackPanel, mouseWheelEvent);
    }

    private JPanel createProbesLoadingMessagePanel() {
        JPanel messagePanel = new JPanel();
        messagePanel.setLayout(new MigLayout("align center bottom"));
        messagePanel.setBackground(Color.WHITE);
        JLabel label = new JLabel("Loading Probes...");
        messagePanel.add(label);
        return messagePanel;
    }

    /**
     * Builds fresh panels at the report font size instead of reusing the on-screen ones; the left
     * insets are 30 pixels narrower because the y label column takes that space when both plots
     * are shown.
     */
    private JPanel createMainDataPanelForReport() {
        Insets scatterInsets = new Insets(15, LEFT_INSET - 30, 30, RIGHT_INSET);
        Insets snpInsets = new Insets(10, LEFT_INSET - 30, 10, RIGHT_INSET);

        double bafPlotRelHeight = getBafPlotRelHeight();
        JPanel mainPlotsPanel;

        if (shouldShowSnpPlot(bafPlotRelHeight)) {
            ViewerPanel reportScatterPanel = createScatterPanel(scatterInsets, REPORT_FONT_SIZE);
            // Copies the on-screen y span into the report plot so the image matches what the user
            // sees; this branch reads scatterPanel, snpPanel and lrCnToggle, so all three must be
            // set.
            applyYAxisRange(scatterPanel, reportScatterPanel);

            ViewerPanel reportSnpPanel = createSnpPanel(snpInsets, REPORT_FONT_SIZE);
            applyYAxisRange(snpPanel, reportSnpPanel);

            JPanel yLabelScatterPanel = new YLabelWrapperPanel(lrCnToggle.getSelectedLabel(),
                    reportScatterPanel, REPORT_FONT_SIZE);
            JPanel yLabelSnpPanel = new YLabelWrapperPanel("BAF", reportSnpPanel, REPORT_FONT_SIZE);

            mainPlotsPanel = createBothPlotsPanel(bafPlotRelHeight, yLabelScatterPanel, yLabelSnpPanel);
        } else if (shouldShowScatterPlot()) {
            // In the scatter-only branch the report plot takes its y limits from the track state
            // through createScatterPanel and gets no y label.
            mainPlotsPanel = createScatterPanel(scatterInsets, REPORT_FONT_SIZE);
        } else {
            mainPlotsPanel = new JPanel();
        }

        return mainPlotsPanel;
    }

    /**
     * Passes the source's max y and then its min y; the destination view takes the same vertical
     * span.
     */
    private void applyYAxisRange(ViewerPanel srcPlot, ViewerPanel destPlot) {
        Rectangle2D srcGlobalRect = srcPlot.getView().globalRect();
        destPlot.getView().setGlobalYRange(srcGlobalRect.getMaxY(), srcGlobalRect.getMinY());
    }

    /**
     * GridBag weights split the extra vertical space by the SNP fraction, for example 0.25 gives
     * the probe plot weight 0.75 at row 0 and the SNP plot 0.25 at row 1.
     */
    private JPanel createBothPlotsPanel(double bafPlotRelHeight, JPanel scatterPanel, JPanel snpPanel) {
        JPanel mainPlotsPanel = new JPanel(new GridBagLayout());
        mainPlotsPanel.setBackground(Color.WHITE);

        GridBagConstraints scatterConstraints = createConstraintsForPlotPanel(0, 1.0 - bafPlotRelHeight);
        GridBagConstraints snpConstraints = createConstraintsForPlotPanel(1, bafPlotRelHeight);

        mainPlotsPanel.add(scatterPanel, scatterConstraints);
        mainPlotsPanel.add(snpPanel, snpConstraints);
        return mainPlotsPanel;
    }

    /**
     * Both plots fill their cells and share width equally, in a single column.
     */
    private GridBagConstraints createConstraintsForPlotPanel(int gridy, double weighty) {
        GridBagConstraints gbc;
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = gridy;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = weighty;
        return gbc;
    }

    private void initPlotControls(Insets scatterInsets) {
        ToolManager scatterToolManager = new InsetToolManager(scatterPanel, scatterInsets);
        // The x interval runs from 0 to the genome size and bounds the zoom and pan tools on the
        // genome axis.
        ContinuousIntervalModel xInt = new ContinuousIntervalModel(0.0, 0.0, organism.genomeSize(), organism.genomeSize());
        ZoomTool scatterZoom = new ZoomTool(scatterPanel, true, xInt, true, null);
        scatterZoomAction = scatterToolManager.addTool(scatterZoom, "xy", scatterZoom.icon, scatterZoom.icon);

        // The second zoom tool is the horizontal-only variant, with centering turned on for x but
        // not for y.
        scatterHorizontalZoom = new ZoomTool(scatterPanel, true, xInt, false, null);
        scatterHorizontalZoom.setCentering(true, false);
        scatterHorizontalZoomAction = scatterToolManager.addTool(scatterHorizontalZoom, "x",
                scatterHorizontalZoom.icon, scatterHorizontalZoom.icon);

        scatterSelectionTool = new SelectionTool(scatterPanel);
        scatterSelectionAction = scatterToolManager.addTool(scatterSelectionTool, "selection",
                scatterSelectionTool.icon, scatterSelectionTool.icon);
        // The tool's rectangle is copied into currentSelectionRect, so later changes to the tool's
        // own object do not move the stored selection; null clears it.
        scatterSelectionTool.addSelectionListener(rect -> {
            if (rect == null) {
                currentSelection = null;
            } else {
                (currentSelection = currentSelectionRect).setRect(rect);
            }
        });

        // The pan tool has no toolbar button; it is reached only through selectPanTool, as is the
        // selection tool through selectSelectionTool.
        PanTool scatterPanTool = new PanTool(scatterPanel.getView(), true, xInt, false, null);
        scatterPanAction = scatterToolManager.addTool(scatterPanTool, "Pan", PanTool.icon, PanTool.icon);

        addListenersToScatterPanel(scatterToolManager);

        // Add buttons for zoom tools.
        JToolBar toolbar = new JToolBar();
        toolbar.setBackground(Color.WHITE);
        toolbar.setFloatable(false);
        toolbar.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 15));
        // Minimum height is 2.5 percent of the screen height, for example 27 pixels on a
        // 1080-pixel-high screen.
        toolbar.setMinimumSize(new Dimension(10,
                (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight() * .025)));

        JToggleButton horizZoomButton = new JToggleButton(ZoomTool.horIcon);
        horizZoomButton.setToolTipText("Horizontal Zoom");
        // Buttons forward their click events to the tool manager's actions, so the button and the
        // tool stay in step.
        horizZoomButton.addActionListener(e ->
                scatterHorizontalZoomAction.actionPerformed(e));
        toolbar.add(horizZoomButton);

        JToggleButton zoomButton = new JToggleButton(ZoomTool.bothIcon);
        zoomButton.addActionListener(e ->
                scatterZoomAction.actionPerformed(e));
        toolbar.add(zoomButton);
        // Below the plots, where it covers neither the LR/CN switch nor the plots' top.
        add(toolbar, "span");

        //at most one zoom selected; deselecting clears the group
        ButtonGroup bg = new ButtonGroup() {
            // A plain ButtonGroup ignores deselection and keeps the button on; this version clears
            // the whole group instead.
            @Override
            public void setSelected(ButtonModel model, boolean selected) {
                if (selected)
                    super.setSelected(model, true);
                else
                    clearSelection();
            }
        };
        bg.add(zoomButton);
        bg.add(horizZoomButton);
        // Starts with horizontal zoom active: doClick selects the button and fires its listener,
        // which runs the horizontal zoom action.
        horizZoomButton.doClick();
    }

    private void addListenersToScatterPanel(ToolManager scatterToolManager) {
        // The tool manager's painter becomes the top layer so tool feedback is drawn over the
        // scene, and the manager receives the panel's continuous mouse events.
        scatterPanel.setTopLayer(new SceneElement(new ViewElement[]{scatterToolManager.painter()}));
        scatterPanel.addContinuousMouseListener(scatterToolManager);

        // Holding Control while using the wheel rescales both this panel and the "Probes" track's
        // viewer panel through doMouseWheel.
        scatterPanel.addMouseWheelListener(e -> {
            if (e.isControlDown()) // if control-down w/ mouse wheel
                doMouseWheel(scatterPanel, ((ViewerPanelTrackView)trax.findTrack("Probes")).getViewerPanel(), e);
        });

        // Listen for the popup trigger to allow an option to add the current selection to the selection list.
        scatterPanel.addContinuousMouseListener(new ContinuousMouseAdapter() {
            public void mousePressed(ContinuousMouseEvent e) {
                // The menu appears only when the selection tool is active, a selection exists and
                // the pressed point lies inside that selection rectangle.
                if (e.isPopupTrigger() && scatterSelectionTool.isEnabled() &&
                        currentSelection != null && currentSelection.contains(e.getPoint())) {
                    Action addToSelectionAction = new AbstractAction("Add to Selection") {
                        public void actionPerformed(ActionEvent actionEvent) {
                            addCurrentSelection();
                        }
                    };
                    JPopupMenu menu = new JPopupMenu();
                    menu.add(addToSelectionAction);
                    menu.show(scatterPanel, e.screenX(), e.screenY());
                }
            }
        });
    }

    /**
     * Renders the report plots into a fixed 800 by 700 ARGB image.
     */
    public BufferedImage createImageForReport() {
        BufferedImage result = new BufferedImage(800, 700, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = (Graphics2D)result.getGraphics();

        JPanel mainPlotsPanel = createMainDataPanelForReport();

        mainPlotsPanel.setPreferredSize(new Dimension(800, 700));

        // An undecorated frame that is packed but never shown gives the panel a laid-out hierarchy
        // to paint; both the graphics context and the frame are disposed once the image is drawn.
        JFrame frame = new JFrame();
        frame.setUndecorated(true);
        frame.getContentPane().add(mainPlotsPanel);
        frame.pack();

        // paint the laid-out panel directly into the image
        mainPlotsPanel.paint(g2);

        g2.dispose();
        frame.dispose();

        return result;
    }

    /**
     * Each region becomes a filled rectangle whose x starts at the chromosome's genome offset plus
     * the region start, for example offset 250e6 and region 1e6..3e6 gives x 251e6 and width 2e6;
     * its y extent is copied from the scatter view's global rectangle as it is at build time.
     */
    private void addHighlightedViews(List<ViewElement> views, List<ChromosomeRegion> regionList, Color color) {
        for (ChromosomeRegion reg : regionList) {
            Rectangle2D r = scatterPanel.getView().globalRect();
            double offset = chrOffset(reg.chromosome());
            Rectangle2D.Double rect = new Rectangle2D.Double(offset + reg.start(), r.getY(), reg.end() - reg.start(), r.getHeight());
            views.add(new FilledShapeElement(rect, color));
        }
    }

    /**
     * Sums the lengths (maxEnd minus minStart) of all chromosomes before index chr, for example
     * chr 2 sums chromosomes 0 and 1; chr 0 gives 0.
     */
    private double chrOffset(int chr) {
        double result = 0;
        for (int i = 0; i < chr; i++) {
            ChromosomeInfo info = organism.getChromosome(i);
            result += info.maxEnd - info.minStart;
        }
        return result;
    }

    private ViewerPanel createScatterPanel(Insets insets, float fontSize) {
        // Defaults to -3..3 until a probes track state exists; the y-limit models are built with
        // the bounds -10 and 10.
        double plotMin = probesPlotTrackState == null ? -3.0 : probesPlotTrackState.plotMin;
        double plotMax = probesPlotTrackState == null ? 3.0 : probesPlotTrackState.plotMax;

        DoubleModel minModel = DoubleModel.vetoableLowerOnly(plotMin, -10.0);
        DoubleModel maxModel = DoubleModel.vetoableUpperOnly(plotMax, 10.0);

        ViewerPanel scatterPanel = new ViewerPanel(new SceneElement(probesScene), false, true);
        scatterPanel.setBackground(Color.white);
        scatterPanel.setPreferredYMin(minModel);
        scatterPanel.setPreferredYMax(maxModel);

        Border axes = createBorders(scatterPanel.getView(), insets, organism, true, fontSize);
        scatterPanel.setBorder(axes);
        // Preferred size is set to the maximum size so the layout lets the plot grow into all
        // available room.
        scatterPanel.setPreferredSize(scatterPanel.getMaximumSize());

        return scatterPanel;
    }

    private ViewerPanel createSnpPanel(Insets snpInsets, float fontSize) {
        ViewerPanel snpPanel = new ViewerPanel(createSnpScene(organism, plotData), false, true);
        snpPanel.setBackground(Color.white);

        // SNP values are fractions, so the default and bounding range is 0..1.
        double snpPlotMin = bafPlotTrackState == null ? 0.0 : bafPlotTrackState.plotMin;
        double snpPlotMax = bafPlotTrackState == null ? 1.0 : bafPlotTrackState.plotMax;

        DoubleModel snpMinModel = DoubleModel.vetoableLowerOnly(snpPlotMin, 0);
        DoubleModel snpMaxModel = DoubleModel.vetoableUpperOnly(snpPlotMax, 1);

        snpPanel.setPreferredYMin(snpMinModel);
        snpPanel.setPreferredYMax(snpMaxModel);
        Border snpAxes = createBorders(snpPanel.getView(), snpInsets, organism, false, fontSize);
        snpPanel.setBorder(snpAxes);

        // Couples the new SNP view to the current scatterPanel view; this reads the field, so
        // scatterPanel must already be assigned.
        ViewCoordinator coord = new ViewCoordinator(scatterPanel.getView(), true, false);
        coord.add(snpPanel.getView());
        return snpPanel;
    }

    /**
     * Wraps a plot with a vertical scrollbar on the right and, when includeX is set, a horizontal
     * scrollbar below; printing paints the plot panel directly.
     */
    private JPanel addScrollbars(ViewerPanel plotPanel, boolean includeX, int topInset, int bottomInset) {
        JPanel scroller = new JPanel() {
            @Override
            public void print(Graphics g) {
                plotPanel.paint(g); // print by painting the plot panel directly
            }
        };
        scroller.setLayout(new BorderLayout());
        scroller.add(plotPanel, BorderLayout.CENTER);
        scroller.setBackground(Color.white);

        // Maps the scrollbar's offset and size fractions onto the preferred width measured from x
        // 0, for example width 3e9, dx 0.25 and sx 0.5 give 0.75e9..2.25e9.
        HScrollbar hsb = !includeX ? null : new HScrollbar() {
            @Override
            public void onChange() {
                SettableView view = plotPanel.getView();
                Rectangle2D rect = plotPanel.preferredViewRectangle();
                double x1 = rect.getWidth() * getDx();
                double x2 = x1 + rect.getWidth() * getSx();
                view.setGlobalXRange(x1, x2);
            }
        };

        if (hsb != null) {
            JPanel insetsPanel = new JPanel();
            insetsPanel.setBackground(Color.white);
            insetsPanel.setBackground(Color.white);
            insetsPanel.setLayout(new BorderLayout());
            insetsPanel.setBorder(new EmptyBorder(0, LEFT_INSET, 0, 25));

            insetsPanel.add(hsb, BorderLayout.SOUTH);
            scroller.add(insetsPanel, BorderLayout.SOUTH);
        }

        // Same mapping in y, but offset from the preferred rectangle's y origin, for example
        // origin -3, height 6, dy 0.25 and sy 0.5 give -1.5..1.5.
        VScrollbar vsb = new VScrollbar() {
            @Override
            public void onChange() {
                SettableView view = plotPanel.getView();
                Rectangle2D rect = plotPanel.preferredViewRectangle();
                double y1 = rect.getY() + rect.getHeight() * getDy();
                double y2 = y1 + rect.getHeight() * getSy();
                view.setGlobalYRange(y1, y2);
            }
        };

        vsb.hasTopPivot = false;
        // Keeps the scrollbar thumbs in step with the view whenever the view changes; it does
        // nothing until the plot has elements to bound.
        ChangeListener listener = e -> {
            SettableView view = plotPanel.getView();
            if (plotPanel.elementsBoundingBox() == null) {
                return;
            }
            Rectangle2D rect = plotPanel.preferredViewRectangle();

            Rectangle2D g = view.globalRect();

            if (hsb != null) {
                hsb.setRect(g.getMinX(), g.getMaxX(), rect.getWidth());
            }

            double y1 = g.getY();
            double y2 = y1 + g.getHeight();
            // y1 and y2 may be inverted; normalize so that y1 <= y2
            double tmp = Math.min(y1, y2);
            y2 = Math.max(y1, y2);
            y1 = tmp;
            // For example, a view of -1.5..1.5 inside a preferred -3..3 gives 0.25 and 0.5.
            vsb.setRect((y1 - rect.getY()) / rect.getHeight(), (y2 - y1) / rect.getHeight());
        };
        plotPanel.getView().addChangeListener(listener);

        JPanel insetsPanel = new JPanel();
        insetsPanel.setBackground(Color.white);
        insetsPanel.setLayout(new BorderLayout());
        insetsPanel.setBorder(new EmptyBorder(topInset, 0, bottomInset, 0));
        insetsPanel.add(vsb, BorderLayout.EAST);
        scroller.add(insetsPanel, BorderLayout.EAST);
        // The vertical thumb starts covering the full range.
        vsb.setRect(0.0, 1.0);

        return scroller;
    }

    /**
     * Puts each chromosome label at the midpoint of its boundaries, so boundaries must hold one
     * more entry than chromosomes; for example 0, 100, 250 gives positions 50 and 175.
     */
    private Border createBorders(View view, Insets insets, OrganismInfo organism, boolean includeChromName, float fontSize) {
        double[] boundaries = organism.boundaries();
        ChromosomeInfo[] chromosomes = organism.chromosomes();
        double[] labelpositions = new double[chromosomes.length];
        String[] labels = new String[chromosomes.length];
        for (int i = 0; i < chromosomes.length; i++) {
            labelpositions[i] = (boundaries[i] + boundaries[i + 1]) / 2.0;
            if (includeChromName) {
                labels[i] = chromosomes[i].name;
                // Strips a leading "chr", so "chr7" is shown as "7"; the SNP plot passes false and
                // gets blank labels.
                if (labels[i].startsWith("chr")) {
                    labels[i] = labels[i].substring(3);
                }
            } else {
                labels[i] = "";
            }
        }

        return createLabeledXStandardYBorder(view, insets, labels, labelpositions, boundaries, fontSize);
    }

    /**
     * The y border takes the left and right insets, the x border takes the top and bottom, and the
     * y border is the outer one in the compound border; ticks on y are spaced about 30 pixels
     * apart.
     */
    private Border createLabeledXStandardYBorder(View view, Insets insets,
                                                 String[] xLabels, double[] xPositions, double[] xticks, float fontSize) {
        double yTickSpacing = 30;
        Insets yInsets = new Insets(0, insets.left, 0, insets.right);
        Insets xInsets = new Insets(insets.top, 0, insets.bottom, 0);

        LabeledXAxisBorder xb = new PlotPanelXBorder(xInsets, xLabels, xPositions, xticks, fontSize);
        BasicYAxisBorder yb = new PlotPanelYBorder(view, yInsets, yTickSpacing, fontSize);
        return BorderFactory.createCompoundBorder(yb, xb);
    }

    /**
     * Splits the genome-wide selection x range into one region per chromosome it touches, using
     * start as the running genome offset of each chromosome.
     */
    private void addCurrentSelection() {
        if (currentSelection != null) {
            double start = 0.0;
            double x1 = currentSelection.getX();
            double x2 = x1 + currentSelection.getWidth();
            List<ChromosomeRegion> result = new ArrayList<>();
            for (int i = 0; i < organism.chromosomes().length; i++) {
                ChromosomeInfo info = organism.getChromosome(i);
                // For example, with two chromosomes of lengths 100 and 150 starting at 0, a
                // selection 80..120 gives 80..100 on the first and 0..20 on the second, because x1
                // minus start (-20) is raised to minStart.
                if (x1 <= start + info.maxEnd && x2 >= start + info.minStart) {
                    try {
                        ChromosomeRegion reg = ChromosomeRegion.create(organism, info.name, Math.max(x1 - start, info.minStart), Math.min(x2 - start, info.maxEnd));
                        result.add(reg);
                    } catch (DataCheckException exc) {
                        // A region that fails creation checks is rethrown unchecked, which stops
                        // the loop and notifies no listener.
                        throw new RuntimeException(exc);
                    }
                }
                start += info.maxEnd - info.minStart;
            }
            // Listeners are told only when the selection overlaps at least one chromosome.
            if (result.size() > 0) {
                onAddSelection(result);
            }
        }
    }

    /**
     * Activates horizontal zoom, not the two-axis zoom; all three selectors are no-ops until
     * initPlotControls has created the actions, and they pass a null event.
     */
    public void selectZoomTool() {
        if(scatterHorizontalZoomAction != null)
            scatterHorizontalZoomAction.actionPerformed(null);
    }

    public void selectPanTool() { if(scatterPanAction != null) scatterPanAction.actionPerformed(null); }
    public void selectSelectionTool() { if(scatterSelectionAction != null) scatterSelectionAction.actionPerformed(null); }

    /**
     * When nothing was selected before, the new regions are overlaid on a copy of probesScene;
     * otherwise the scene is rebuilt, and createProbesScene then re-adds the stored regions.
     * Passing an empty list after a selection clears the overlay; in neither branch is the
     * probesScene field itself changed.
     */
    public void setSelection(List<ChromosomeRegion> list) {
        List<ViewElement> views;
        if (selectedRegions.isEmpty()) {
            selectedRegions.addAll(list);
            views = new ArrayList<>(probesScene);
            addHighlightedViews(views, list, SELECTION_COLOR);
            getScatterPanel().setScene(new SceneElement(views));
        } else {
            selectedRegions.clear();
            selectedRegions.addAll(list);

            views = createProbesScene(organism, plotData);
        }

        getScatterPanel().setScene(new SceneElement(views));
    }

    public ViewerPanel getScatterPanel() {
        return scatterPanel;
    }

    /**
     * Empty when the SNP plot is hidden, because snpPanel is set to null in that case.
     */
    public Optional<ViewerPanel> getSnpScatterPanel() {
        return Optional.ofNullable(snpPanel);
    }

    /**
     * Listeners are notified in the order they were added; duplicates are allowed and are notified
     * again.
     */
    private void onAddSelection(List<ChromosomeRegion> regs) {
        for (SelectionListener selectionListener : selectionListeners) {
            selectionListener.onAddSelection(regs);
        }
    }

    public void addListener(SelectionListener selectionListener) {
        selectionListeners.add(selectionListener);
    }

    public interface SelectionListener {
        void onAddSelection(List<ChromosomeRegion> regions);
    }

    /**
     * Consuming the event stops enclosing components from also scrolling; each wheel notch widens
     * (positive rotation) or narrows the range by 0.05 in total.
     */
    private void doMouseWheel(ViewerPanel sourcePanel, ViewerPanel targetPanel, MouseWheelEvent e) {
        e.consume();
        double steps = e.getWheelRotation() * 0.05;
        Rectangle2D rect = sourcePanel.preferredViewRectangle();
        Rectangle2D g = sourcePanel.getView().globalRect();
        // For example, a preferred range of -3..3 with rotation 2 gives steps 0.1 and new limits
        // -3.05..3.05.
        double y1 = rect.getY() - steps / 2.0;
        double y2 = rect.getY() + rect.getHeight() + steps / 2.0;
        try { // guard against permissibility problems
            // The preferred limits are widened first so that the view range set below falls inside
            // them; a veto throws from setValue and leaves any limits already set in place.
            targetPanel.getPreferredYMin().setValue(y1);
            targetPanel.getPreferredYMax().setValue(y2);
            sourcePanel.getPreferredYMin().setValue(y1);
            sourcePanel.getPreferredYMax().setValue(y2);
            // Rescales steps to the visible height, for example 0.1 over a preferred height of 6
            // with a view height of 3 gives 0.05, so the visible range grows by the same fraction.
            steps /= rect.getHeight();
            steps *= g.getHeight();
            y1 = g.getY() - steps / 2.0; // keep the height
            y2 = g.getY() + g.getHeight() + steps / 2.0;
            targetPanel.getView().setGlobalYRange(y1, y2);
            sourcePanel.getView().setGlobalYRange(y1, y2);
        } catch (IllegalArgumentException e1) {
        } // range vetoed; leave the view unchanged

    }

    /**
     * True when the new value differs from the one in use, that is, when a rebuild is needed.
     */
    public boolean probeTrackVisualizationPrefChanged(ProbeTrackVisualization value) {
        return this.probeTrackVisualization != value;
    }

    /**
     * Both scenes are rebuilt so the scatter/density choice takes effect; the new elements get
     * colors from the current track states.
     */
    public void setProbeTrackVisualization(ProbeTrackVisualization value) {
        probeTrackVisualization = value;
        probesScene = createProbesScene(organism, plotData);
        scatterPanel.setScene(new SceneElement(probesScene));
        if (snpPanel != null)
            snpPanel.setScene(createSnpScene(organism, plotData));
    }

    /**
     * Applies the "Probes" track to the main plot and the "BAF" track to the SNP plot, storing the
     * returned states so later rebuilds reuse their ranges and colors.
     */
    public void setPreferences(Trax trax, PrefTree prefTree) {
        this.trax = trax;
        isRainbowColoring = prefTree.isGenomeViewRainbowColoring();
        probesPlotTrackState = setPreferences(trax.findTrack("Probes"),
                scatterPanel, scatterElement, probeMovingAverageState, segmentState, probeScatterState);
        bafPlotTrackState = setPreferences(trax.findTrack("BAF"),
                snpPanel, snpScatterElement, null, snpSegmentState, snpProbeScatterState);
    }

    /**
     * Only a PlotTrackState is applied; any other state, a missing track or a null panel yields no
     * changes, and a null result sends later builds back to the default ranges.
     */
    private PlotTrackState setPreferences(TrackView trackView, ViewerPanel panel, GenomeScatterElementable scatterElement,
                                          ProbeMovingAverageState movingAverageState, ColorVisibilityState segmentColorRef,
                                          ColorVisibilityState probeScatterColorRef) {
        PlotTrackState plotTrackState = null;
        if (trackView != null) {
            TrackState trackState = trackView.getTrackState();
            if (trackState instanceof PlotTrackState) {
                plotTrackState = (PlotTrackState) trackState;
                if (panel != null) {
                    panel.setPreferredYMin(DoubleModel.vetoableLowerOnly(plotTrackState.plotMin, -10.0));
                    panel.setPreferredYMax(DoubleModel.vetoableUpperOnly(plotTrackState.plotMax, 10.0));
                    panel.getView().setGlobalYRange(plotTrackState.plotMin, plotTrackState.plotMax);
                    if (scatterElement != null) {
                        // The scatter element gets a new color state rather than the
                        // probeScatterColorRef passed in, so rainbow mode keeps a null color on
                        // the element.
                        if (isRainbowColoring) {
                            scatterElement.setSoleColorRef(new ColorVisibilityState(null, plotTrackState.probesVisible));
                        } else {
                            scatterElement.setSoleColorRef(new ColorVisibilityState(plotTrackState.probeColor, plotTrackState.probesVisible));
                        }
                    }
                    setColorVisibility(movingAverageState, plotTrackState.movingAverageLineColor, plotTrackState.movingAverageLineVisible);
                    setColorVisibility(segmentColorRef, plotTrackState.segmentColor, plotTrackState.segmentsVisible);
                    setColorVisibility(probeScatterColorRef, plotTrackState.probeColor, plotTrackState.probesVisible);
                    // The moving average is updated only when the track gives a nonzero window and
                    // width that differ from the current ones.
                    if (movingAverageState != null && movingAverageChanged(plotTrackState.movingAverageWindowSize,
                            plotTrackState.movingAverageLineWidth)) {
                        movingAverageState.setLineWidth(plotTrackState.movingAverageLineWidth);
                        movingAverageState.setWindowSize(plotTrackState.movingAverageWindowSize);
                    }
                    panel.hardRepaint();
                }
            }
        }
        return plotTrackState;
    }

    /**
     * Compares against the probeMovingAverageState field, so it is valid only when that field is
     * set; a zero window or width returns false, for example window 0 never triggers an update.
     */
    private boolean movingAverageChanged(double windowSize, int lineWidth) {
        return windowSize != 0 && lineWidth != 0 &&
                (windowSize != probeMovingAverageState.getWindowSize() ||
                        lineWidth != probeMovingAverageState.getLineWidth());
    }

    /**
     * A null state is skipped, which covers the SNP plot's absent moving average and elements not
     * built yet.
     */
    private void setColorVisibility(ColorVisibilityState state, Color color, boolean isVisible) {
        if (state != null) {
            state.setColor(color);
            state.setVisible(isVisible);
        }
    }

    /**
     * Builds the probe plot layers in this order: chromosome boundaries, diploid overlays, the
     * scatter, the baseline, segments, call bars, the moving average, a padding element and
     * selection overlays.
     */
    private List<ViewElement> createProbesScene(OrganismInfo org, SamplePlotData plotData) {
        List<ViewElement> sceneElements = new ArrayList<>();

        // With no copy number values and no segments the scene is empty, matching
        // shouldShowScatterPlot.
        if (plotData.getCnValues() == null && !hasSegments()) {
            return sceneElements;
        }

        sceneElements.add(boundaryElements(org));

        if (!diploidRegions.isEmpty()) {
            addHighlightedViews(sceneElements, diploidRegions, DIPLOID_COLOR);
        }

        SamplePlotData.GenomeValues cnValues = plotData.getCnValues();
        if (cnValues != null) {
            scatterElement = createGenomeScatterElementable(plotData.boundries(), cnValues);
            if (probesPlotTrackState != null) {
                probeScatterState = isRainbowColoring ? new ColorVisibilityState(null, probesPlotTrackState.probesVisible)
                        : new ColorVisibilityState(probesPlotTrackState.probeColor, probesPlotTrackState.probesVisible);
                scatterElement.setSoleColorRef(probeScatterState);
            }
            sceneElements.add(scatterElement);
        }

        // Log-ratio mode puts a solid baseline at 0; copy-number mode puts it at 2.
        boolean lrScale = !plotData.isCnScaledMode();

        if (lrScale) {
            double bl = 0.0;
            InfiniteLineElement baseline = new InfiniteLineElement(0, bl, 10, bl, Color.BLACK, 2);
            sceneElements.add(baseline);
        } else {
            double bl = 2.0;
            // For a male sample the dashed copy-number baseline is 2 across the autosomes and 1
            // from the end of the autosomes to the end of the genome.
            if (sample.isMale()) {
                BoundedLineElement autoBaseline = new BoundedLineElement(1, bl, organism.autosomeSize(), bl,
                        Color.BLACK, InfiniteLineElement.DASH_STROKE_5_5);
                sceneElements.add(autoBaseline);

                BoundedLineElement xyBaseLine = new BoundedLineElement(organism.autosomeSize(), 1,
                        organism.genomeSize(), 1, Color.BLACK, InfiniteLineElement.DASH_STROKE_5_5);
                sceneElements.add(xyBaseLine);
            } else {
                InfiniteLineElement baseline = new InfiniteLineElement(0, bl, 10, bl, Color.BLACK, 2);
                sceneElements.add(baseline);
            }
        }

        sceneElements.add(createSegmentElement(getSegments(plotData), org, probesPlotTrackState));

        List<Map<String, String>> callThresholds = getCallThresholds();
        if (callThresholds != null) {
            sceneElements.add(new CallBarsViewElement(organism, callThresholds, false));
        }

        sceneElements.add(createMovingAverageElement(plotData));
        // Zero-width element spanning y -0.05..0.05 so the scene's bounding box always covers a
        // band around zero.
        sceneElements.add(new EmptyViewElement(new Rectangle2D.Double(0, -0.05, 0, 0.1)));
        if (!selectedRegions.isEmpty()) {
            addHighlightedViews(sceneElements, selectedRegions, SELECTION_COLOR);
        }
        return sceneElements;
    }

    private ViewElement createSnpScene(OrganismInfo org, SamplePlotData plotData) {
        // Zygosity bars are drawn only when a processing type exists and supplies thresholds.
        Map<String, String> zygosityThresholds = dnaProcessingType != null ? dnaProcessingType.getZygosityThresholds() : null;
        List<ViewElement> sceneElements = new ArrayList<>();
        sceneElements.add(boundaryElements(org));

        SamplePlotData.GenomeValues snpValues = plotData.getSnpValues();
        if (snpValues != null) {
            snpScatterElement = createGenomeScatterElementable(plotData.boundries(), snpValues);
            if (bafPlotTrackState != null) {
                snpProbeScatterState = isRainbowColoring ? new ColorVisibilityState(null, bafPlotTrackState.probesVisible)
                        : new ColorVisibilityState(bafPlotTrackState.probeColor, bafPlotTrackState.probesVisible);
                snpScatterElement.setSoleColorRef(snpProbeScatterState);
            }
            sceneElements.add(snpScatterElement);
        }

        // Horizontal reference line at 0.5, the middle of the 0..1 range.
        sceneElements.add(new InfiniteLineElement(0.0, 0.5, 1.0, 0.5, Color.BLACK, 0));

        if (zygosityThresholds != null) {
            sceneElements.add(new ZygosityBarsViewElement(organism, zygosityThresholds));
        }

        sceneElements.add(createSegmentElement(snpSegments, organism, bafPlotTrackState));
        // Padding element so the bounding box spans y -0.02..1.02, a little beyond the 0..1
        // values.
        sceneElements.add(new EmptyViewElement(new Rectangle2D.Double(0, -0.02, 0, 1.04)));
        return new SceneElement(sceneElements);
    }

    /**
     * Draws a vertical line at each chromosome boundary, and adds a zero-height element from the
     * first to the last boundary so the scene's width always covers the whole genome.
     */
    private ViewElement boundaryElements(OrganismInfo organism) {
        double[] boundaries = organism.boundaries();
        ViewElement[] boundaryElements = new ViewElement[boundaries.length + 1];
        for (int i = 0; i < boundaries.length; i++) {
            boundaryElements[i] = new InfiniteLineElement(boundaries[i], 0.0, boundaries[i], 1, Color.BLACK);
        }
        boundaryElements[boundaries.length] = new EmptyViewElement(
                new Rectangle2D.Double(boundaries[0], 0, boundaries[boundaries.length - 1] - boundaries[0], 0));
        return new SceneElement(boundaryElements);
    }

    private ChromosomeScatterPlotPanel.GenomeScatterElement createGenomeScatterElement(double[] boundries,
                                                                                       SamplePlotData.GenomeValues values) {
        ParentOfOriginProbeColors[] parentalColoringByChrom = values.getParentOfOriginProbeColors();
        ChromosomeScatterPlotPanel.GenomeScatterElement result = new ChromosomeScatterPlotPanel.GenomeScatterElement(boundries,
                values.starts(),
                values.midpoints(),
                values.ends(),
                values.values(),
                parentalColoringByChrom,
                values.channelColors(), false, true, 2.0);
        // Without channel colors the scatter colors its points per chromosome.
        if (values.channelColors() == null) {
            result.setChromosomeColors(values.chromColors());
        }
        return result;
    }

    /**
     * Density plots use the visualization's gamma profile; otherwise a point scatter is built.
     */
    private GenomeScatterElementable createGenomeScatterElementable(double[] boundaries, SamplePlotData.GenomeValues values) {
        return probeTrackVisualization.isDensity() ? DensityPlotElementFactory.createDensityPlotElement(boundaries, values, probeTrackVisualization.getGammaProfile())
                : createGenomeScatterElement(boundaries, values);
    }

    /**
     * Built only when copy number values, boundaries and a probes track state all exist; each call
     * replaces probeMovingAverageState with a new object, which setPreferences then mutates.
     */
    private ViewElement createMovingAverageElement(SamplePlotData plotData) {
        if (plotData != null && plotData.boundries() != null && plotData.getCnValues() != null && probesPlotTrackState != null) {
            Color probeMovingAverageLineColor = probesPlotTrackState.movingAverageLineColor;
            boolean isProbeMovingAverageLineVisible = probesPlotTrackState.movingAverageLineVisible;
            double movingAverageWindowSize = probesPlotTrackState.movingAverageWindowSize;
            int movingAverageLineWidth = probesPlotTrackState.movingAverageLineWidth;
            probeMovingAverageState = new ProbeMovingAverageState(probeMovingAverageLineColor, isProbeMovingAverageLineVisible,
                    movingAverageWindowSize, movingAverageLineWidth);
            return new GenomeConnectedPointsElement(plotData.boundries(), plotData.getCnValues().midpoints(),
                    plotData.getCnValues().averages(), probeMovingAverageState);
        } else {
            return new EmptyViewElement();
        }
    }

    /**
     * No segments or no track state yields an empty element, so segments stay hidden until
     * setPreferences has run.
     */
    private ViewElement createSegmentElement(ValuedGenome<Double> segments, OrganismInfo organism,
                                             PlotTrackState trackState) {
        if (segments == null || trackState == null) {
            return new EmptyViewElement();
        }

        List<ViewElement> elements = new ArrayList<>(100);
        double[] boundaries = organism.boundaries();
        String[] names = organism.chromosomeNames();
        ColorRef segState;
        // Identity with bafPlotTrackState tells which plot is being built, and so which state
        // field receives the new color state.
        if (trackState == bafPlotTrackState) {
            snpSegmentState = new ColorVisibilityState(trackState.segmentColor,
                    trackState.segmentsVisible);
            segState = snpSegmentState;
        } else {
            segmentState = new ColorVisibilityState(trackState.segmentColor,
                    trackState.segmentsVisible);
            segState = segmentState;
        }

        for (int i = 0; i < names.length; i++) {
            ValuedRegionList<Double> seg = segments.get(names[i]);

            // Each segment is shifted by its chromosome's boundary, for example boundary 250e6,
            // segment 10e6..20e6 and value -0.4 give a line from 260e6 to 270e6 at y -0.4.
            for (final ValuedRegion<Double> r : seg) {
                elements.add(new BoundedLineElement(r.start() + boundaries[i], r.getValue(), r.end() + boundaries[i],
                        r.getValue(), segState, 2.0f));
            }
        }
        return new SceneElement(elements);
    }

    /**
     * Returns null without a processing type or when it has no thresholds; in copy-number scaled
     * mode the plot data's scaled thresholds are returned, but only when the log-ratio thresholds
     * exist. Undefined genders are passed as null.
     */
    private List<Map<String, String>> getCallThresholds() {
        if (dnaProcessingType != null) {
            Gender sampleGender = sample.gender().isDefined() ? sample.gender().get() : null;
            Gender controlGender = sample.controlGender().isDefined() ? sample.controlGender().get() : null;
            List<Map<String, String>> lrThresholds = dnaProcessingType.getCNCallThresholds(
                    fileProcessingType, organism, sampleGender, controlGender);
            if (lrThresholds != null) {
                return plotData.isCnScaledMode() ?
                        plotData.getCnScaledCallThresholds() : lrThresholds;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public boolean hasDiploidRegions() {
        return !diploidRegions.isEmpty();
    }

    /**
     * Appends the parsed regions, so repeated calls add duplicates; the overlays are placed before
     * the current scene elements, while probesScene itself is left unchanged until the next
     * rebuild.
     */
    public void addDiploidRegions(RegionSearchService regionSearchService) {
        String diploidList = sample.dnaData().getDiploidRegions();
        diploidRegions.addAll(regionSearchService.parseRegionList(diploidList));
        ArrayList<ViewElement> views = new ArrayList<>();
        addHighlightedViews(views, diploidRegions, DIPLOID_COLOR);
        views.addAll(probesScene);
        getScatterPanel().setScene(new SceneElement(views));
    }

    /**
     * Removes the diploid overlays that a rebuild has placed in probesScene, shows the result and
     * then empties the list so later rebuilds skip the overlays.
     */
    public void clearDiploidRegions() {
        Iterator<ViewElement> iter = probesScene.iterator();
        while (iter.hasNext()) {
            ViewElement viewElement = iter.next();
            if (viewElement instanceof FilledShapeElement && ((FilledShapeElement) viewElement).c == DIPLOID_COLOR) {
                iter.remove();
            }
        }
        getScatterPanel().setScene(new SceneElement(probesScene));
        diploidRegions.clear();
    }

    /**
     * In copy-number scaled mode, segments come from the plot data instead of the segments given
     * to the panel.
     */
    private ValuedGenome<Double> getSegments(SamplePlotData plotData) {
        return plotData.isCnScaledMode() ?
                plotData.getCnScaledSegments() : segments;
    }

    public void setLrCnToggle(ToggleButton lrCnToggle) {
        this.lrCnToggle = lrCnToggle;
    }

    /**
     * Only a repaint is needed; paintComponent redraws the toggle in its current state.
     */
    public void updateLrMode() {
        repaint();
    }

    /**
     * The LR/CN toggle is drawn at (0, 40) over the panel background, and LrCnToggleMouseListener
     * handles clicks on it.
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (lrCnToggle != null) {
            lrCnToggle.draw((Graphics2D) g, 0, 40);
        }
    }

    /**
     * Sets the label font size on the graphics context before the base border paints.
     */
    private static class PlotPanelXBorder extends LabeledXAxisBorder {
        private final float fontSize;

        private PlotPanelXBorder(Insets insets, String[] labelStrings, double[] positions, double[] tickLocs, float fontSize) {
            super(insets, labelStrings, positions, tickLocs);
            this.fontSize = fontSize;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            g.setFont(g.getFont().deriveFont(fontSize));
            super.paintBorder(c, g, x, y, width, height);
        }
    }

    private static class PlotPanelYBorder extends BasicYAxisBorder {
        private final float fontSize;

        private PlotPanelYBorder(View v, Insets myInsets, double approximatePixelsPerTick, float fontSize) {
            super(v, myInsets, approximatePixelsPerTick);
            this.fontSize = fontSize;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            g.setFont(g.getFont().deriveFont(fontSize));
            super.paintBorder(c, g, x, y, width, height);
        }
    }

    /**
     * Puts a bold HTML label in a fixed-width column to the left of a report plot; the
     * Integer.MAX_VALUE preferred height lets the label take the full height.
     */
    private static class YLabelWrapperPanel extends JPanel {
        YLabelWrapperPanel(String yLabelText, JPanel plotPanel, float fontSize) {
            initComponents(yLabelText, plotPanel, fontSize);
        }

        private void initComponents(String yLabelText, JPanel plotPanel, float fontSize) {
            setLayout(new BorderLayout());
            setBackground(Color.WHITE);
            setOpaque(true);
            String yLabelHtml = "<html><b>" + yLabelText + "</b></html>";
            JLabel yLabel = new JLabel(yLabelHtml);
            yLabel.setPreferredSize(new Dimension(REPORT_Y_LABEL_WIDTH, Integer.MAX_VALUE));
            yLabel.setFont(getFont().deriveFont(fontSize));
            add(yLabel, BorderLayout.WEST);
            add(plotPanel, BorderLayout.CENTER);
        }
    }

    /**
     * Sends every press on this panel to the toggle with its panel coordinates; the toggle decides
     * whether the press hit it.
     */
    private class LrCnToggleMouseListener extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            if (lrCnToggle != null) {
                lrCnToggle.click(e.getX(), e.getY(), GenomeViewPanel.this);
            }
        }
    }
}
