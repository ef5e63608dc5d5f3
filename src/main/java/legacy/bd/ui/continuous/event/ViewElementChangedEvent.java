/*
 * Tells listeners that a ViewElement changed; the element is the event source, and one flag says
 * whether layout must be redone before painting.
 */
package legacy.bd.ui.continuous.event;

import java.util.EventObject;

import legacy.bd.ui.continuous.ViewElement;

public class ViewElementChangedEvent extends EventObject {
    private final boolean relayout;

    public ViewElementChangedEvent(ViewElement<?> source, boolean relayout) {
        super(source);
        this.relayout = relayout;
    }

    /**
     * True when the element's size or layout changed, not only its look.
     */
    public boolean isRelayout() {
        return relayout;
    }
}
