/*
 * Fixed colours for drawing insertions, deletions, gains, losses, ambiguous events and
 * homozygosity, held as constants in a class that cannot be instantiated.
 */
package legacy.bd.nexus.ui;

import java.awt.Color;

public final class UIConstants {

    public static final Color INSERTION_COLOR = new Color(0x3070F0);
    public static final Color DELETION_COLOR = new Color(0xE02020);
    public static final Color ANY_GAIN = new Color(0x6A9CF5);
    public static final Color ANY_LOSS = new Color(0xF07070);
    /** Events that may be a gain or a loss. */
    public static final Color NAN_COLOR = new Color(0x909090);
    /** Allelic homozygosity (AOH). */
    public static final Color HOMOZYGOUS_COLOR = new Color(0xE8B000);

    private UIConstants() {
    }
}
