/*
 * Places an HrdKaryotypePanel beneath an HrdKaryotypeMenuBar that is built from the same panel,
 * the legend config and the sample name. It exposes the panel and a report image.
 */
package bd.nexus.view.cn.drilldown.hrd;

import bd.nexus.view.cn.drilldown.HrdKaryotypeMenuBar;
import bd.nexus.view.cn.drilldown.legend.LegendConfig;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class HrdKaryotypeTopPanel extends JPanel {
    public static final String HRD_KARYOTYPE_DISPLAY_NAME = "Genomic Scars";

    private final HrdKaryotypePanel hrdKaryotype;
    private final HrdKaryotypeMenuBar controlsBar;

    public HrdKaryotypeTopPanel(
            HrdKaryotypePanel hrdKaryotype,
            LegendConfig legendConfig,
            String sampleName
    ) {
        this.hrdKaryotype = hrdKaryotype;
        this.controlsBar = new HrdKaryotypeMenuBar(hrdKaryotype, legendConfig, sampleName);

        initComponents();
    }

    private void initComponents() {
        this.setLayout(new BorderLayout());

        this.add(this.hrdKaryotype, BorderLayout.CENTER);
        this.add(this.controlsBar, BorderLayout.NORTH);
    }

    public HrdKaryotypePanel getHrdKaryotypePanel() {
        return hrdKaryotype;
    }

    /**
     * Image creation is left entirely to the menu bar, which received the karyotype panel in the
     * constructor.
     */
    public BufferedImage getHrdKaryotypeReportImage() {
        return controlsBar.createImageForReport();
    }
}
