/*
 * Resolves the reference sequence a CRAM file names into a CramRefState, which is either a file to
 * read or a reason the reference is unavailable. It looks first at copies the user picked earlier
 * in this run, then at the download folder. After that it asks the server through CramRefResource,
 * and finally asks the user through CramRefUi for a local file. One shared instance keeps the
 * user's picks in memory, while downloads stay as files in the folder.
 */
package bd.nexus.view.cn.drilldown.cram;

import bd.nexus.operations.cram.CramRefFileState;
import bd.nexus.operations.cram.CramRefResource;
import bd.nexus.operations.cram.CramRefState;
import bd.nexus.operations.cram.CramRefUnavailableState;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import legacy.bd.util.CompletionException;

/**
 * The CRAM references of this program run, by file name: those downloaded into the local folder
 * (kept between runs) and those the user pointed to. A reference not found there is fetched from
 * the server when the user agrees, or else taken from a local copy the user picks.
 */
public class UiCramRefCache {
    /**
     * The folder sits under the user's home directory, so downloaded references outlive the
     * process.
     */
    private static final UiCramRefCache INSTANCE =
            new UiCramRefCache(Paths.get(System.getProperty("user.home"), ".nexus", "cram-references"));

    private final Path folder;
    /**
     * Filled only from the file chooser and held in memory, so these picks are gone when the
     * program ends.
     */
    private final Map<String, Path> userChosen = new HashMap<>();

    UiCramRefCache(Path folder) {
        this.folder = folder;
    }

    public static UiCramRefCache getSingletonInstance() {
        return INSTANCE;
    }

    /**
     * Calls are serialised, so two files needing one reference ask the user only once.
     */
    public synchronized CramRefState updateCramRefState(CramRefResource cramRefResource, CramRefUi cramRefUi, String filename) {
        if (filename.isEmpty()) {
            return new CramRefUnavailableState("The CRAM file does not name its reference sequence.");
        }
        Path chosen = userChosen.get(filename);
        // A picked file that has since been moved or deleted is passed over, and the lookup goes
        // on to the folder and the server.
        if (chosen != null && Files.isRegularFile(chosen)) {
            return new CramRefFileState(chosen);
        }
        Path cached = folder.resolve(filename);
        if (Files.isRegularFile(cached)) {
            return new CramRefFileState(cached);
        }
        if (cramRefResource.hasCramRef(filename)) {
            if (cramRefUi.confirmDownload(filename, cramRefResource.cramRefSize(filename))) {
                try {
                    // The download goes to a .part name first and is moved to the cached name only
                    // after fetchCramRef returns. This way the regular-file check above never
                    // accepts a half-written download.
                    Path partial = folder.resolve(filename + ".part");
                    cramRefResource.fetchCramRef(filename, partial);
                    Files.move(partial, cached);
                } catch (IOException e) {
                    throw new CompletionException(e, "Unable to download CRAM reference " + filename + ": " + e.getMessage());
                }
                return new CramRefFileState(cached);
            }
            return new CramRefUnavailableState("CRAM reference " + filename + " was not downloaded.");
        }
        // Reached only when the server lacks the reference; a declined download above does not
        // fall back to asking for a local file.
        Optional<File> local = cramRefUi.selectLocalCramRef(filename);
        if (local.isPresent()) {
            userChosen.put(filename, local.get().toPath());
            return new CramRefFileState(local.get().toPath());
        }
        return new CramRefUnavailableState("CRAM reference " + filename + " is not available.");
    }
}
