/*
 * Holds a sequence variant call together with the genes it affects and its transcript id, all
 * fixed at construction. A decision tree can test its region, kind value, genes and transcript,
 * and seqvarKind turns getValue into a kind string.
 */
package bd.nexus.eventautomaticclassification.api;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 * A sequence variant: its region, its kind (the value of a SeqVarConstants event), the genes it
 * affects and its primary transcript ("" when none).
 */
public class SeqvarDtEvent implements DtEvent {
    private final ValuedRegion<Integer> call;
    /**
     * Gene names by region, as given to the constructor; nothing here derives them from the call.
     */
    private final ValuedRegionList<String> affectedGenes;
    private final String transcriptId;

    public SeqvarDtEvent(ValuedRegion<Integer> call, ValuedRegionList<String> affectedGenes, String transcriptId) {
        this.call = call;
        this.affectedGenes = affectedGenes;
        this.transcriptId = transcriptId;
    }

    @Override
    public ChromosomeRegion getRegion() {
        return call.getRegion();
    }

    public int getValue() {
        return call.getValue();
    }

    public ValuedRegionList<String> getAffectedGenes() {
        return affectedGenes;
    }

    public String getTranscriptId() {
        return transcriptId;
    }
}
