/*
 * Builds read-only HTML tables of aneusomy calls: one table for whole chromosomes and, when
 * present, one for each of the p-arm and q-arm call sets. Each table has a column per displayed
 * chromosome and rows for the call, the copy-number estimate and the confidence.
 * createAneusomyPanel makes a panel for each available call set and stacks them in a scroll pane.
 * Each panel renders its HTML once, in the constructor: renderTable appends a header and then the
 * data rows through appendData, which asks getChrData for each chromosome's call and formats it
 * with a row-specific function. Header cells are links that encode a region and a chromosome name,
 * and clicking one moves the Trax view there.
 */
package bd.nexus.view.cn.drilldown;

import bd.domainentities.core.AneusomyCall;
import bd.domainentities.core.AneusomyCalls;
import bd.domainentities.core.AneusomyGenomeCalls;
import bd.domainentities.core.SimpleOrganismInfo;
import bd.nexus.view.track.Trax;
import bd.uiutil.DefaultFont;
import bd.uiutil.I18nTableAndPlotLabels;
import bd.uiutil.JXEditorPaneWithTooltips;
import bd.uiutil.UIShapes;

import java.awt.Color;
import java.awt.Font;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXEditorPane;

import scala.Option;

class AneusomyTablePanel extends JPanel {
    private static final String P_ARM = "P-arm";
    private static final String Q_ARM = "Q-arm";
    private static final DecimalFormat DF = new DecimalFormat("0.00");
    private static final double MAX_DISPLAY_CONFIDENCE = 0.99;
    private static final double STRONG_CONFIDENCE_THRESHOLD = .95;
    private final AneusomyType type;
    private final Trax trax;
    private final AneusomyGenomeCalls tableData;
    private final OrganismInfo organism;
    private final boolean isFemale;

    /**
     * The threshold is appended to the title: name "P-arm" with thresh "20" gives "P-arm (ACF =
     * 20%)", and an empty thresh gives "P-arm (ACF = %)". Only the whole-chromosome panel splits
     * its first row so the info icon sits at the right; arm panels wrap straight after the label.
     */
    private AneusomyTablePanel(AneusomyType type, String name, Trax trax, AneusomyGenomeCalls tableData,
                               OrganismInfo organism, Option<Gender> gender, String thresh) {
        super();
        this.type = type;
        this.trax = trax;
        this.tableData = tableData;
        this.organism = organism;
        // True only when a gender is defined and is Female, so an unknown gender keeps chrY among
        // the columns.
        this.isFemale = gender.isDefined() && gender.get() == Gender.Female;

        setOpaque(false);
        setLayout(new MigLayout("fill"));
        String threshDesc =" (ACF = " + thresh + "%)";
        String label = name + threshDesc;
        if (type == AneusomyType.WHOLE_CHROMOSOME) {
            add(new JLabel(label), "top, left, growx, split 2");
            add(buildInfoIcon(), "top, right, wrap");
        } else {
            add(new JLabel(label), "top, left, wrap");
        }
        add(renderTable(), "growx");
    }

    /**
     * The rows go between the table tags in a fixed order, and every row walks the same
     * chromsToDisplay list, so each data cell lines up under its chromosome's header cell. The
     * pane is not editable, and header link clicks reach handleHyperlinkEvent.
     */
    private JComponent renderTable() {
        JXEditorPane result = new JXEditorPaneWithTooltips();
        result.setContentType("text/html");
        result.addHyperlinkListener(this::handleHyperlinkEvent);
        result.setEditable(false);
        result.setFont(new DefaultFont(Font.PLAIN, 12));

        StringBuilder htmlBuilder = new StringBuilder();
        htmlBuilder.append("<html>");
        style(htmlBuilder);
        htmlBuilder.append("<table border='0' width='100%' cellspacing='1'>");

        appendHeader(htmlBuilder);
        appendAneusomy(htmlBuilder);
        appendCopyNumber(htmlBuilder);
        appendConfidence(htmlBuilder);

        htmlBuilder.append("</table></html>");

        result.setText(htmlBuilder.toString());
        return result;
    }

    private void style(StringBuilder html) {
        html.append("<style type=\"text/css\">")
                .append("table {background-color:gray;}")
                .append("td, tr {background-color:#E7E6E6;}")
                .append("</style>");
    }

    /**
     * For P_ARM the link spans minStart to the centromere; for Q_ARM and WHOLE_CHROMOSOME it spans
     * the centromere to maxEnd. The href has the form start_end_name, for example start 0.0, end
     * 50.5 and chr1 give "0.0_50.5_chr1", which handleHyperlinkEvent splits back apart.
     */
    private void appendHeader(StringBuilder html) {
        html.append("<tr>").append("<td></td>");
        for (ChromosomeInfo chrom : chromsToDisplay()) {
            double startRegion;
            double endRegion;
            if (type == AneusomyType.P_ARM) {
                startRegion = chrom.minStart;
                endRegion = chrom.centromereLocation();
            } else {
                startRegion = chrom.centromereLocation();
                endRegion = chrom.maxEnd;
            }
            html.append("<td align='right'>")
                    .append("<a href=")
                    .append(startRegion)
                    .append("_")
                    .append(endRegion)
                    .append("_")
                    .append(chrom.name)
                    .append(">")
                    .append(chrom.name)
                    .append("</a>")
                    .append("</td>");
        }
        html.append("</tr>");
    }

    /**
     * Only clicks (ACTIVATED) are handled, and the href is split on "_". The link is followed only
     * when it yields exactly three parts, so a chromosome name containing an underscore gives more
     * parts and the click is ignored.
     */
    private void handleHyperlinkEvent(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            String linkText = e.getDescription();
            String[] chromRegionAndName = linkText.split("_");
            if (chromRegionAndName.length == 3) {
                String startRegion = chromRegionAndName[0];
                String endRegion = chromRegionAndName[1];
                String chromName = chromRegionAndName[2];

                goToTraxChromSection(startRegion, endRegion, chromName);
            }
        }
    }

    /**
     * Whole-chromosome panels select the chromosome by index, and the parsed region goes unused.
     * Arm panels build a ChromosomeRegion from the parsed bounds and go to it. In both cases the
     * overview is then closed and the tracks tab is selected. The bounds come from appendHeader's
     * doubles, so parseDouble reads them back.
     */
    private void goToTraxChromSection(String region1, String region2, String chromName) {
        int chromIndex = organism.getChromosomeIndex(chromName);

        double startRegionDub = Double.parseDouble(region1);
        double endRegionDub = Double.parseDouble(region2);

        if (type != AneusomyType.P_ARM && type != AneusomyType.Q_ARM) {
            trax.setChromosome(chromIndex, true);
        } else {
            ChromosomeRegion cr = new ChromosomeRegion(organism, chromIndex, startRegionDub, endRegionDub);
            trax.goToRegion(cr, false);
        }

        trax.closeOverview();
        trax.selectTracksTab();
    }

    /**
     * A call of 1 shows a blue GAIN, -1 a red LOSS, and any other value a black "-". Undefined
     * calls never reach this function, because getChrData handles them first.
     */
    private void appendAneusomy(StringBuilder html) {
        appendData("Aneusomy Call", html, chrData -> {
            int callInt = chrData.aneusomy();
            String callStr = "-";
            String colorStr = "black";
            if (callInt == 1) {
                callStr = "GAIN";
                colorStr = "blue";
            } else if (callInt == -1) {
                callStr = "LOSS";
                colorStr = "red";
            }
            return new AneusomyDisplayData("<font color='" + colorStr + "'>" + callStr + "</font>");
        });

    }

    /**
     * NaN shows as "NaN" with no tooltip. Any other value shows with two decimals and has the full
     * value as its tooltip; for example 2.456 shows "2.46" with tooltip "2.456".
     */
    private void appendCopyNumber(StringBuilder html) {
        appendData("Copy number estimate", html, chrData -> {
            double cn = chrData.estimateCopyNum();
            if (Double.isNaN(cn)) { return new AneusomyDisplayData("NaN"); }
            return new AneusomyDisplayData(DF.format(cn), String.valueOf(cn));
        });
    }

    /**
     * NaN shows "-". Above 0.99 the cell shows "> 0.99". Below 0.95 the value is marked red, and
     * from 0.95 up to 0.99 it is plain. For example, 0.93 shows a red "0.93", 0.97 shows "0.97",
     * and 0.995 shows "> 0.99"; all but NaN carry the full value as a tooltip.
     */
    private void appendConfidence(StringBuilder html) {
        appendData ("Confidence", html, chrData -> {
            Double confidence = chrData.confidence();
            if (confidence.isNaN()) { return new AneusomyDisplayData("-"); }
            if (confidence > MAX_DISPLAY_CONFIDENCE) { return new AneusomyDisplayData("> 0.99", String.valueOf(confidence)); }
            if (confidence < STRONG_CONFIDENCE_THRESHOLD) { return new AneusomyDisplayData(DF.format(confidence), String.valueOf(confidence), "red"); }
            return new AneusomyDisplayData(DF.format(confidence), String.valueOf(confidence));
        });
    }

    /**
     * Writes the title cell and then one right-aligned cell per displayed chromosome. The tooltip
     * text goes into the cell's id attribute and the color into its color attribute, each only
     * when it is non-empty.
     */
    private void appendData(String title, StringBuilder html, Function<AneusomyCall, AneusomyDisplayData> aneusomyDisplayProvider) {
        html.append("<tr>").append("<td>").append(title).append("</td>");
        for (ChromosomeInfo chrom : chromsToDisplay()) {
            AneusomyDisplayData displayData = getChrData(chrom.name, aneusomyDisplayProvider);
            String data = displayData.data;
            String tooltip = displayData.tooltip;
            String color = displayData.color;
            html.append("<td align='right'");
            if (!tooltip.isEmpty()) { html.append(" id='").append(tooltip).append("'"); }
            if (!color.isEmpty()) { html.append(" color='").append(color).append("'"); }
            html.append(">").append(data).append("</td>");
        }
        html.append("</tr>");
    }

    /**
     * Always drops the chromosome named by CHR_M, and drops chrY for female samples. The list is
     * rebuilt on each call, but organism and isFemale are final, so the header and every row get
     * the same columns.
     */
    private ChromosomeInfo[] chromsToDisplay() {
        ArrayList<String> chromsToExclude = new ArrayList<>();
        chromsToExclude.add(SimpleOrganismInfo.CHR_M());
        if (isFemale) { chromsToExclude.add("chrY"); }
        return SimpleOrganismInfo.excludeChromosomes(chromsToExclude.toArray(new String[0]), organism.chromosomes());
    }

    /**
     * A chromosome missing from the call map shows "N/A". A call equal to UNDEFINED_CALL shows "-"
     * with a translated tooltip. Both checks run before the row function, so row formatters only
     * ever see defined calls.
     */
    private AneusomyDisplayData getChrData(String chr, Function<AneusomyCall, AneusomyDisplayData> aneusomyDisplayProvider) {
        Option<AneusomyCall> optCall = tableData.chrMap().get(chr);

        if (optCall.isEmpty()) { return new AneusomyDisplayData("N/A"); }

        AneusomyCall call = optCall.get();

        if (call.aneusomy() == AneusomyCall.UNDEFINED_CALL()) {
            return newUndefinedCallDisplay();
        }

        return aneusomyDisplayProvider.apply(call);
    }

    private AneusomyDisplayData newUndefinedCallDisplay() {
        String tooltip = I18nTableAndPlotLabels.translate("UncomputedAneusomyTooltip");
        return new AneusomyDisplayData("-", tooltip);
    }


    /**
     * An empty tooltip or color is how appendData knows to leave out the id or color attribute.
     */
    private static class AneusomyDisplayData {
        AneusomyDisplayData(String data, String tooltip, String color) {
            this.data = data;
            this.tooltip = tooltip;
            this.color = color;
        }

        AneusomyDisplayData(String data, String tooltip) {
            this(data, tooltip, "");
        }

        AneusomyDisplayData(String data) {
            this(data, "");
        }

        String data;
        String tooltip;
        String color;
    }

    /**
     * The whole-chromosome table is always added. The p-arm and q-arm tables are added only when
     * their call sets are present, and both use the arm threshold, or an empty string when none is
     * set. The "wrap" constraint puts each table on its own row.
     */
    static JScrollPane createAneusomyPanel(Trax trax, AneusomyCalls anData, OrganismInfo organism, Option<Gender> gender, AneusomyOpParams aneusomyParams) {
        JPanel result = new JPanel(new MigLayout("fill"));
        result.setBackground(Color.WHITE);
        result.setOpaque(true);

        String constraint = "top, left, growx, wrap";

        result.add(new AneusomyTablePanel(AneusomyType.WHOLE_CHROMOSOME, "Whole Chromosome", trax, anData.wholeChr(), organism, gender, aneusomyParams.getWholeChrThresh()), constraint);

        Option<AneusomyGenomeCalls> pOpt = anData.p();
        Option<AneusomyGenomeCalls> qOpt = anData.q();

        String armThresh = aneusomyParams.getArmThresh().orElse("");

        if (pOpt.nonEmpty()) {
            result.add(new AneusomyTablePanel(AneusomyType.P_ARM, P_ARM, trax, pOpt.get(), organism, gender, armThresh), constraint);
        }

        if (qOpt.nonEmpty()) {
            result.add(new AneusomyTablePanel(AneusomyType.Q_ARM, Q_ARM, trax, qOpt.get(), organism, gender, armThresh), constraint);
        }

        return new JScrollPane(result);
    }

    private JLabel buildInfoIcon() {
        JLabel infoIcon = new JLabel(UIShapes.buildIconFromSVGFile("info"));
        // TODO: this may need to be translated?
        infoIcon.setToolTipText("<html>Confidence score ranges from 0 to 1.<br/>" +
                " When an aneusomy call is made, a high score indicates high confidence " +
                "in the presence of an aneusomy.<br/>When an aneusomy call is not made, a " +
                "high score indicates high confidence that there is no aneusomy at the " +
                "specified ACF threshold.</html>");
        return infoIcon;
    }

    /**
     * Only P_ARM picks the start-to-centromere span in the header. Only WHOLE_CHROMOSOME selects a
     * whole chromosome on click and gets the info icon.
     */
    private enum AneusomyType {
        P_ARM,
        Q_ARM,
        WHOLE_CHROMOSOME
    }
}
