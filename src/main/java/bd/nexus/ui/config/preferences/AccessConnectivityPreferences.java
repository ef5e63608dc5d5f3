package bd.nexus.ui.config.preferences;

import lombok.Data;

@Data
public class AccessConnectivityPreferences {

    private boolean accessSupport = false;
}
