/*
 * Builds a dbSNP page address by appending a trimmed rs id to a fixed base.
 */
package bd.nexus.view.cn.drilldown;

public final class EventSectionBuilder {

    private static final String DBSNP_URL_BASE = "https://www.ncbi.nlm.nih.gov/snp/";

    private EventSectionBuilder() {
    }

    public static String makeDbSnpUrl(String rsid) {
        return DBSNP_URL_BASE + rsid.trim();
    }
}
