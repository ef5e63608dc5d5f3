/*
 * Marks a reference as needed but absent, carries the caller's explanation, and never supplies a
 * reference source.
 */
package bd.nexus.operations.cram;

import htsjdk.samtools.cram.ref.CRAMReferenceSource;

/**
 * The state of a file whose reference cannot be had, or whose header could not be read to tell;
 * the message says why.
 */
public class CramRefUnavailableState implements CramRefState {

    private final String message;

    public CramRefUnavailableState(String message) {
        this.message = message;
    }

    @Override
    public boolean isCramRefNeeded() {
        // Reported true even when the header could not be read, so the file counts as one that
        // cannot be decoded.
        return true;
    }

    @Override
    public boolean isCramRefAbsent() {
        return true;
    }

    @Override
    public String getCramRefAbsentMessage() {
        return message;
    }

    @Override
    public CRAMReferenceSource getCramRefSource() {
        return null;
    }
}
