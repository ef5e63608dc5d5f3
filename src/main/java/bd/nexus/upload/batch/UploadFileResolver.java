/*
 * Resolves and checks the file names in a batch file. A local name is looked up against the batch
 * file's folder; a name with a URI scheme is opened through the NGS data provider. exists and
 * bamProblem both choose between these two routes with isRemote, while resolve handles local names
 * only. Each stream is opened only to test or read the file and is closed by try-with-resources.
 */
package bd.nexus.upload.batch;

import bd.nexus.platform.NgsDataProvider;
import bd.nexus.upload.SampleDataLoader;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import htsjdk.samtools.seekablestream.SeekableFileStream;
import htsjdk.samtools.seekablestream.SeekableStream;

/**
 * Finds the files a batch file names: a relative path lies beside the batch file; a URI with a
 * scheme (http, https, ftp, s3, ...) is a sequencing file read through the NGS data provider and
 * stays where it is.
 */
class UploadFileResolver {

    /**
     * The scheme needs at least two characters before the colon, so a drive path such as
     * "C:\data.bam" does not match and is treated as local.
     */
    private static final Pattern URI_WITH_SCHEME = Pattern.compile("[A-Za-z][A-Za-z0-9+.-]+:.*");

    private final File baseFolder;
    private final NgsDataProvider ngsDataProvider;

    UploadFileResolver(File batchFile, NgsDataProvider ngsDataProvider) {
        // getAbsoluteFile comes first, so a batch file given by a bare name still has a parent
        // folder: the working directory.
        baseFolder = batchFile.getAbsoluteFile().getParentFile();
        this.ngsDataProvider = ngsDataProvider;
    }

    File resolve(String name) {
        File file = new File(name);
        // Example: "data/a.bam" next to "/runs/batch.txt" becomes "/runs/data/a.bam".
        return file.isAbsolute() ? file : new File(baseFolder, name);
    }

    boolean isRemote(String name) {
        return URI_WITH_SCHEME.matcher(name).matches();
    }

    boolean exists(String name) {
        if (!isRemote(name)) {
            return resolve(name).isFile();
        }
        // A remote file counts as existing when the provider can open it; any IOException counts
        // as missing.
        try (SeekableStream stream = ngsDataProvider.open(name)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Empty when the file is a BAM file of aligned reads; otherwise the problem. */
    String bamProblem(String name) {
        try (SeekableStream stream = isRemote(name) ? ngsDataProvider.open(name) : new SeekableFileStream(resolve(name))) {
            return SampleDataLoader.bamProblem(stream);
        } catch (IOException e) {
            // A read failure is returned as problem text rather than thrown, so the caller handles
            // it like any other problem.
            return name + " cannot be read: " + e.getMessage();
        }
    }
}
