/*
 * Holds the single instance MODULE$. Its apply builds a RegionList through the package-private
 * constructor, and its other methods give the attribute key strings. RegionList's static methods
 * delegate here, and BDI_REGION is taken from the newregions RegionList.
 */
package bd.domainentities.regions;

public final class RegionList$ {

    public static final RegionList$ MODULE$ = new RegionList$();

    private RegionList$() {
    }

    /**
     * @param path the organism, the build, then the folders holding the list
     */
    public RegionList apply(String regionSource, String[] path, String name) {
        return new RegionList(regionSource, path, name);
    }

    public String BDI_REGION() {
        return bd.domainentities.newregions.RegionList.BDI_REGION();
    }

    public String VERSION() {
        return "version";
    }

    public String REVIEWED_VERSION() {
        return "reviewed_version";
    }

    public String TIMESTAMP() {
        return "timestamp";
    }
}
