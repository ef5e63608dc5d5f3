/*
 * Tells whether the calling thread is the Swing event dispatch thread.
 */
package bd.uiutil;

import javax.swing.SwingUtilities;

public class ThreadCheck {

    public static boolean isEDT() {
        return SwingUtilities.isEventDispatchThread();
    }
}
