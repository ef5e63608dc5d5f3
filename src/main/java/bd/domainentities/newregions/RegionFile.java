/*
 * Concrete region list created for each stored .tsv file found; it adds nothing to RegionList.
 */
package bd.domainentities.newregions;

/**
 * A region list whose regions are stored as a file on the server.
 */
public class RegionFile extends RegionList {

    RegionFile(String regionSource, String[] path, String name) {
        super(regionSource, path, name);
    }
}
