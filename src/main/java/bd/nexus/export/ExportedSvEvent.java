/*
 * Holds one event of a sample's svEvents list as flat fields, built through Lombok's builder; Gson
 * writes each field by name and by default omits the nullable Integer and lists when null.
 */
package bd.nexus.export;

import java.util.List;

import lombok.Builder;

@Builder
class ExportedSvEvent {
    String fusionJunction1;
    String fusionJunction2;
    String svEventId;
    double svQuality;
    Integer moleculeCount;
    String vcfFilterValues;
    double percentInOgmControlDatabase;
    double svVaf;
    String zygosity;
    String eventType;
    String classification;
    String iscn;
    long length;
    String genes;
    int geneCount;
    String cytoband;
    List<ExportedNote> notes;
    List<ExportedInterpretation> variantInterpretations;

}
