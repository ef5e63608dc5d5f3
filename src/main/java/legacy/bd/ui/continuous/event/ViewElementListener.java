/*
 * Callback for listeners told of ViewElementChangedEvent notifications.
 */
package legacy.bd.ui.continuous.event;

import java.util.EventListener;

public interface ViewElementListener extends EventListener {

    void displayStateChanged(ViewElementChangedEvent evt);
}
