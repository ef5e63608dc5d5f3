/*
 * Stand-in for the server's S3 access configuration: the key pair the server hands out for
 * reading sequencing files kept in S3 (s3.json in the stand-in's data folder, when configured).
 */
package bd.dbentities;

public final class S3Credentials {

    private final String id;
    private final String key;

    public S3Credentials(String id, String key) {
        this.id = id;
        this.key = key;
    }

    public String id() {
        return id;
    }

    public String key() {
        return key;
    }
}
