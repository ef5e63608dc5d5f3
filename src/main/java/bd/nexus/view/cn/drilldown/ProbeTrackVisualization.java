/*
 * Three drawing modes, each carrying a menu label returned by toString, a density flag and a
 * gamma; valueOfSavedPreference turns a stored constant name back into a mode.
 */
package bd.nexus.view.cn.drilldown;

/**
 * How the genome view draws probes: one spot per probe, or a density of probes per pixel whose
 * shading follows a gamma curve (a smaller gamma brings out sparse areas).
 */
public enum ProbeTrackVisualization {
    /**
     * Gamma halves with each step of contrast: 1.0, then 0.5, then 0.25.
     */
    SCATTER("Scatter plot", false, 1.0),
    DENSITY("Density plot", true, 0.5),
    DENSITY_HIGH_CONTRAST("Density plot (high contrast)", true, 0.25);

    private final String displayName;
    private final boolean density;
    private final double gammaProfile;

    ProbeTrackVisualization(String displayName, boolean density, double gammaProfile) {
        this.displayName = displayName;
        this.density = density;
        this.gammaProfile = gammaProfile;
    }

    public static ProbeTrackVisualization getDefaultValue() {
        return SCATTER;
    }

    /**
     * A missing or unknown saved name gives the default.
     */
    public static ProbeTrackVisualization valueOfSavedPreference(String name) {
        // Matches the constant name, not the display name, and is case-sensitive, so null or
        // "Scatter plot" falls through to SCATTER.
        for (ProbeTrackVisualization v : values()) {
            if (v.name().equals(name)) {
                return v;
            }
        }
        return getDefaultValue();
    }

    public boolean isDensity() {
        return density;
    }

    public double getGammaProfile() {
        return gammaProfile;
    }

    @Override
    public String toString() {
        // Returns the label meant for people; to persist a mode, store name(), which is what
        // valueOfSavedPreference reads.
        return displayName;
    }
}
