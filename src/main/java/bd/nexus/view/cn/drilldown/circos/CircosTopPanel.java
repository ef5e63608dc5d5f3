/*
 * Lays out the Circos tab as a Swing panel: a controls bar on top, the plot in the centre and a
 * scrollable legend on the right that starts hidden. Preference changes are forwarded to the main
 * panel, and the legend is rebuilt only when the translocation colouring mode changes. The current
 * `LegendConfig` is kept as state; legend rebuilds and report images both derive from it.
 */
package bd.nexus.view.cn.drilldown.circos;

import bd.nexus.view.cn.drilldown.SampleReviewTabs;
import bd.nexus.view.cn.drilldown.legend.LegendConfig;
import bd.nexus.view.cn.drilldown.legend.LegendLayout;
import bd.nexus.view.cn.drilldown.legend.LegendPanel;
import bd.nexus.view.cn.preftree.PreferencesWindow;
import bd.nexus.view.cn.preftree.circos.CircosRootPrefs;
import bd.nexus.view.cn.preftree.circos.CircosTranslocColoringPref.TranslocColoringMode;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class CircosTopPanel extends JPanel {
    public static final String CIRCOS_TAB_DISPLAY_NAME = "Circos Plot";

    private final CircosMainPanel mainPanel;
    /**
     * Created at field initialisation, so it already exists when `initComponents` sets its
     * viewport and adds it.
     */
    private final JScrollPane legendScrollPane = new JScrollPane();
    private final CircosMenuBar controlsBar;
    /**
     * Not final because `updateLegendPanel` replaces it with a derived config.
     */
    private LegendConfig legendConfig;

    CircosTopPanel(PreferencesWindow prefWindow, String sampleName, LegendConfig legendConfig,
                   CircosMainPanel mainPanel,
                   AnnotMenuBarControls annotControls,
                   DpiScalingControls dpiScalingControls) {
        this.mainPanel = mainPanel;
        // Must be assigned before `initComponents`, which adds it to the NORTH slot.
        this.controlsBar = new CircosMenuBar(prefWindow, sampleName, this, mainPanel, annotControls, dpiScalingControls);
        this.legendConfig = legendConfig;
        initComponents();
    }

    private void initComponents() {
        LegendPanel legendPanel = new LegendPanel(legendConfig);

        legendScrollPane.setViewportView(legendPanel);
        // The legend stays hidden until `toggleLegendVisibility` is called.
        legendScrollPane.setVisible(false);

        setLayout(new BorderLayout());

        add(controlsBar,       BorderLayout.NORTH);
        add(mainPanel,         BorderLayout.CENTER);
        add(legendScrollPane,  BorderLayout.EAST);
    }

    public void setSampleReviewTabs(final SampleReviewTabs tabsComp) {
        mainPanel.setSampleReviewTabs(tabsComp);
    }

    /**
     * @return {@code true} iff legend panel visibility has been toggled ON
     */
    boolean toggleLegendVisibility() {
        boolean isNowVisible = !legendScrollPane.isVisible();
        legendScrollPane.setVisible(isNowVisible);
        // Without revalidation, BorderLayout would not reflow the CENTER area when the EAST legend
        // appears or disappears.
        revalidate();
        return isNowVisible;
    }

    public void setPreferences(CircosRootPrefs rootPrefs) {
        // The main panel is updated first; then the legend is checked against the new colouring
        // mode.
        mainPanel.setPreferences(rootPrefs);
        updateLegendColoringIfNeeded(rootPrefs);
    }

    private void updateLegendColoringIfNeeded(CircosRootPrefs rootPrefs) {
        TranslocColoringMode updatedColoringMode = rootPrefs.getTranslocColoringPref().getTranslocColoringMode();
        if (isColoringModeNew(updatedColoringMode)) {
            updateLegendPanel(updatedColoringMode);
        }
    }

    private boolean isColoringModeNew(final TranslocColoringMode updatedColoringMode) {
        TranslocColoringMode currentColoringMode = legendConfig.getTranslocColoringMode();
        // Enum constants are compared by identity, so an equal mode leaves the existing legend
        // panel in place.
        return (currentColoringMode != updatedColoringMode);
    }

    private void updateLegendPanel(TranslocColoringMode updatedColoringMode) {
        // Replacing the field means later mode comparisons and report images use the new mode. A
        // new `LegendPanel` is then swapped into the scroll pane's viewport.
        legendConfig = legendConfig.derive(updatedColoringMode);
        LegendPanel legendPanel = new LegendPanel(legendConfig);
        legendScrollPane.setViewportView(legendPanel);
    }

    public BufferedImage createImageForReport() {
        // The report config is derived separately, so the on-screen legend layout held in
        // `legendConfig` is left unchanged.
        LegendConfig reportLegendConfig = legendConfig.derive(LegendLayout.HORIZONTAL, true);
        return controlsBar.createImageForReport(reportLegendConfig);
    }
}
