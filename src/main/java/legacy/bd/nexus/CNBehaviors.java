/*
 * The default behavior: ProgramSpecificBehaviors.getBehavior falls back to it when none has been
 * installed.
 */
package legacy.bd.nexus;

import java.awt.Color;
import java.util.Map;

/** The copy-number review program's behavior. */
public class CNBehaviors extends ProgramSpecificBehaviors {

    @Override
    public Map<String, Color> getDefaultDrillDownColors() {
        // Map.of builds a new immutable map on each call.
        return Map.of("Probe_color", new Color(0x808080),
                      "Segment_color", new Color(0xD02090),
                      "Moving_average_line", new Color(0x208020));
    }
}
