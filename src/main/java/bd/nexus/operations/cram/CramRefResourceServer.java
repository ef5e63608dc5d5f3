/*
 * Serves CRAM reference files from the server's resource store, looking first in the species and
 * build folder and then in the shared reference folder. Existence, size and copying all resolve a
 * name through resourceName, so they always agree on which stored file is meant.
 */
package bd.nexus.operations.cram;

import bd.dbentities.core.ResourceStore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * The CRAM reference files that the server keeps among the resources of one species and build
 * (under species/build/cramref/), or with the other reference sequences (under reference/).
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

    private String resourceName(String filename) {
        String buildRef = speciesName + "/" + buildName + "/cramref/" + filename;
        // The fallback path is returned without checking that it exists, e.g. a missing
        // human/hg38/cramref/x.fa gives reference/x.fa; for a name found in neither place,
        // hasCramRef then reports false.
        return resourceStore.exists(buildRef) ? buildRef : "reference/" + filename;
    }

    @Override
    public boolean hasCramRef(String filename) {
        // An empty name is refused before the store is asked, since it would resolve to a folder
        // path rather than a file.
        return !filename.isEmpty() && resourceStore.exists(resourceName(filename));
    }

    @Override
    public long cramRefSize(String filename) {
        return resourceStore.length(resourceName(filename));
    }

    @Override
    public void fetchCramRef(String filename, Path target) throws IOException {
        // The target's parent folders are created first, and an existing target file is replaced.
        Files.createDirectories(target.getParent());
        try (InputStream in = resourceStore.open(resourceName(filename))) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
