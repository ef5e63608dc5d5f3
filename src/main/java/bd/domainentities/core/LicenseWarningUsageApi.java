/*
 * Names three licence-warning modes as string constants and gives default thresholds for the
 * percentage and count-based modes. The private constructor keeps the class from being
 * instantiated.
 */
package bd.domainentities.core;

/**
 * The ways of warning about licence usage and their default thresholds.
 */
public final class LicenseWarningUsageApi {

    private LicenseWarningUsageApi() {
    }

    public static String PERCENTAGE() {
        return "percentage";
    }

    public static String COUNT_BASED() {
        return "count_based";
    }

    public static String NO_WARNING() {
        return "no_warning";
    }

    public static int DEFAULT_PERCENTAGE_THRESHOLD() {
        return 90;
    }

    public static int DEFAULT_COUNT_BASED_THRESHOLD() {
        return 10;
    }
}
