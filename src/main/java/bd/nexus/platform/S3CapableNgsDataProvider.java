/*
 * Opens sequencing files for htsjdk. S3 URIs go to a bucket store opened with credentials from the
 * provider, and every other URI goes to StaticNgsDataProvider$. An S3 object is then read through
 * DataStoreSeekableStream, like any data-store file.
 */
package bd.nexus.platform;

import bd.dataaccess.s3.S3BucketStore;
import bd.dbentities.core.Path;

import java.io.FileNotFoundException;
import java.io.IOException;

import com.amazonaws.auth.AWSCredentialsProvider;

import htsjdk.samtools.seekablestream.SeekableStream;

/**
 * Reads sequencing files kept in S3 (s3://bucket/key) with the key pair the server hands out, and
 * any other file as the static provider does.
 */
public class S3CapableNgsDataProvider implements NgsDataProvider {

    private static final String S3_PREFIX = "s3://";

    private final AWSCredentialsProvider credentialsProvider;

    public S3CapableNgsDataProvider(AWSCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    @Override
    public SeekableStream open(String fileUri) throws IOException {
        if (!"s3".equals(StaticNgsDataProvider$.scheme(fileUri))) {
            return StaticNgsDataProvider$.MODULE$.open(fileUri);
        }
        String bucketAndKey = fileUri.substring(S3_PREFIX.length());
        int slash = bucketAndKey.indexOf('/');
        if (slash < 0) {
            throw new FileNotFoundException(fileUri + " names no object of its bucket");
        }
        // Credentials are asked of the provider on every open, not once in the constructor.
        S3BucketStore bucket = S3BucketStore.open(bucketAndKey.substring(0, slash), credentialsProvider.getCredentials());
        String key = bucketAndKey.substring(slash + 1);
        // A missing key raises FileNotFoundException, as the NgsDataProvider contract states.
        if (!bucket.exists(key)) {
            throw new FileNotFoundException(fileUri);
        }
        return new DataStoreSeekableStream(bucket, new Path(key));
    }
}
