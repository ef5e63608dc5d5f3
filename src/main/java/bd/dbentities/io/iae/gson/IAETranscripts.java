package bd.dbentities.io.iae.gson;

import java.util.Collections;
import java.util.List;

/**
 * The transcripts a variant hits, by source.
 */
public class IAETranscripts {

    private List<IAETranscript> ensembl;
    private List<IAETranscript> refSeq;

    public List<IAETranscript> getEnsembl() {
        return ensembl == null ? Collections.emptyList() : ensembl;
    }

    public List<IAETranscript> getRefSeq() {
        return refSeq == null ? Collections.emptyList() : refSeq;
    }
}
