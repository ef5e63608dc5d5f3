/*
 * Holds the server address, empty by default, with Lombok generating its accessors, equals and
 * toString.
 */
package bd.nexus.ui.config.preferences;

import lombok.Data;

@Data
public class ServerConnectivityPreferences {

    /**
     * Address of the server, such as https://nexus.example.org:8443. Empty means the in-process
     * stand-in.
     */
    private String serverAddress = "";
}
