package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.hrd.HrdKaryotypePanel;
import bd.nexus.view.cn.drilldown.legend.LegendConfig;
import bd.nexus.view.cn.drilldown.legend.LegendPanel;

import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Class for menu bar for exporting/copying HRD (Genomic Scars) ideogram view to clipboard as image.
 */
public class HrdKaryotypeMenuBar extends ExportCopyMenuBar {

    private final HrdKaryotypePanel hrdKaryotypePanel;
    private final LegendConfig hrdLegendConfig;

    public HrdKaryotypeMenuBar(HrdKaryotypePanel hrdKaryotypePanel, LegendConfig legendConfig, String sampleName) {
        super(sampleName, "Genomic Scars");
        this.hrdKaryotypePanel = hrdKaryotypePanel;
        // The HRD report legend config is derived once here and reused for every report image.
        this.hrdLegendConfig = legendConfig.deriveHrdForReport();
        addButtonsToMenuBar();
    }

    private void addButtonsToMenuBar() {
        addExportButtonToMenuBar();
        addCopyButtonToMenuBar();
    }

    @Override
    public BufferedImage createImage() {
        // Captures the panel at its current on-screen size, in the screen's compatible pixel
        // format.
        BufferedImage result = createCompatibleImage(hrdKaryotypePanel.getWidth(), hrdKaryotypePanel.getHeight());
        Graphics2D g = (Graphics2D) result.getGraphics();
        hrdKaryotypePanel.print(g);
        g.dispose();
        return result;
    }

    private BufferedImage createIdeogramImageForReport() {
        JPanel panel = hrdKaryotypePanel.createPanelForReport(1000, 500);
        // The undecorated frame is never shown. Packing it lays out the report panel so it can be
        // painted off screen.
        JFrame frame = new JFrame();
        frame.setUndecorated(true);
        frame.getContentPane().add(panel);
        frame.pack();
        // Matches the 1000x500 size requested for the report panel.
        BufferedImage img = new BufferedImage(1000, 500, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D) img.getGraphics();
        panel.paint(g);
        g.dispose();
        frame.dispose();
        return img;
    }

    /**
     * Create an HRD report styled image which consists of {@link HrdKaryotypePanel} image above HRD {@link LegendPanel} image
     */
    public BufferedImage createImageForReport() {

        BufferedImage ideogramImage = createIdeogramImageForReport();

        // the legend is scaled to the ideogram width
        int fullWidth = ideogramImage.getWidth();

        // When CN/SNP calls are hidden in the view, the legend leaves out their entries as well.
        LegendConfig legendImageConfig = hrdKaryotypePanel.isHideCnSnpCalls() ?
                hrdLegendConfig.deriveWithoutCnSnp() :
                hrdLegendConfig;

        BufferedImage legendImage = LegendPanel.createImage(legendImageConfig);

        // Example: a 1000 px ideogram gives a scale of 1.25, so an 80 px legend is drawn 100 px
        // tall and the full image is 600 px high.
        double legendScale = fullWidth / 800.0; // Hard coded width the legend is assumed to be drawn at

        // Default height matches aspect ratio
        int scaledLegendHeight = (int) Math.round(legendScale * legendImage.getHeight());

        int fullHeight = ideogramImage.getHeight() + scaledLegendHeight;

        BufferedImage fullImage = new BufferedImage(fullWidth, fullHeight, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g = fullImage.createGraphics();
        // Bilinear interpolation smooths the legend as it is scaled up or down.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        g.drawImage(ideogramImage, 0, 0, null);

        // Draw below the ideogram, scaled to the full width with height keeping the aspect ratio
        g.drawImage(legendImage, 0, ideogramImage.getHeight(), fullWidth, scaledLegendHeight, null);

        g.dispose();

        return fullImage;
    }

    private BufferedImage createCompatibleImage(int w, int h) {
        return GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice()
                .getDefaultConfiguration()
                .createCompatibleImage(w, h);
    }
}
