/*
 * Tells a reader of an alignment file whether it needs a reference and how to get it. The shown
 * implementations are BAM (none needed), local FASTA (present) and unavailable (needed but
 * missing, with a message).
 */
package bd.nexus.operations.cram;

import htsjdk.samtools.cram.ref.CRAMReferenceSource;

/**
 * What a reader of an alignment file needs to know about its reference sequence: whether the file
 * is a CRAM that needs one, and then either where it comes from or why it is missing.
 */
public interface CramRefState {

    boolean isCramRefNeeded();

    /**
     * True when a reference is needed but cannot be supplied; only then is there a message.
     */
    boolean isCramRefAbsent();

    /** Why the reference is missing; null unless it is. */
    String getCramRefAbsentMessage();

    /** The reference to decode the CRAM with; null unless one is needed and present. */
    CRAMReferenceSource getCramRefSource();
}
