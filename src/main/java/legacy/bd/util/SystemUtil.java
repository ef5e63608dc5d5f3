/*
 * Detects macOS from the os.name property and uses that to decide which modifier key counts as the
 * shortcut key.
 */
package legacy.bd.util;

import java.awt.event.InputEvent;
import java.util.Locale;

public class SystemUtil {

    public static boolean isMacPlatform() {
        // A missing os.name defaults to "", so that platform counts as not macOS.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
    }

    /** Whether the platform's menu-shortcut key (Command on macOS, Ctrl elsewhere) is down. */
    public static boolean isControlDown(InputEvent event) {
        // A null event gives false.
        return event != null && (isMacPlatform() ? event.isMetaDown() : event.isControlDown());
    }
}
