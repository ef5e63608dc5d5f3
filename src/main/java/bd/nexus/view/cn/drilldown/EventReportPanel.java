/*
 * Turns a joined string of dbSNP ids into a list of ids, and that list into a matching list of
 * URLs, one per id in the same order.
 */
package bd.nexus.view.cn.drilldown;

import java.util.ArrayList;
import java.util.List;

/**
 * The dbSNP links of an event's report.
 */
public final class EventReportPanel {

    private EventReportPanel() {
    }

    /** Ids joined with commas, semicolons or white space; blanks are dropped. */
    public static List<String> splitDbSnpIds(String joinedIds) {
        final List<String> ids = new ArrayList<>();
        // A leading separator makes split return an empty first element, which the check drops: "
        // rs1, rs2" gives rs1 and rs2.
        for (String id : joinedIds.split("[,;\\s]+")) {
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Only rs ids have a dbSNP page; any other id gives an empty URL. */
    public static List<String> makeDbSnpUrls(List<String> ids) {
        final List<String> urls = new ArrayList<>(ids.size());
        for (String id : ids) {
            // The rs prefix is matched in any case, and the empty string keeps both lists aligned
            // by index.
            urls.add(id.toLowerCase().startsWith("rs") ? EventSectionBuilder.makeDbSnpUrl(id) : "");
        }
        return urls;
    }
}
