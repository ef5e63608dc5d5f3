/*
 * Holds one event of the cnvEvents, snpEvents or seqVarEvents lists as flat fields, built through
 * Lombok's builder and written field by field by Gson.
 */
package bd.nexus.export;

import java.util.List;

import lombok.Builder;

@Builder
class ExportedEvent {
    String eventType;
    String chromosome;
    int start;
    int end;
    String classification;
    Double eventSignificance;
    String iscn;
    long length;
    String mosaic;
    String genes;
    int geneCount;
    String cytoband;
    List<ExportedNote> notes;
    List<ExportedInterpretation> variantInterpretations;

}
