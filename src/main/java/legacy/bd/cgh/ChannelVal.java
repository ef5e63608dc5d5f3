/*
 * Pairs a computed probe value with the channel intensities behind it. The varargs array is kept
 * and returned as is, so changes to it are seen by every holder.
 */
package legacy.bd.cgh;

/**
 * A probe value together with the channel intensities it was computed from.
 */
public class ChannelVal {

    private final double value;
    private final double[] channels;

    public ChannelVal(double value, double... channels) {
        this.value = value;
        this.channels = channels;
    }

    public double getValue() {
        return value;
    }

    public double[] getChannels() {
        return channels;
    }
}
