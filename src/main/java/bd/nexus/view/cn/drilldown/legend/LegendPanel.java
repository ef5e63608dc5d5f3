/*
 * Builds the white legend panel from a configuration and can also print it into an image. The
 * constructor creates an icon supplier from the Circos flag and translocation coloring mode, and a
 * content adder from the configured layout. It then installs that adder's layout and appends
 * sections in a fixed order: HRD, CN, SNP, UPD, SV and sequence variant. A section is skipped when
 * its list is empty. Each section is a header followed by one icon-and-label entry per item, with
 * icons from the icon supplier and labels from the text supplier.
 */
package bd.nexus.view.cn.drilldown.legend;

import bd.nexus.io.bionano.BngType;
import bd.nexus.view.cn.drilldown.hrd.HrdScarType;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Creates the event legend panel, which can also be rendered to an image for export.
 */
public class LegendPanel extends JPanel {

    private final LegendTextSupplier textSupplier = new LegendTextSupplier();
    private final LegendIconSupplier iconSupplier;
    private final ContentAdder contentAdder;

    /**
     * Both suppliers and the content adder must be set before initLegendPanel runs, because
     * building the sections reads all three. The text supplier is a field initializer, so it is
     * already set when the constructor body starts.
     */
    public LegendPanel(LegendConfig legendConfig) {
        iconSupplier = new LegendIconSupplier(legendConfig.isForCircos(), legendConfig.getTranslocColoringMode());
        contentAdder = legendConfig.getLegendLayout().createContentAdder(this);
        initLegendPanel(legendConfig);
    }

    private void initLegendPanel(LegendConfig legendConfig) {
        // The layout is installed before any section is added, so every later component is placed
        // by it.
        contentAdder.establishLegendLayout();
        // Only an opaque component paints its background, so without this the white background
        // would not show on screen or in the exported image.
        setOpaque(true);
        setBackground(Color.WHITE);
        addRelevantSections(legendConfig);
    }

    /**
     * Sections appear in this order whatever order the configuration stores them in. A list with
     * no items adds neither a header nor any entries.
     */
    private void addRelevantSections(LegendConfig legendConfig) {
        List<HrdScarType> hrdScarTypes = legendConfig.getHrdScarTypes();
        if (!hrdScarTypes.isEmpty()) {
            addHrdSection(hrdScarTypes);
        }
        List<Integer> cnCallValues = legendConfig.getCnCallValues();
        if (!cnCallValues.isEmpty()) {
            addCnSection(cnCallValues);
        }
        List<Integer> snpCallValues = legendConfig.getSnpCallValues();
        if (!snpCallValues.isEmpty()) {
            addSnpSection(snpCallValues);
        }
        List<Integer> updCallValues = legendConfig.getUpdCallValues();
        if (!updCallValues.isEmpty()) {
            addUpdSection(updCallValues);
        }
        List<BngType> svEventTypes = legendConfig.getSvEventTypes();
        if (!svEventTypes.isEmpty()) {
            addSvSection(svEventTypes);
        }
        List<String> seqVarEventNames = legendConfig.getSeqVarEventNames();
        if (!seqVarEventNames.isEmpty()) {
            addSeqVarSection(seqVarEventNames);
        }
    }

    /**
     * The header comes first, then one entry per scar type in list order. A duplicate in the list
     * yields a duplicate row. The CN, SNP, UPD, SV and sequence variant methods below follow the
     * same pattern.
     */
    private void addHrdSection(List<HrdScarType> hrdScarTypes) {
        contentAdder.addSectionHeader(textSupplier.getHrdSectionTitle());
        for (HrdScarType hrdScarType : hrdScarTypes) {
            Icon eventIcon = iconSupplier.getHrdIcon(hrdScarType);
            String labelText = textSupplier.getHrdLabelText(hrdScarType);
            contentAdder.addEventEntry(eventIcon, labelText);
        }
    }

    private void addCnSection(List<Integer> cnCallValues) {
        contentAdder.addSectionHeader(textSupplier.getCnSectionTitle());
        for (Integer cnCallValue : cnCallValues) {
            Icon eventIcon = iconSupplier.getCnIcon(cnCallValue);
            String labelText = textSupplier.getCnLabelText(cnCallValue);
            contentAdder.addEventEntry(eventIcon, labelText);
        }
    }

    private void addSnpSection(List<Integer> snpCallValues) {
        contentAdder.addSectionHeader(textSupplier.getSnpSectionTitle());
        for (Integer snpCallValue : snpCallValues) {
            Icon eventIcon = iconSupplier.getSnpIcon(snpCallValue);
            String labelText = textSupplier.getSnpLabelText(snpCallValue);
            contentAdder.addEventEntry(eventIcon, labelText);
        }
    }

    private void addUpdSection(List<Integer> updCallValues) {
        contentAdder.addSectionHeader(textSupplier.getUpdSectionTitle());
        for (Integer updCallValue : updCallValues) {
            Icon eventIcon = iconSupplier.getUpdIcon(updCallValue);
            String labelText = textSupplier.getUpdLabelText(updCallValue);
            contentAdder.addEventEntry(eventIcon, labelText);
        }
    }

    private void addSvSection(List<BngType> svEventTypes) {
        contentAdder.addSectionHeader(textSupplier.getSvSectionTitle());
        for (BngType svEventType : svEventTypes) {
            Icon eventIcon = iconSupplier.getSvIcon(svEventType);
            String labelText = textSupplier.getSvLabelText(svEventType);
            contentAdder.addEventEntry(eventIcon, labelText);
        }
    }

    private void addSeqVarSection(List<String> seqVarEventNames) {
        contentAdder.addSectionHeader(textSupplier.getSeqVarSectionTitle());
        for (String seqVarEventName : seqVarEventNames) {
            Icon eventIcon = iconSupplier.getSeqVarIcon(seqVarEventName);
            String labelText = textSupplier.getSeqVarLabelText(seqVarEventName);
            contentAdder.addEventEntry(eventIcon, labelText);
        }
    }

    /**
     * Renders a new panel offscreen without showing the frame, so each call builds its own panel
     * from the configuration.
     */
    public static BufferedImage createImage(LegendConfig legendConfig) {
        LegendPanel panel = new LegendPanel(legendConfig);
        // Minimum and maximum widths of 800 are set on the panel; the image takes whatever size
        // pack then gives the panel.
        panel.setMinimumSize(new Dimension(800, 0));
        panel.setMaximumSize(new Dimension(800, Integer.MAX_VALUE));
        JFrame frame = new JFrame();
        frame.setBackground(Color.white);    // set white background for export
        frame.setUndecorated(true);
        frame.getContentPane().add(panel);
        // Packing lays out the frame and sizes the panel. Without it the width and height would be
        // zero, and the BufferedImage constructor rejects zero dimensions.
        frame.pack();
        BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        // print paints the panel and its children into the image's graphics even though the frame
        // is never made visible.
        panel.print( g2 );
        g2.dispose();
        // The image already holds the pixels, so the frame and its native resources can be
        // released.
        frame.dispose();
        return image;
    }

}
