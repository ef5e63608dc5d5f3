package bd.nexus;

import bd.domainentities.core.CNEventClassificationModel;
import bd.nexus.admin.SampleTypeModel;
import bd.uiutil.ColorUtil;

import java.awt.Color;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the HTML for the classification count table at the bottom of a sample's home entry.
 */
class HomeHtmlForClassifications {

    /**
     * Generates a table with a column for each known classification and one for unclassified
     * <p/>
     * In the cell below each column we display the number of events with that classification.
     * <p/>
     * Colors are applied to the background of each cell to correspond with the color of the classification
     * and text colors are chosen for maximum legibility.
     *
     * @param sampleType  the current sample type or null if the sample type is unknown
     * @param displayInfo the sample display model
     * @return an html string
     */
    static String createClassificationsTable(SampleTypeModel sampleType, SampleDisplayInfo displayInfo) {

        HomeHtmlForClassifications htmlForClassifications = new HomeHtmlForClassifications();

        // With no sample type there are no classification columns, so the table has only the
        // Unclassified column.
        CNEventClassificationModel[] classifications =
                sampleType == null ? new CNEventClassificationModel[0] : sampleType.getEventClassifications();

        String classificationsTable;
        // A locked sample with a marked summary shows only the marked counts; in every other case
        // all detected counts are shown.
        if (displayInfo.isLocked() && displayInfo.hasMarkedClassificationSummary()) {
            Map<String, Integer> summary = displayInfo.getMarkedClassificationSummary();
            classificationsTable = htmlForClassifications.renderClassificationSummary("Selected Variants", summary,
                    classifications);
        } else {
            Map<String, Integer> summary = displayInfo.getClassificationSummary();
            classificationsTable = htmlForClassifications.renderClassificationSummary("Detected Variants", summary,
                    classifications);
        }

        return classificationsTable;
    }

    @NotNull
    private String renderClassificationSummary(String title, Map<String, Integer> summary,
            CNEventClassificationModel[] classifications) {

        StringBuilder resultBuilder = new StringBuilder();

        // begin the table
        resultBuilder.append("<table><tr><td>");
        resultBuilder.append(title);
        resultBuilder.append("</td></tr></table>");
        resultBuilder.append("<div style='float:right'>");
        resultBuilder.append("<table cellspacing='1'><tr>");

        // The header loop and the count loop below walk the same array, so each count sits under
        // its own name.
        for (CNEventClassificationModel ent : classifications) {
            resultBuilder.append("<td  align='center'>");
            resultBuilder.append(HomeHtmlForSample.escapeHtml(ent.name()));
            resultBuilder.append("</td>");
        }

        // and a 'null' one for no classification
        resultBuilder.append("<td  align='center'>Unclassified</td>");
        resultBuilder.append("</tr><tr>");

        for (CNEventClassificationModel eventClassification : classifications) {

            // Counts are keyed by classification name. A missing name shows "0" on a white cell
            // with black text instead of the classification color.
            Integer classificationValue = summary.get(eventClassification.name());
            String classificationDesc = classificationValue == null ? "0" : classificationValue.toString();
            Color classificationColor = eventClassification.color();

            Color preciseFgColor = classificationValue == null ? Color.BLACK :
                    ColorUtil.foregroundColor(classificationColor);
            // This compares references, so only the Color.WHITE instance itself gives white text;
            // any other returned Color gives black.
            String fgColor = preciseFgColor == Color.WHITE ? "white" : "black";
            String bgColor = classificationValue == null ? "white" : formatColor(eventClassification.color());

            resultBuilder.append(createClassificationTd(classificationDesc, fgColor, bgColor));
        }

        // no classification score
        String fgColor = "black";
        // Unclassified events are counted under the empty-string key.
        Integer classificationValue = summary.get("");
        String classificationDesc = classificationValue == null ? "0" : classificationValue.toString();
        resultBuilder.append(createClassificationTd(classificationDesc, fgColor, "white"));

        resultBuilder.append("</tr></table>");
        resultBuilder.append("</div>");

        return resultBuilder.toString();
    }

    /**
     * Format a color in RGB hex string format
     *
     * @param color the color to format
     * @return the formatted color
     */
    private String formatColor(Color color) {

        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();

        // Each channel is 0–255, so it always gives two hex digits. For example, Color(255, 128,
        // 0) gives "#FF8000".
        return "#" + String.format("%02X", r)
                + String.format("%02X", g)
                + String.format("%02X", b);
    }

    /**
     * Create a td element for an event classification
     *
     * @param tdContent the text shown in the cell
     * @param fgColor   the color of the text (either 'white' or 'black' for readability)
     * @param bgColor   the background color (a color in #FFFFFF format)
     * @return the html of the td element
     */
    private String createClassificationTd(String tdContent, String fgColor, String bgColor) {
        String align = "center";
        // The black background of the inner table shows through around the colored cell. The
        // content and colors are inserted as given, without escaping.
        String html = "<td padding='0'><table width='100%' height='100%' style='border: 0.5px; cellspacing: 0; " +
                "cellpadding: 0; " +
                "background-color:black;'>" +
                "<tr><td align='" + align + "'" +
                " style='color: " + fgColor + "; " +
                "background-color:" + bgColor + ";'>" +
                tdContent +
                "</td>" +
                "</tr>" +
                "</table>";

        return html;
    }
}
