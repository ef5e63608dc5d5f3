package bd.dnacomputation.score;

import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;

/** The SAP of an event: how well the genes it touches match the sample's phenotypes. */
public interface EventSapProducer {

    /** Null when the sample has no phenotypes or no gene overlaps the region. */
    Double getEventSap(ChromosomeRegion region);

    /** The SAP of the genes of all the regions together, as for the regions of a structural variant. */
    Double getEventSap(List<ChromosomeRegion> regions);
}
