/*
 * Holds one similar-case call, with its region and value, together with the call's name and the
 * SimCaseEvent it belongs to. The fields are public and final and are set once, in the
 * constructor.
 */
package bd.nexus.view.cn.drilldown.tracks;

import legacy.bd.cgh.ValuedRegion;

/**
 * One event of a similar case shown under an event of the sample: its region and call value, the
 * name of the call, and the case it comes from.
 */
public final class SampleRef {
    public final ValuedRegion<Integer> call;
    public final String eventName;
    public final SimCaseEvent simCaseEvent;

    public SampleRef(ValuedRegion<Integer> call, String eventName, SimCaseEvent simCaseEvent) {
        this.call = call;
        this.eventName = eventName;
        this.simCaseEvent = simCaseEvent;
    }
}
