package bd.nexus.view.cn.drilldown.circos;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Value object for SV breakend id.
 */
@Value
@AllArgsConstructor
final class BreakendId {
	UUID svEventId;
	/**
	 * Positions within the event's fusion list, then within that fusion's breakend list.
	 */
	int fusionIndex;
	int breakendIndex;
}
