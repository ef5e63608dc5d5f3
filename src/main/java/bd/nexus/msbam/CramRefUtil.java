/*
 * Derives a reference file name from the UR tags of a header's sequence dictionary; only the first
 * sequence with a non-empty UR is read.
 */
package bd.nexus.msbam;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMSequenceRecord;

/**
 * Reads what a CRAM file says about the reference it was written against.
 */
public final class CramRefUtil {

    private CramRefUtil() {
    }

    /**
     * The file name (without folders) of the reference that the header's sequences name in their
     * UR tag, e.g. "GRCh38.fa" for "UR:file:/refs/GRCh38.fa"; "" when no sequence names one.
     */
    public static String cramRefFilenameFromHeader(SAMFileHeader header) {
        for (SAMSequenceRecord sequence : header.getSequenceDictionary().getSequences()) {
            String uri = sequence.getAttribute(SAMSequenceRecord.URI_TAG);
            if (uri != null && !uri.isEmpty()) {
                // The last ':', '/' or '\\' marks where the name starts. When none of them occurs,
                // lastIndexOf gives -1 and the whole value is returned.
                int folderEnd = Math.max(uri.lastIndexOf(':'), Math.max(uri.lastIndexOf('/'), uri.lastIndexOf('\\')));
                return uri.substring(folderEnd + 1);
            }
        }
        return "";
    }
}
