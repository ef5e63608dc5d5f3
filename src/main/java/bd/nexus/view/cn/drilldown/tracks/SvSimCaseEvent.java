/*
 * Immutable Lombok value tying an SV event id to its regions and a SimCaseEvent.
 */
package bd.nexus.view.cn.drilldown.tracks;

import java.util.UUID;

import legacy.bd.cgh.ChromosomeRegion;
import lombok.Value;

@Value
public class SvSimCaseEvent {
    UUID svEventId;
    ChromosomeRegion reg1, reg2OrNull;
    SimCaseEvent simCaseEvent;
}
