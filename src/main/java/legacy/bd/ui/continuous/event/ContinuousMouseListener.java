/*
 * Mouse callbacks that carry global coordinates; ToolManager implements all of them to forward
 * events, and ContinuousMouseAdapter gives empty defaults.
 */
package legacy.bd.ui.continuous.event;

import java.util.EventListener;

public interface ContinuousMouseListener extends EventListener {

    void mousePressed(ContinuousMouseEvent e);

    void mouseReleased(ContinuousMouseEvent e);

    void mouseClicked(ContinuousMouseEvent e);

    void mouseMoved(ContinuousMouseEvent e);

    void mouseDragged(ContinuousMouseEvent e);

    void mouseExited(ContinuousMouseEvent e);
}
