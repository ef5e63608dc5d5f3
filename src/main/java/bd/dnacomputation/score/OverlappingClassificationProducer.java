package bd.dnacomputation.score;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ValuedRegionList;

/** The classified events of earlier cases that overlap an event of the sample. */
public interface OverlappingClassificationProducer {

    /**
     * The events of that query event type in the similar cases that overlap the region, in region
     * order, each valued by its classification ("" when it has none). The type is a copy-number or
     * allelic one of EventConstants, or the lower-case name of a sequence variant kind.
     */
    ValuedRegionList<String> getOverlappingClassifications(String eventType, ChromosomeRegion region);
}
