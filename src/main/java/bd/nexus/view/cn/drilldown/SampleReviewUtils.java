/*
 * Static helpers for the sample review drilldown: one appends a region's serialized form to a base
 * URL, the other hands a URL to BrowserControl for display.
 */
package bd.nexus.view.cn.drilldown;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.ui.BrowserControl;

public final class SampleReviewUtils {

    private SampleReviewUtils() {
    }

    /** The browser link of a region: the base URL followed by the region as "chr1:1000-2000". */
    public static String getRegionCompleteURL(ChromosomeRegion region, String baseUrl) {
        return baseUrl + region.serialize();
    }

    public static void displayURL(String url) {
        BrowserControl.displayURL(url);
    }
}
