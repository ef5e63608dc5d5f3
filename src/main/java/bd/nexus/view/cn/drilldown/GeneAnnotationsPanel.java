/*
 * Builds a read-only HTML pane that lists the event's regions in bold, then the distinct genes the
 * organism's gene index reports as overlapping any of them, each as a link. Clicking a link hands
 * its target to BrowserControl. showLater is the only way in: it defers building to the event
 * queue and shows the panel in a modeless dialog beside the pointer.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.GeneBaseInfo;
import bd.nexus.view.OncologyGeneBaseInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.BrowserControl;

/**
 * The genes overlapping an event's regions, each linked to its gene page; oncology reviews link to
 * a cancer gene resource, constitutional reviews to a general one.
 */
public class GeneAnnotationsPanel extends JPanel {

    private GeneAnnotationsPanel(List<ChromosomeRegion> regions, OrganismInfo organism, GeneBaseInfo geneBaseInfo) {
        super(new BorderLayout());
        // The LinkedHashSet keeps a gene once even when it overlaps several regions, in the order
        // it was first found.
        final Set<String> genes = new LinkedHashSet<>();
        for (ChromosomeRegion region : regions) {
            for (ValuedRegion<String> gene : organism.genes().getOverlapping(region)) {
                genes.add(gene.getValue());
            }
        }
        final StringBuilder html = new StringBuilder("<html><body style='font-family:sans-serif; font-size:10pt'>");
        for (ChromosomeRegion region : regions) {
            html.append("<b>").append(region.getUnMaskedDisplayString()).append("</b><br>");
        }
        if (genes.isEmpty()) {
            html.append("No genes overlap this event.");
        } else {
            // One gene gives "1 gene:", three give "3 genes:".
            html.append(genes.size()).append(genes.size() == 1 ? " gene:" : " genes:").append("<br>");
            // Empty before the first link and ", " after it, so links are comma separated with no
            // leading comma.
            String sep = "";
            for (String gene : genes) {
                html.append(sep).append("<a href='").append(geneUrl(gene, geneBaseInfo)).append("'>")
                        .append(gene).append("</a>");
                sep = ", ";
            }
        }
        html.append("</body></html>");
        final JEditorPane pane = new JEditorPane("text/html", html.toString());
        pane.setEditable(false);
        pane.addHyperlinkListener(e -> {
            // Only clicks act; hover enter and exit events are ignored. The description is the
            // href text as written.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                BrowserControl.displayURL(e.getDescription());
            }
        });
        add(new JScrollPane(pane), BorderLayout.CENTER);
        // pack uses this preferred size; longer lists scroll inside it.
        setPreferredSize(new Dimension(360, 200));
    }

    private static String geneUrl(String gene, GeneBaseInfo geneBaseInfo) {
        // The choice depends only on whether geneBaseInfo is an OncologyGeneBaseInfo; any other
        // value, null included, gets the general link. The gene name is appended to the end of the
        // link as is.
        return geneBaseInfo instanceof OncologyGeneBaseInfo
                ? "https://www.oncokb.org/gene/" + gene
                : "https://www.genecards.org/cgi-bin/carddisp.pl?gene=" + gene;
    }

    /** Shows the genes in a small window at the mouse, once the current event is handled. */
    public static void showLater(Component parent, List<ChromosomeRegion> regions, OrganismInfo organism, GeneBaseInfo geneBaseInfo) {
        SwingUtilities.invokeLater(() -> {
            // The dialog is owned by the parent's window and is modeless, so the review stays
            // usable while it is open.
            final JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(parent), "Genes");
            dialog.setContentPane(new GeneAnnotationsPanel(regions, organism, geneBaseInfo));
            dialog.pack();
            final Point mouse = MouseInfo.getPointerInfo().getLocation();
            // Placed 10 pixels right of and below the pointer, in screen coordinates.
            dialog.setLocation(mouse.x + 10, mouse.y + 10);
            dialog.setVisible(true);
        });
    }
}
