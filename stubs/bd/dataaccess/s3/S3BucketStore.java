/*
 * Stand-in for the S3 storage that the server keeps sequencing files in: the objects of a bucket
 * are the files of the folder s3/<bucket> in the stand-in's data folder (see StandInServer), and
 * reading them takes the key pair that the server hands out (s3.json; see QueryClient).
 */
package bd.dataaccess.s3;

import bd.dataaccess.standin.StandInServer;
import bd.dbentities.S3Credentials;
import bd.dbentities.core.DataStore;

import java.io.IOException;

import com.amazonaws.auth.AWSCredentials;

public class S3BucketStore extends DataStore {

    private S3BucketStore(String bucket) {
        super("s3/" + bucket);
    }

    /** The bucket's objects, by key. */
    public static S3BucketStore open(String bucket, AWSCredentials credentials) throws IOException {
        S3Credentials granted = StandInServer.read("s3.json", S3Credentials.class);
        if (granted == null || !granted.id().equals(credentials.getAWSAccessKeyId())
                || !granted.key().equals(credentials.getAWSSecretKey())) {
            throw new IOException("Access denied to the S3 bucket " + bucket);
        }
        return new S3BucketStore(bucket);
    }
}
