/*
 * Checks that ViewZoomCoordinator keeps every added view's global x range in step with its
 * interval in both directions. It also checks that dragging with the zoom tool on a viewer panel
 * sets the interval to the dragged span. The first test uses settable views with no UI. The second
 * builds a ViewerPanel on the event thread and sends synthetic mouse events to it.
 */
package bd.nexus.view;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.ViewerPanel;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ViewZoomCoordinatorTest {

    @Test
    void viewsKeepInStepWithTheInterval() {
        ViewZoomCoordinator zoom = new ViewZoomCoordinator(1000);
        SettableView a = new SettableView();
        SettableView b = new SettableView();
        zoom.addView(a);
        zoom.addView(b);
        // For a coordinator of 1000, an added view starts at the full range 0.51 to 1000.49, and
        // zoomOutMax later restores exactly that range.
        assertEquals(0.51, b.globalRect().getMinX(), 1e-9);
        assertEquals(1000.49, b.globalRect().getMaxX(), 1e-9);

        zoom.setInterval(100, 200);
        assertEquals(100, a.globalRect().getMinX(), 1e-9);
        assertEquals(200, b.globalRect().getMaxX(), 1e-9);

        // Changing one view's range moves the coordinator's interval and, through it, the other
        // view.
        a.setGlobalXRange(300, 400);
        assertEquals(300, zoom.getLow(), 1e-9);
        assertEquals(300, b.globalRect().getMinX(), 1e-9);
        assertEquals(400, b.globalRect().getMaxX(), 1e-9);

        zoom.zoomOutMax();
        assertEquals(0.51, a.globalRect().getMinX(), 1e-9);
        assertEquals(1000.49, a.globalRect().getMaxX(), 1e-9);
    }

    @Test
    void draggingTheZoomToolZoomsToTheDraggedRange() throws Exception {
        ViewZoomCoordinator zoom = new ViewZoomCoordinator(1000);
        double[] expected = new double[2];
        SwingUtilities.invokeAndWait(() -> {
            ViewerPanel panel = new ViewerPanel(new EmptyViewElement());
            // A panel 1000 wide keeps display x 250 and 500 inside it. The expected globals come
            // from the view's own mapping, checked only loosely against 250.5.
            panel.setBounds(0, 0, 1000, 100);
            zoom.addView(panel.getView());
            ViewZoomCoordinator.setupZoomToolManager(zoom.getIntervalModel(), panel);
            expected[0] = panel.getView().displayToGlobalX(250);
            expected[1] = panel.getView().displayToGlobalX(500);
            // Press at 250, drag through 400 to 500 and release there, so the zoom should cover
            // the globals of display x 250 to 500.
            mouse(panel, MouseEvent.MOUSE_PRESSED, 250);
            mouse(panel, MouseEvent.MOUSE_DRAGGED, 400);
            mouse(panel, MouseEvent.MOUSE_DRAGGED, 500);
            mouse(panel, MouseEvent.MOUSE_RELEASED, 500);
        });
        // invokeAndWait has returned, so all dispatched events were handled before these reads.
        assertEquals(250.5, expected[0], 1.0);
        assertEquals(expected[0], zoom.getLow(), 1e-6);
        assertEquals(expected[1], zoom.getHigh(), 1e-6);
    }

    /**
     * Each event has button 1 down, y 50 inside the 100-high panel, a click count of 1 and no
     * popup trigger.
     */
    private static void mouse(ViewerPanel panel, int id, int x) {
        panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
                x, 50, 1, false, MouseEvent.BUTTON1));
    }
}
