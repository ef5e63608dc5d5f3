/*
 * Looks up a gene's canonical transcript in a map that OrganismInfo fills from the gene lines it
 * reads. The package-private constructor keeps construction within the model package.
 */
package legacy.bd.cgh.model;

import java.util.Map;

/**
 * The canonical transcript of each gene of a build, keyed by gene name.
 */
public class CanonicalGeneTranscriptData {

    private final Map<String, String> transcriptByGene;

    CanonicalGeneTranscriptData(Map<String, String> transcriptByGene) {
        this.transcriptByGene = transcriptByGene;
    }

    /**
     * The version-less transcript id, or null when the gene has none.
     */
    public String getCanonicalTranscript(String gene) {
        return transcriptByGene.get(gene);
    }
}
