package bd.nexus.platform;

import java.io.IOException;

import htsjdk.samtools.seekablestream.SeekableStream;

/**
 * Reads the sequencing files (BAM, CRAM and their indexes) that samples refer to by URI.
 */
public interface NgsDataProvider {

    /**
     * A stream over the file at that URI: a path without a scheme names a file of the server's
     * data store; file:, http:, https: and ftp: URIs are read as such.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    SeekableStream open(String fileUri) throws IOException;
}
