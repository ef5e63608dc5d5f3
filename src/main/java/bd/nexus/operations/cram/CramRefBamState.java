/*
 * Describes a BAM file: no reference is needed and none is missing, so there is no message and no
 * reference source.
 */
package bd.nexus.operations.cram;

import htsjdk.samtools.cram.ref.CRAMReferenceSource;

/**
 * The state of a BAM file: its reads carry their bases, so no reference is needed.
 */
public class CramRefBamState implements CramRefState {

    @Override
    public boolean isCramRefNeeded() {
        return false;
    }

    @Override
    public boolean isCramRefAbsent() {
        return false;
    }

    @Override
    public String getCramRefAbsentMessage() {
        // Null follows the interface rule that a message exists only when the reference is absent.
        return null;
    }

    @Override
    public CRAMReferenceSource getCramRefSource() {
        return null;
    }
}
