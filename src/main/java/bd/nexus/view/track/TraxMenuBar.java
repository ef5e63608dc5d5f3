/*
 * Builds the toolbar above a chromosome track view: history back/forward, track preferences, zoom
 * in/out, a mouse-tool combo box, image export and clipboard copy, an optional button that opens
 * the current region externally, and a location search field. Every action works on the shared
 * Trax object. Many actions also use the SampleDrillDownWindow supplied later through setSDDW, so
 * that window must be set before those buttons or tools are used. A history listener keeps the
 * location text and the back/forward enabled states in step with Trax's region history. The
 * inSetText flag marks the listener's own writes to the field, and locateRegion ignores queries
 * while it is set.
 */
package bd.nexus.view.track;

import bd.domainentities.core.Sample;
import bd.nexus.access.AccessBrowse;
import bd.nexus.datatype.OgmAttributes;
import bd.nexus.ui.config.preferences.AccessConnectivityPreferences;
import bd.nexus.view.cn.RegionSearchService;
import bd.nexus.view.cn.drilldown.NavigationButton;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.cn.drilldown.TableNavigationBar.TransferableImage;
import bd.uiutil.DefaultFont;
import bd.uiutil.ViewToImageFileExporter;

import static bd.uiutil.I18nNavigationBarLabels.translate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.util.CompletionException;

import net.miginfocom.swing.MigLayout;

public class TraxMenuBar extends JPanel {
    /**
     * Shows the current region as text; pressing Enter runs the typed query through locateRegion.
     */
    private JTextField location;

    private NavigationButton exportTracksButton;

    private NavigationButton copyButton;

    private MouseToolPlayheadComboBox mouseToolComboBox;

    /**
     * The enabled state of the back and forward actions is refreshed by the history listener after
     * each region change.
     */
    private Action backAction;

    private Action fwdAction;

    /**
     * The zoom-in action also disables itself once the view would shrink to one base pair; the
     * zoom-out action and checkZoom enable it again.
     */
    private Action zoomInAction;

    private Action zoomOutAction;

    /**
     * Stays null until setSDDW is called; the preference, export, copy and tool-selection handlers
     * all dereference it.
     */
    private SampleDrillDownWindow sampleDrillDownWindow;

    private final Trax trax;

    private final RegionSearchService regionSearchService;

    private final Sample sample;

    /**
     * Held in a field so the menu bar keeps a strong reference to the listener that is registered
     * through addWeakListener.
     */
    private final AbstractHistory.Listener<ChromosomeRegion> historyListener;

    /**
     * True only while the history listener writes the location field.
     */
    private boolean inSetText;

    /**
     * initComponents runs first so that the location field and the back/forward actions exist
     * before the history listener that updates them is created and registered.
     */
    TraxMenuBar(Trax trax, Sample sample, RegionSearchService regionSearchService) {
        this.sample = sample;
        this.regionSearchService = regionSearchService;
        this.trax = trax;
        initComponents();
        historyListener = createRegionHistoryListener();
        trax.chromosomeRegionHistory.addWeakListener(historyListener);
    }

    private void initComponents() {
        setBackground(SampleDrillDownWindow.WINDOW_BACKGROUND);
        setLayout(new MigLayout("ins 2 1 2 2, gapx 1"));
        addBackButton();
        addFwdButton();
        addPrefsButton();
        addZoomIn();
        addZoomOut();
        add(Box.createRigidArea(new Dimension(2, 0)));
        addSelectionModeComboBox();
        addExportButton();
        addCopyButton();
        addLaunchAccessButton();
        // The empty label takes all spare width through pushx, which pushes the location field to
        // the right end of the bar.
        add(new JLabel(), "pushx");
        addLocationTextField();
    }

    private void addBackButton() {
        backAction = new AbstractAction(translate("Go back")) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                trax.chromosomeRegionHistory.back();
            }
        };
        add(new NavigationButton(backAction, "back"), "pad 1 0 0 0");
    }

    private void addFwdButton() {
        fwdAction = new AbstractAction(translate("Go forward")) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                trax.chromosomeRegionHistory.forward();
            }
        };
        add(new NavigationButton(fwdAction, "forward"), "pad 1 0 0 0");
    }

    private void addPrefsButton() {
        Action trackPrefsAction = new AbstractAction(translate("Track preferences")) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                sampleDrillDownWindow.getPreferencesWindow().showTrackPreferences();
            }
        };
        add(new NavigationButton(trackPrefsAction, "gear"), "pad 1 0 0 0");
    }

    private void addZoomIn() {
        zoomInAction = new AbstractAction(translate("Zoom in")) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // zoom in on the current view

                Rectangle2D rect = trax.getChromPanel().getView().globalRect();
                double x1 = rect.getX();
                double x2 = x1 + rect.getWidth();
                double mid = x1 + (x2 - x1) / 2.0;

                double w = rect.getWidth() / 4.0;
                // we can't zoom further if w gets small enough to be smaller than 1 basepair
                int min = 1;
                // If the new width (w*2) would be at most one base pair, zoom-in is disabled and
                // the width is fixed at exactly 1. For example, a width of 2 gives w 0.5, so the
                // new range is mid ± 0.5.
                if (w * 2.0 <= min) {
                    zoomInAction.setEnabled(false);
                    w = min / 2.0;
                }
                x1 = mid - w;
                x2 = mid + w;

                Rectangle2D p = trax.getChromPanel().preferredViewRectangle();
                // clip to display limits
                x1 = Math.max(x1, p.getX());
                x2 = Math.min(x2, p.getX() + p.getWidth());

                trax.getChromPanel().getView().setGlobalXRange(x1, x2);
            }
        };
        add(new NavigationButton(zoomInAction, "circle_plus"), "pad 1 0 0 1");
    }

    private void addZoomOut() {
        zoomOutAction = new AbstractAction(translate("Zoom out")) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // zoom out on the current view

                Rectangle2D rect = trax.getChromPanel().getView().globalRect();
                double x1 = rect.getX();
                double x2 = x1 + rect.getWidth();
                double mid = x1 + (x2 - x1) / 2.0;

                // Doubles the visible width around the same midpoint because the range becomes mid
                // ± width. For example, 1250..1750 becomes 1000..2000.
                double w = rect.getWidth();
                // Zoom-in is re-enabled whenever the width before zooming out was more than half a
                // base pair.
                zoomInAction.setEnabled(w > 0.5);
                x1 = mid - w;
                x2 = mid + w;

                Rectangle2D p = trax.getChromPanel().preferredViewRectangle();
                // clip to display limits
                x1 = Math.max(x1, p.getX());
                x2 = Math.min(x2, p.getX() + p.getWidth());
                // Zoom-out is disabled once the clipped range reaches both ends of the preferred
                // rectangle, meaning the full extent is shown.
                zoomOutAction.setEnabled(x1 != p.getX() || x2 != p.getX() + p.getWidth());
                trax.getChromPanel().getView().setGlobalXRange(x1, x2);
            }
        };
        add(new NavigationButton(zoomOutAction, "circle_minus"), "pad 1 -1 0 0");
    }

    private void addLocationTextField() {
        location = new JTextField();
        // A single match is navigated to directly without framing. Several matches open a popup
        // with one entry per region, and the chosen entry navigates with framing. A null or empty
        // result does nothing here, because locateRegion has already reported it.
        location.addActionListener(actionEvent -> {
            String locationText = location.getText();
            RegionSearchService.SearchResult res = locateRegion(locationText);
            if (res != null && res.getRegions() != null && !res.getRegions().isEmpty()) {
                List<ChromosomeRegion> regs = res.getRegions();
                if (regs.size() == 1) {
                    goToLocation(regs.get(0), false);
                }
                else {
                    JPopupMenu popup = new JPopupMenu();
                    for (final ChromosomeRegion region : regs) {
                        popup.add(new AbstractAction(region.toString()) {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                goToLocation(region, true);
                            }
                        });
                    }
                    // Opens the popup 25 pixels below the field's top-left corner, just under the
                    // text.
                    popup.show(location, 0, 25);
                }
            }
        });
        Font textFont = new DefaultFont(Font.BOLD, 12);
        location.setFont(textFont);
        location.setBackground(new Color(.33f, .33f, .33f));
        location.setForeground(new Color(.9f, .9f, .9f));
        location.setCaretColor(location.getForeground());
        location.setBorder(new EmptyBorder(0, 2, 0, 2));
        location.setColumns(30);
        add(location, "width 220");
    }

    /**
     * Returns null while the history listener is writing the field. An empty result is turned into
     * an IllegalArgumentException so that it shares the handling of a search that throws one: an
     * error dialog, then the field is reset to the current location's text. Other exceptions
     * propagate to the caller.
     */
    private RegionSearchService.SearchResult locateRegion(String locQuery) {
        if (inSetText) { return null; }
        try {
            RegionSearchService.SearchResult res = regionSearchService.searchWithInterpretation(locQuery, true);
            if (res.getRegions().size() == 0) {
                throw new IllegalArgumentException("not found");
            }
            return res;
        }
        catch (IllegalArgumentException exc) {
            JOptionPane.showMessageDialog(sampleDrillDownWindow, "Region not found: " + locQuery, "Genomic Region", JOptionPane.ERROR_MESSAGE);
            ChromosomeRegion reg = trax.getCurrentLocation();
            String formatted = reg.getUnMaskedDisplayString();
            location.setText(formatted);
        }
        return null;
    }

    /**
     * Writes the region's display string into the field, moves Trax to the region with the given
     * framing choice, then closes the overview.
     */
    private void goToLocation(ChromosomeRegion reg, boolean frameRegion) {
        String formattedRegion = reg.getUnMaskedDisplayString();
        location.setText(formattedRegion);
        trax.goToRegion(reg, frameRegion);
        trax.closeOverview();
    }

    private void addExportButton() {
        Action exportAction = new AbstractAction(translate("Export tracks as image")) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Exports whichever view is showing, depending on whether the overview panel is
                // visible at click time. The IOException is wrapped because actionPerformed cannot
                // declare checked exceptions.
                try {
                    if (sampleDrillDownWindow.getOverviewPanel().isVisible()) {
                        exportOverview();
                    }
                    else {
                        exportTracks();
                    }
                }
                catch (IOException e) {
                    throw new CompletionException(e);
                }
            }
        };
        exportTracksButton = new NavigationButton(exportAction, "export");
        add(exportTracksButton, "");
    }

    private void addCopyButton() {
        Action copyAction = new AbstractAction(translate("Copy tracks to clipboard")) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Like export, copies the overview or the tracks depending on the overview panel's
                // visibility when clicked.
                if (sampleDrillDownWindow.getOverviewPanel().isVisible()) {
                    copyOverviewToClipboard();
                }
                else {
                    copyTracksToClipboard();
                }
            }
        };
        copyButton = new NavigationButton(copyAction, "copy");
        add(copyButton);
    }

    private void addSelectionModeComboBox() {
        // The combo box reads playhead visibility from Trax and reports playhead changes back to
        // Trax. Each tool listener switches the tool in both Trax and the whole-genome view.
        mouseToolComboBox = new MouseToolPlayheadComboBox(trax::isPlayheadVisible);
        mouseToolComboBox.addZoomToolListener(this::onSelectZoomTool);
        mouseToolComboBox.addPanToolListener(this::onSelectPanTool);
        mouseToolComboBox.addSelectionToolListener(this::onSelectSelectionTool);
        mouseToolComboBox.addPlayheadListener(trax::setPlayheadVisible);

        add(mouseToolComboBox);
    }

    /**
     * Keeps the whole-genome view's mouse tool the same as the track view's. This needs the
     * drill-down window to have been set.
     */
    private void onSelectZoomTool() {
        trax.selectZoomTool();
        sampleDrillDownWindow.getWholeGenomeView().selectZoomTool();
    }

    private void onSelectPanTool() {
        trax.selectPanTool();
        sampleDrillDownWindow.getWholeGenomeView().selectPanTool();
    }

    private void onSelectSelectionTool() {
        trax.selectSelectionTool();
        sampleDrillDownWindow.getWholeGenomeView().selectSelectionTool();
    }

    private void addLaunchAccessButton() {
        // The button is added only if the preferences enable access support, the sample's job id
        // is not blank and the sample is SV-processed. Otherwise the method returns without adding
        // anything.
        String jobpk = sample.factorValue(OgmAttributes.JOB_ID());
        AccessConnectivityPreferences accessPrefs = AccessBrowse.getAccessPrefs();
        if (!accessPrefs.isAccessSupport() || jobpk.trim().equals("") || !sample.isSvProcessed()) {
            return;
        }
        Action launchAccessAction = new AbstractAction(translate("View in Access")) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Reads the location at click time, so the external view opens on whatever region
                // is currently shown.
                ChromosomeRegion region = trax.getCurrentLocation();
                AccessBrowse.browseGenomeBrowser(accessPrefs, jobpk, getAccessChromosome(region), region.start(), region.end());
            }
        };
        add(new NavigationButton(launchAccessAction, "launch-access"), "pad 1 -1 0 0");
    }

    private void exportTracks() throws IOException {
        ViewToImageFileExporter exporter = new ViewToImageFileExporter("Export Tracks",
                sample.getDisplayName() + " Chromosome " + sampleDrillDownWindow.getOrganism().getChromosome(trax.getChromosome()).shortName());
        // The exporter's callback argument is ignored. Rendering is wrapped in
        // enterPrintMode/exitPrintMode so the image is drawn in print mode.
        exporter.exportImageWithDialog(SwingUtilities.getWindowAncestor(sampleDrillDownWindow), ignored -> {
            trax.enterPrintMode();
            BufferedImage resultimage = trax.printTracks();
            trax.exitPrintMode();
            return resultimage;
        });
    }

    private void copyTracksToClipboard() {
        // Print mode stays on until the image has been placed on the system clipboard, and is then
        // switched off.
        trax.enterPrintMode();
        BufferedImage img = trax.printTracks();
        Transferable transferable = new TransferableImage(img);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
        trax.exitPrintMode();
    }

    private void copyOverviewToClipboard() {
        // Unlike the track image, the overview is rendered without entering print mode.
        BufferedImage img = trax.printOverview();
        Transferable transferable = new TransferableImage(img);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
    }

    private void exportOverview() throws IOException {
        ViewToImageFileExporter exporter = new ViewToImageFileExporter("Export Overview",
                sample.getDisplayName() + " Overview");
        exporter.exportImageWithDialog(SwingUtilities.getWindowAncestor(sampleDrillDownWindow), ignored -> trax.printOverview());
    }

    /* updates whether zoom in and zoom out are enabled for the current view */
    public void checkZoom() {
        // Uses the same enable rules as the zoom actions but leaves the view unchanged. For
        // example, with a preferred range of 0..5000, a view of -100..5100 clips to 0..5000 and
        // disables zoom-out.
        Rectangle2D rect = trax.getChromPanel().getView().globalRect();
        double x1 = rect.getX();
        double x2 = x1 + rect.getWidth();

        Rectangle2D p = trax.getChromPanel().preferredViewRectangle();
        x1 = Math.max(x1, p.getX());
        x2 = Math.min(x2, p.getX() + p.getWidth());
        double w = rect.getWidth();

        zoomInAction.setEnabled(w > 0.5);
        zoomOutAction.setEnabled(x1 != p.getX() || x2 != p.getX() + p.getWidth());
    }


    public void setSDDW(SampleDrillDownWindow sddw) {
        // Assigned before establishZoomTool so that any tool listener triggered by that call finds
        // the window already set.
        this.sampleDrillDownWindow = sddw;

        mouseToolComboBox.establishZoomTool();
    }

    /**
     * Changes only the tooltips; the export and copy actions check overview visibility themselves
     * when clicked.
     */
    public void setTracksAction(boolean isOverviewVisible) {
        if (isOverviewVisible) {
            exportTracksButton.setToolTipText(translate("Export overview as image"));
            copyButton.setToolTipText(translate("Copy overview to clipboard"));
        }
        else {
            exportTracksButton.setToolTipText(translate("Export tracks as image"));
            copyButton.setToolTipText(translate("Copy tracks to clipboard"));
        }
    }

    private AbstractHistory.Listener<ChromosomeRegion> createRegionHistoryListener() {
        return new AbstractHistory.Listener<ChromosomeRegion>() {

            String lastText = "";

            @Override
            public void go(ChromosomeRegion reg) {
                // A null region leaves the field and the back/forward states unchanged.
                if (reg == null) {
                    return;
                }
                String newText = reg.getUnMaskedDisplayString();
                // Setting the flag around setText makes locateRegion ignore any query while the
                // field is being written here.
                inSetText = true;
                location.setText(lastText = newText);
                inSetText = false;
                // Enables back/forward from the history's current position, so they are disabled
                // at either end of the history.
                backAction.setEnabled(trax.chromosomeRegionHistory.canGoBack());
                fwdAction.setEnabled(trax.chromosomeRegionHistory.canGoForward());
            }
        };
    }

    private String getAccessChromosome(ChromosomeRegion region) {
        // Turns the zero-based chromosome index into a one-based string, e.g. index 0 gives "1"
        // and index 22 gives "23".
        return Integer.toString(region.chromosome() + 1);
    }
}
