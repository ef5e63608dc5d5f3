/*
 * Eagerly created singleton that reports the licence days left through one UsageAPI, asking it on
 * every call and clamping a negative count such as -3 to 0.
 */
package bd.nexus.admin;

import bd.dbentities.core.UsageAPI;

/**
 * The server's licence as the client sees it.
 */
public final class LicenseInfo {

    private static final LicenseInfo INSTANCE = new LicenseInfo(new UsageAPI());

    private final UsageAPI usage;

    private LicenseInfo(UsageAPI usage) {
        this.usage = usage;
    }

    public static LicenseInfo instance() {
        return INSTANCE;
    }

    /** Days until the licence expires; 0 once it has expired. */
    public int getDaysTilExpired() {
        return Math.max(0, usage.licenseDaysLeft());
    }
}
