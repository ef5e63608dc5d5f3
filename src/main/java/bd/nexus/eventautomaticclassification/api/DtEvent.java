/*
 * Common view of the event kinds a decision tree reads. Each kind gives a main region. By default
 * getRegions reports only that region, and SvDtEvent overrides it to report several.
 */
package bd.nexus.eventautomaticclassification.api;

import java.util.Collections;
import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;

/** An event of a sample as a decision tree sees it. */
public interface DtEvent {

    /** The region the event is listed by: for a structural variant, its first region. */
    ChromosomeRegion getRegion();

    /** Every region the event affects; a structural variant that joins distant places has several. */
    default List<ChromosomeRegion> getRegions() {
        return Collections.singletonList(getRegion());
    }
}
