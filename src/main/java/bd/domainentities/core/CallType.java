/*
 * A closed set of call kinds: the private constructor leaves the five shared instances as the only
 * ones, so they can be compared with ==. toString gives each one's display name.
 */
package bd.domainentities.core;

/**
 * The kind of call that a stored profile region holds.
 */
public final class CallType {
    private static final CallType BIG_LOSS = new CallType("Big Loss");
    private static final CallType LOSS = new CallType("Loss");
    private static final CallType GAIN = new CallType("Gain");
    private static final CallType HIGH_GAIN = new CallType("High Gain");
    private static final CallType AOH = new CallType("AOH");

    /**
     * The display text, such as "High Gain", that toString returns.
     */
    private final String name;

    private CallType(String name) {
        this.name = name;
    }

    public static CallType bigLoss() {
        return BIG_LOSS;
    }

    public static CallType loss() {
        return LOSS;
    }

    public static CallType gain() {
        return GAIN;
    }

    public static CallType highGain() {
        return HIGH_GAIN;
    }

    public static CallType aoh() {
        return AOH;
    }

    @Override
    public String toString() {
        return name;
    }
}
