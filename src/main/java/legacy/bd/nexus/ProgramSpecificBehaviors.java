/*
 * Holds one program-wide behavior in a static field guarded by the class lock. setBehavior
 * installs it, and getBehavior creates a CNBehaviors the first time it is read while unset.
 */
package legacy.bd.nexus;

import java.awt.Color;
import java.util.Map;

/**
 * What differs between the programs sharing the views: the installed behavior gives the display
 * defaults that DisplayOptions starts from.
 */
public abstract class ProgramSpecificBehaviors {

    private static ProgramSpecificBehaviors behavior;

    public static synchronized void setBehavior(ProgramSpecificBehaviors behavior) {
        ProgramSpecificBehaviors.behavior = behavior;
    }

    public static synchronized ProgramSpecificBehaviors getBehavior() {
        if (behavior == null) {
            // Created lazily. A later setBehavior replaces it, and setBehavior(null) makes the
            // next read create a fresh default.
            behavior = new CNBehaviors();
        }
        return behavior;
    }

    public abstract Map<String, Color> getDefaultDrillDownColors();
}
