package bd.nexus.view.cn.drilldown.cram;

import java.io.File;
import java.util.Optional;

/**
 * What the user is asked while a CRAM reference is looked for. Calls may come from any thread.
 */
public interface CramRefUi {

    /** Whether the reference of that name and size may be downloaded from the server. */
    boolean confirmDownload(String filename, long size);

    /** A local copy of the reference of that name, if the user picks one. */
    Optional<File> selectLocalCramRef(String filename);
}
