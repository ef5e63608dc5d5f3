/*
 * Supplies a CRAM reference from a local FASTA file, and creates its .fai index beside it the
 * first time one is needed before handing htsjdk a ReferenceSource over that file.
 */
package bd.nexus.operations.cram;

import htsjdk.samtools.cram.ref.CRAMReferenceSource;
import htsjdk.samtools.cram.ref.ReferenceSource;
import htsjdk.samtools.reference.FastaSequenceIndexCreator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The state of a CRAM file whose reference is at hand as a local FASTA file. The FASTA gets its
 * .fai index beside it when it has none, as random access to its sequences needs one.
 */
public class CramRefFileState implements CramRefState {

    private final Path fastaFile;

    public CramRefFileState(Path fastaFile) {
        this.fastaFile = fastaFile;
    }

    @Override
    public boolean isCramRefNeeded() {
        return true;
    }

    @Override
    public boolean isCramRefAbsent() {
        return false;
    }

    @Override
    public String getCramRefAbsentMessage() {
        return null;
    }

    @Override
    public CRAMReferenceSource getCramRefSource() {
        // The index name appends .fai to the full file name, so ref.fa gets ref.fa.fai in the same
        // folder.
        Path index = fastaFile.resolveSibling(fastaFile.getFileName() + ".fai");
        if (!Files.exists(index)) {
            try {
                // The false argument asks htsjdk not to overwrite an existing index; an
                // IOException is rethrown unchecked because the interface method declares no
                // checked exception.
                FastaSequenceIndexCreator.create(fastaFile, false);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // Each call builds a new ReferenceSource, so a caller that needs one repeatedly should
        // keep the returned object.
        return new ReferenceSource(fastaFile);
    }
}
