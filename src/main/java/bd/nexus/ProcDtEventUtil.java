/*
 * Turns processed copy-number and SNP call genomes into lists of decision-tree events, one event
 * per called region, in the order that allRegions yields them.
 */
package bd.nexus;

import bd.nexus.eventautomaticclassification.api.CnDtEvent;
import bd.nexus.eventautomaticclassification.api.SnpDtEvent;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;

/** Decision tree events of the processed CN and SNP calls, in genome order. */
public class ProcDtEventUtil {

    public static List<CnDtEvent> asCnDtEventList(ValuedGenome<Integer> cnCalls) {
        // size() is only used as the list's starting capacity; the list holds as many events as
        // allRegions returns.
        List<CnDtEvent> events = new ArrayList<>(cnCalls.size());
        for (ValuedRegion<Integer> call : cnCalls.allRegions()) {
            events.add(new CnDtEvent(call));
        }
        return events;
    }

    public static List<SnpDtEvent> asSnpDtEventList(ValuedGenome<Integer> snpCalls) {
        List<SnpDtEvent> events = new ArrayList<>(snpCalls.size());
        for (ValuedRegion<Integer> call : snpCalls.allRegions()) {
            events.add(new SnpDtEvent(call));
        }
        return events;
    }
}
