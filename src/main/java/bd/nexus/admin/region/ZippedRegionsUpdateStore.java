/*
 * Serves region update data from one zip archive on disk. Each entry read opens its own ZipFile
 * and wraps the entry stream so that closing the stream also closes the archive, which makes
 * closing the caller's job. latestUpdates scans every entry once: it passes each non-directory
 * entry to addPath and extracts the release-notes entry to the system temp directory. I/O failures
 * are logged and rethrown as SwallowException during automatic updates; otherwise they become a
 * CompletionException with a readable message.
 */
package bd.nexus.admin.region;

import bd.common.util.FileUtil;
import bd.nexus.admin.ResourceTreeItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import legacy.bd.framework.SwallowException;
import legacy.bd.util.CompletionException;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ZippedRegionsUpdateStore extends RegionsUpdateStore {

    private final String zipPath;
    /**
     * Matched as a substring, so any entry whose name contains it counts as the release notes.
     */
    private final String tracksUpdateFileName;

    public ZippedRegionsUpdateStore(String zipPath, boolean isAutomaticUpdate, String relNotesFileName) {
        super(isAutomaticUpdate);
        this.zipPath = zipPath;
        this.tracksUpdateFileName = relNotesFileName;
    }

    @Override
    protected InputStream getMetaInputStream(String bucketDir) {
        try {
            ZipFile zipFile = new ZipFile(new File(zipPath));
            return closingZip(zipFile, zipFile.getInputStream(zipFile.getEntry(bucketDir)));
        } catch (IOException ioe) {
            if (isAutomaticUpdate()) {
                warn(ioe.getMessage() + " when getting metadata");
                throw new SwallowException(ioe.getMessage());
            }
            throw new CompletionException(ioe, "Unable to get metadata of " + bucketDir);
        }
    }

    @Override
    protected LatestUpdates latestUpdates(String folder) {

        ZipFile zipFile = null;
        try {
            URI relNotesUri = null;
            zipFile = new ZipFile(new File(zipPath));
            // A TreeMap keeps the collected items ordered by key.
            Map<String, ResourceTreeItem> result = new TreeMap<>();
            for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                // Each matching entry is extracted to the same temp file in turn, and the URI
                // reflects the last match, which is null if that extraction failed.
                if (entry.getName().contains(tracksUpdateFileName)) {
                    relNotesUri = getReleaseNotesUri(entry);
                } else if (!entry.isDirectory()) {
                    addPath(entry.getName(), result);
                }
            }

            return new LatestUpdates(result, relNotesUri);
        } catch (IOException ioe) {
            if (isAutomaticUpdate()) {
                warn("Seems region.zip is corrupted " + ioe.getMessage());
                throw new SwallowException(ioe.getMessage());
            } else {
                throw new CompletionException(ioe, "Seems region.zip is corrupted ");
            }
        } finally {
            // Closes only the archive used for scanning; each extraction opens and closes its own.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException closeExc) {
                    warn("Closing of region.zip caused " + closeExc.getMessage());
                }
            }
        }
    }

    @Override
    public BufferedReader getReader(String bucketPath) {
        return new BufferedReader(new InputStreamReader(getFileInputStream(bucketPath)));
    }
    
    private InputStream getFileInputStream(String bucketPath) {
        try {
            ZipFile zipFile = new ZipFile(new File(zipPath));
            return closingZip(zipFile, zipFile.getInputStream(zipFile.getEntry(bucketPath)));
        } catch (IOException ioe) {
            if (isAutomaticUpdate()) {
                warn(ioe.getMessage() + " trying to get reader of " + zipPath);
                throw new SwallowException(ioe.getMessage());
            } else {
                throw new CompletionException(ioe, "Failed to obtain reader for " + bucketPath);
            }
        }
    }
    
    private boolean extractTracksUpdate(@NotNull ZipEntry tracksUpdateZipEntry, Path outputPath) {
        boolean retv = false;
        
        // The entry is re-read by name through a freshly opened archive; try-with-resources closes
        // both streams, which also closes that archive. An IOException is only logged and gives
        // false.
        try (OutputStream out = Files.newOutputStream(outputPath);
                InputStream in = getFileInputStream(tracksUpdateZipEntry.getName())) {
            IOUtils.copy(in, out);
            retv = true;
        } catch (IOException ioe) {
            warn(ioe.getMessage());
        }

        return retv;
    }
    
    /**
     * The archive is closed in a finally block, so it is released even when closing the entry
     * stream throws.
     */
    private static InputStream closingZip(final ZipFile zipFile, InputStream in) {
        return new FilterInputStream(in) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    zipFile.close();
                }
            }
        };
    }

    private void warn(String s) {
        Logger.getLogger(getClass().getName()).warning(getClass().getName() + ": " + s);
    }

    @Nullable
    private URI getReleaseNotesUri(ZipEntry tracksUpdateZipEntry) {
        // A fixed name under the system temp directory, so every scan overwrites the same file.
        Path tracksPath = Paths.get(FileUtil.SYS_TEMP_DIR, tracksUpdateFileName);
        if (extractTracksUpdate(tracksUpdateZipEntry, tracksPath)) {
            return tracksPath.toUri();
        } else {
            return null;
        }
    }

    @Override
    boolean isAccessible() {
        return new File(zipPath).canRead();
    }
}
