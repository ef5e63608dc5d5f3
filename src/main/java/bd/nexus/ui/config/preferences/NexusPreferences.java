/*
 * Groups the per-area preference objects under one root for Gson. @SerializedName fixes each JSON
 * key independently of the Java field names, and every section starts as a default instance rather
 * than null.
 */
package bd.nexus.ui.config.preferences;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class NexusPreferences {

    @SerializedName("serverConnectivity")
    private ServerConnectivityPreferences serverConnectivityPreferences = new ServerConnectivityPreferences();

    @SerializedName("accessConnectivity")
    private AccessConnectivityPreferences accessConnectivityPreferences = new AccessConnectivityPreferences();

    @SerializedName("mainWindow")
    private MainWindowPreferences mainWindowPreferences = new MainWindowPreferences();

    @SerializedName("dpiScaling")
    private DpiScalingPreferences dpiScalingPreferences = new DpiScalingPreferences();

    @SerializedName("automaticLogon")
    private AutomaticLogonPreferences automaticLogonPreferences = new AutomaticLogonPreferences();

}
