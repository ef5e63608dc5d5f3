/*
 * Wraps one copy-number call so that a decision tree can read its region and its integer change,
 * which cnKind turns into a kind string.
 */
package bd.nexus.eventautomaticclassification.api;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;

/** A copy-number call: its region and its change from the normal copy number (CallConstants). */
public class CnDtEvent implements DtEvent {
    private final ValuedRegion<Integer> call;

    public CnDtEvent(ValuedRegion<Integer> call) {
        this.call = call;
    }

    @Override
    public ChromosomeRegion getRegion() {
        return call.getRegion();
    }

    public int getValue() {
        return call.getValue();
    }
}
