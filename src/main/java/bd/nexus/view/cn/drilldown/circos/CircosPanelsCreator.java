/*
 * Assembles the Circos plot view from the sample's call data, preferences and annotation data,
 * returning a main plotting panel and a top panel that wraps it. `createPanels` builds a
 * chromosome-visibility manager first, because both the annotation manager and the main panel are
 * tied to it. It then builds the main panel and passes it into the top panel. Several helper
 * objects are created once and handed to more than one consumer, so they share state: the
 * annotation manager, the highlight and painted-entity managers, and the cursor, zoom and overlay
 * managers.
 */
package bd.nexus.view.cn.drilldown.circos;

import bd.domainentities.core.CircosAnnotationsDbData;
import bd.nexus.ui.config.preferences.DpiScalingPreferences;
import bd.nexus.ui.config.preferences.NexusPreferences;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.GenomeDataColumn;
import bd.nexus.view.cn.drilldown.legend.LegendConfig;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.table.TracksController;
import bd.nexus.view.cn.drilldown.tracks.CallIndexCache;
import bd.nexus.view.cn.preftree.PreferencesWindow;
import bd.nexus.view.cn.preftree.circos.CircosChromVisPrefInterp;
import bd.nexus.view.cn.preftree.circos.CircosRootPrefs;
import bd.nexus.view.track.Trax;

import java.awt.Color;
import java.util.function.Function;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;

import lombok.Builder;
import lombok.Value;

import scala.Option;

/**
 * Lombok's builder is the way to supply the many final fields; any field left unset on the builder
 * is null, or false for the booleans.
 */
@Builder
public class CircosPanelsCreator {

    /**
     * Evaluated once at class load, so every sequence-variant colour lookup uses the same
     * call-type code.
     */
    private static final int SEQ_VAR_CALL_TYPE_INT = CallDetails.CallType.SEQVAR.getCallTypeInt();

    private final NexusPreferences nexusPreferences;
    private final OrganismInfo organism;
    private final CallIndexCache callIndexCache;
    private final ValuedGenome<Integer> allCnCalls;
    private final ValuedGenome<Integer> allSnpCalls;
    private final ValuedGenome<Integer> allSeqVarCalls;
    private final TracksController tracksController;
    private final Option<CircosAnnotationsDbData> circosAnnotationsDbDataOpt;
    private final SampleReviewPrivilegesState lockEditPrivs;
    private final CalledChromosomeElement.Preferences calledChromPrefs;
    private final CircosRootPrefs circosRootPrefs;
    private final Trax trax;
    private final PreferencesWindow prefWindow;
    private final GenomeDataColumn<String, String> genesColumn;
    private final String sampleName;
    private final boolean hasProbesOnYPar;
    private final boolean isFemaleSample;
    private final LegendConfig legendConfig;

    public CircosPanels createPanels() {
        // The second argument is the negation of `isFemaleSample`, so the sample's sex decides the
        // initial chromosome visibility state.
        ChromVisManager chromVisManager = ChromVisManager.newInstance(organism, !isFemaleSample);

        // Both branches filter through the same `isVisChromName` method reference, so annotations
        // follow `chromVisManager`'s visibility. Database annotation data is used only when the
        // option is non-empty; otherwise a manager without that data is built.
        CircosAnnotManager annotManager = circosAnnotationsDbDataOpt.nonEmpty()
                ? CircosAnnotManager.create(organism, chromVisManager::isVisChromName, circosAnnotationsDbDataOpt.get())
                : new CircosAnnotManager(chromVisManager::isVisChromName);
        // The main panel must exist before the top panel, which places it in its centre and hands
        // it to the controls bar.
        CircosMainPanel circosMainPanel = createCircosMainPanel(chromVisManager, annotManager);
        CircosTopPanel circosTopPanel = createCircosTopPanel(annotManager, circosMainPanel);
        return new CircosPanels(circosMainPanel, circosTopPanel);
    }

    private CircosMainPanel createCircosMainPanel(ChromVisManager chromVisManager,
                                                  CircosAnnotManager annotManager) {
        final DpiScalingPreferences dpiScalingPreferences = nexusPreferences.getDpiScalingPreferences();
        final CalledChromosomeElement.CalledEventSize calledEventSize = calledChromPrefs.getEventSize();
        double dpiScaleFactor = dpiScalingPreferences.getCircosDpiScaling();
        CursorManager cursorManager = new CursorManager();
        ZoomManager zoomManager = new ZoomManager(calledEventSize, dpiScaleFactor);
        OverlayPainterManager overlayPainterManager = new OverlayPainterManager();
        // The drag handler gets the same cursor, zoom and overlay managers that are later passed
        // to the main panel, so drags act on the panel's own state.
        MouseDragHandler mouseDragHandler = MouseDragHandler.create(cursorManager, zoomManager, overlayPainterManager);
        SelectionManager selectionManager = new SelectionManager(trax, tracksController);
        ChromVisState chromVisState = chromVisManager.getChromVisState();
        ZoomState zoomState = zoomManager.getZoomState();
        // Plot dimensions are computed here from the visibility and zoom states held at
        // construction time.
        PlotDim plotDim = PlotDim.create(organism, chromVisState, zoomState);
        // This reads the same visibility state as `chromVisState`; the resulting array is what
        // `PaintedEntityManager` is given.
        ChromosomeInfo[] visibleChromosomes = chromVisManager.getChromVisState().getVisibleChromosomes();
        CircosChromVisPrefInterp chromVisPrefInterp = new CircosChromVisPrefInterp(organism.chromosomes(),
                tracksController, isFemaleSample);
        PaintedEntityManager paintedEntityManager = new PaintedEntityManager(visibleChromosomes, plotDim);
        HighlightManager highlightManager = new HighlightManager();
        // The call type is fixed to sequence variant, so the colour depends only on the call
        // value. `calledChromPrefs` is consulted each time the function runs, not when it is
        // created.
        Function<Integer, Color> seqVarColorFromType =
                (Integer callValue) -> calledChromPrefs.getCallColor(SEQ_VAR_CALL_TYPE_INT, callValue);
        // The painter shares `highlightManager` and `paintedEntityManager` with the main panel,
        // and `tracksController` serves as its source of SV events.
        PlotPainter plotPainter = PlotPainter.builder()
                .organism(organism)
                .callIndexCache(callIndexCache)
                .allCnCalls(allCnCalls)
                .allSnpCalls(allSnpCalls)
                .allSeqVarCalls(allSeqVarCalls)
                .svEvents(tracksController)
                .annotManager(annotManager)
                .lockEditPrivs(lockEditPrivs)
                .seqVarColorFromType(seqVarColorFromType)
                .highlightManager(highlightManager)
                .paintedEntityManager(paintedEntityManager)
                .build();
        CircosMainPanel.ConstructorParams params = CircosMainPanel.ConstructorParams.builder()
                .dpiScalingPreferences(dpiScalingPreferences)
                .organism(organism)
                .annotManager(annotManager)
                .lockEditPrivs(lockEditPrivs)
                .chromVisManager(chromVisManager)
                .chromVisPrefInterp(chromVisPrefInterp)
                .cursorManager(cursorManager)
                .zoomManager(zoomManager)
                .mouseDragHandler(mouseDragHandler)
                .selectionManager(selectionManager)
                .overlayPainterManager(overlayPainterManager)
                .paintedEntityManager(paintedEntityManager)
                .painter(plotPainter)
                .tracksController(tracksController)
                .circosRootPrefs(circosRootPrefs)
                .genesColumn(genesColumn)
                .highlightManager(highlightManager)
                .hasProbesOnYPar(hasProbesOnYPar)
                .build();
        return new CircosMainPanel(params);
    }

    private CircosTopPanel createCircosTopPanel(CircosAnnotManager annotManager, CircosMainPanel mainPanel) {
        ValuedGenome<String> genesVg = organism.genes();
        AnnotMenuBarControls annotControls = new AnnotMenuBarControls(genesVg, annotManager, lockEditPrivs);
        DpiScalingControls dpiScalingControls = new DpiScalingControls(nexusPreferences);
        return new CircosTopPanel(prefWindow, sampleName, legendConfig, mainPanel, annotControls, dpiScalingControls);
    }

    /**
     * Lombok makes this an immutable pair with getters for the two panels.
     */
    @Value
    public static class CircosPanels {
        CircosMainPanel mainPanel;
        CircosTopPanel topPanel;
    }
}
