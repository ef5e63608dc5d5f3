package bd.nexus.operations.cram;

import java.io.IOException;
import java.nio.file.Path;

/**
 * A source of the reference sequence files that CRAM files are decoded with.
 */
public interface CramRefResource {

    /** Whether the source has the reference file of that name. */
    boolean hasCramRef(String filename);

    /** The size of that reference file in bytes. */
    long cramRefSize(String filename);

    /** Copies that reference file to target. */
    void fetchCramRef(String filename, Path target) throws IOException;
}
