package bd.nexus.operations.cram;

import bd.dbentities.core.ResourceStore;

/**
 * The CRAM reference files that the server keeps among the resources of one species and build.
 */
public class CramRefResourceServer implements CramRefResource {

    private final ResourceStore resourceStore;
    private final String speciesName;
    private final String buildName;

    public CramRefResourceServer(ResourceStore resourceStore, String speciesName, String buildName) {
        this.resourceStore = resourceStore;
        this.speciesName = speciesName;
        this.buildName = buildName;
    }
}
