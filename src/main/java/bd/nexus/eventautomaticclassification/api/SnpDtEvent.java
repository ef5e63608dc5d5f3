/*
 * Wraps one allelic call so that a decision tree can read its region and its integer value, which
 * snpKind maps by index to a kind string.
 */
package bd.nexus.eventautomaticclassification.api;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;

/** An allelic call: its region and its value (SNPSegConstants). */
public class SnpDtEvent implements DtEvent {
    private final ValuedRegion<Integer> call;

    public SnpDtEvent(ValuedRegion<Integer> call) {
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
