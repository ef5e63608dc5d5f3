/*
 * A singleton that routes a file URI by its scheme: no scheme means a file of the current user's
 * system data store, s3 is refused, and anything else goes to htsjdk's SeekableStreamFactory. The
 * package-level scheme method is shared with S3CapableNgsDataProvider, so both classify URIs
 * alike.
 */
package bd.nexus.platform;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import bd.domainentities.core.NexusUser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import htsjdk.samtools.seekablestream.SeekableStream;
import htsjdk.samtools.seekablestream.SeekableStreamFactory;

/**
 * Reads sequencing files without S3 access: files of the server's data store, and local, web
 * and FTP files.
 */
public final class StaticNgsDataProvider$ implements NgsDataProvider {

    public static final StaticNgsDataProvider$ MODULE$ = new StaticNgsDataProvider$();

    /** A scheme has two letters at least, so a Windows drive letter does not count as one. */
    private static final Pattern SCHEME = Pattern.compile("([A-Za-z][A-Za-z0-9+.-]+):.*");

    private StaticNgsDataProvider$() {
    }

    @Override
    public SeekableStream open(String fileUri) throws IOException {
        String scheme = scheme(fileUri);
        // A Windows path such as C:\data\a.bam has only a one-letter prefix, which the pattern
        // rejects, so it is looked up as a data-store name.
        if (scheme == null) {
            DataStore dataStore = NexusUser.user().systemDataStore();
            if (!dataStore.exists(fileUri)) {
                throw new FileNotFoundException(fileUri);
            }
            return new DataStoreSeekableStream(dataStore, new Path(fileUri));
        }
        // This provider holds no credentials, so S3 URIs fail here with an IOException rather than
        // reaching the factory.
        if (scheme.equals("s3")) {
            throw new IOException("Reading " + fileUri + " needs S3 access, which the server does not give");
        }
        // Other schemes, such as file, http, https and ftp, are handed to htsjdk's factory.
        return SeekableStreamFactory.getInstance().getStreamFor(fileUri);
    }

    /** The URI's scheme in lower case, null when it has none. */
    static String scheme(String fileUri) {
        Matcher m = SCHEME.matcher(fileUri);
        return m.matches() ? m.group(1).toLowerCase(Locale.ROOT) : null;
    }
}
