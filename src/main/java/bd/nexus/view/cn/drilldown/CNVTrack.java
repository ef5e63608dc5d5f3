/*
 * Draws each known copy-number variant as a labelled region, coloured by the subtype attribute as
 * gain, loss or other. A click on any variant builds a small panel with its name and subtype. The
 * panel's buttons call the abstract popup and URL hooks, and the page address is chosen from the
 * genome build given to the constructor.
 */
package bd.nexus.view.cn.drilldown;

import java.awt.Color;
import java.awt.Paint;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.nexus.data.AnnotatedRegions;

import net.miginfocom.swing.MigLayout;

/**
 * The known copy-number variants of the genome build (the DGV track). A click on a variant shows
 * its details in a popup with a link to the variant's page.
 */
public abstract class CNVTrack extends StringTrack<AnnotatedRegions.RegionData> {
    /**
     * The attribute key read from each region's data for the colour, the tooltip and the popup.
     */
    private static final String SUBTYPE_COLUMN = "variantsubtype";
    private static final Color GAIN_COLOR = new Color(0x3060C0);
    private static final Color LOSS_COLOR = new Color(0xC03030);
    private static final Color OTHER_COLOR = new Color(0x8A8A8A);

    private final String build;

    public CNVTrack(String build, ValuedGenome<AnnotatedRegions.RegionData> cnvRegions) {
        this.build = build;
        setRegion(cnvRegions);
    }

    public abstract void gotoURL(String url);

    public abstract void showPopup(JComponent comp);

    public abstract void closePopup();

    @Override
    protected String getString(int i) {
        return strings.get(i).getValue().getName();
    }

    @Override
    public Paint getRegionPaint(int i, ValuedRegion<AnnotatedRegions.RegionData> reg, double x, double y, double height) {
        String subtype = reg.getValue().getAttribute(SUBTYPE_COLUMN);
        // A missing subtype becomes the empty string and so falls through to OTHER_COLOR.
        String s = subtype == null ? "" : subtype.toLowerCase(Locale.ROOT);
        // The subtype is matched by substring, ignoring case, and the gain words are checked
        // first, so a subtype mentioning both gain and loss is drawn as a gain.
        if (s.contains("gain") || s.contains("duplication") || s.contains("insertion")) {
            return GAIN_COLOR;
        }
        if (s.contains("loss") || s.contains("deletion")) {
            return LOSS_COLOR;
        }
        return OTHER_COLOR;
    }

    @Override
    public String getToolTipText(int i) {
        AnnotatedRegions.RegionData data = strings.get(i).getValue();
        String subtype = data.getAttribute(SUBTYPE_COLUMN);
        return "<html><b>" + data.getName() + "</b>" + (subtype == null ? "" : " (" + subtype + ")") + "<br>"
                + strings.get(i).getRegion().getUnMaskedDisplayString() + "</html>";
    }

    @Override
    protected boolean hasLink(int i, AnnotatedRegions.RegionData info) {
        // Every variant is treated as a link, so any click on a variant reaches handleLinkClicked.
        return true;
    }

    @Override
    protected void handleLinkClicked(AnnotatedRegions.RegionData info) {
        JPanel panel = new JPanel(new MigLayout("ins 6, wrap 1"));
        panel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        panel.setBackground(new Color(0xFFFFF0));
        panel.add(new JLabel("<html><b>" + info.getName() + "</b></html>"));
        String subtype = info.getAttribute(SUBTYPE_COLUMN);
        if (subtype != null) {
            panel.add(new JLabel(subtype));
        }
        JButton open = new JButton("View in DGV");
        // The address is built only when the button is pressed, from the variant's name as its
        // accession.
        open.addActionListener(e -> gotoURL(variantUrl(info.getName())));
        JButton close = new JButton("Close");
        close.addActionListener(e -> closePopup());
        panel.add(open, "split 2");
        panel.add(close);
        showPopup(panel);
    }

    /**
     * The variant's page in the Database of Genomic Variants for this build.
     */
    private String variantUrl(String accession) {
        // A build containing "37" or "19" selects the hg19 database, so "GRCh37" and "hg19" both
        // do. Anything else, including a null build or "GRCh38", selects hg38.
        String b = build == null ? "" : build.toLowerCase(Locale.ROOT);
        String db = b.contains("37") || b.contains("19") ? "dgv2_hg19" : "dgv2_hg38";
        return "http://dgv.tcag.ca/gb2/gbrowse/" + db + "/?name=" + accession;
    }
}
