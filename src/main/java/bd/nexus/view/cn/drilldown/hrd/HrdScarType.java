/*
 * Names the three HRD scar kinds; each is keyed to a color and a short legend label.
 */
package bd.nexus.view.cn.drilldown.hrd;

public enum HrdScarType {
    TAI("TAI"), LOH("LOH"), LST("LST");

    private final String abbrevDisplayName;

    HrdScarType(String abbrevDisplayName) {
        this.abbrevDisplayName = abbrevDisplayName;
    }

    public String getAbbrevDisplayName() {
        return abbrevDisplayName;
    }
}
