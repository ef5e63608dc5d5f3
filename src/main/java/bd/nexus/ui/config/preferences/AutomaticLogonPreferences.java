/*
 * An empty Lombok data class that holds no settings at all.
 */
package bd.nexus.ui.config.preferences;

import lombok.Data;

@Data
public class AutomaticLogonPreferences {
}
