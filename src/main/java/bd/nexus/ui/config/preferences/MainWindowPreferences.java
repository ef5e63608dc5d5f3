/*
 * Keeps the main window's size, 1280 by 900 by default, and whether it opens maximized.
 */
package bd.nexus.ui.config.preferences;

import lombok.Data;

@Data
public class MainWindowPreferences {

    private int width = 1280;
    private int height = 900;
    private boolean maximized = false;
}
