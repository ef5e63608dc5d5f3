/*
 * Adapts a data-store file to htsjdk's SeekableStream. It keeps its own read position and applies
 * it to a lazily opened byte channel on every read. seek only records the position, so it never
 * touches the file. The file opens at the first read and is released by close, after which another
 * read opens it again.
 */
package bd.nexus.platform;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;

import htsjdk.samtools.seekablestream.SeekableStream;

/**
 * Random access to a file of a data store, for htsjdk readers. The file is opened at the first
 * read.
 */
public class DataStoreSeekableStream extends SeekableStream {

    private final DataStore dataStore;
    private final Path path;
    private SeekableByteChannel channel;
    /**
     * The logical read position; the channel is moved to it before every read, so the channel's
     * own position never matters.
     */
    private long position;

    public DataStoreSeekableStream(DataStore dataStore, Path path) {
        this.dataStore = dataStore;
        this.path = path;
    }

    private SeekableByteChannel channel() throws IOException {
        if (channel == null) {
            channel = Files.newByteChannel(dataStore.file(path.name()));
        }
        return channel;
    }

    @Override
    public long length() {
        return dataStore.length(path.name());
    }

    @Override
    public long position() {
        return position;
    }

    @Override
    public void seek(long position) {
        this.position = position;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        // Positioning the channel first makes earlier seeks take effect. The wrapped buffer limits
        // the read to length bytes starting at offset. At end of file -1 is returned and position
        // is left unchanged.
        int n = channel().position(position).read(ByteBuffer.wrap(buffer, offset, length));
        if (n > 0) {
            position += n;
        }
        return n;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // Masking with 0xff keeps bytes 128 to 255 from coming back negative and looking like end
        // of stream, e.g. byte -1 becomes 255.
        return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
    }

    @Override
    public boolean eof() {
        // The length is asked of the data store on every call rather than cached.
        return position >= length();
    }

    @Override
    public String getSource() {
        // An empty folder gives the bare name, else folder/name, e.g. data/a.bam.
        return dataStore.folder().isEmpty() ? path.name() : dataStore.folder() + "/" + path.name();
    }

    @Override
    public void close() throws IOException {
        if (channel != null) {
            channel.close();
            channel = null;
        }
    }
}
