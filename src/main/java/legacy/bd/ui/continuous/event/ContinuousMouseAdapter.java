/*
 * Gives every ContinuousMouseListener callback an empty body, so a subclass, such as MouseTool and
 * the tools built on it, overrides only the events it uses and all other events are dropped.
 */
package legacy.bd.ui.continuous.event;

/**
 * Ignores every mouse event; subclasses override the ones they handle.
 */
public abstract class ContinuousMouseAdapter implements ContinuousMouseListener {

    @Override
    public void mousePressed(ContinuousMouseEvent e) {
    }

    @Override
    public void mouseReleased(ContinuousMouseEvent e) {
    }

    @Override
    public void mouseClicked(ContinuousMouseEvent e) {
    }

    @Override
    public void mouseMoved(ContinuousMouseEvent e) {
    }

    @Override
    public void mouseDragged(ContinuousMouseEvent e) {
    }

    @Override
    public void mouseExited(ContinuousMouseEvent e) {
    }
}
