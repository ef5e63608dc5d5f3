/*
 * Holds whether genome-browser access is switched on and its address, off and empty by default.
 */
package bd.nexus.ui.config.preferences;

import lombok.Data;

@Data
public class AccessConnectivityPreferences {

    private boolean accessSupport = false;

    /**
     * Address of the genome browser that shows the optical genome mapping jobs, such as
     * https://ogm.example.org.
     */
    private String accessAddress = "";
}
