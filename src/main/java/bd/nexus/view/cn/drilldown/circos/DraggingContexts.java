/*
 * Builds the mouse drag handlers for the Circos panel, all sharing one cursor manager, zoom
 * manager and overlay painter. Each handler records the press position and the zoom state at the
 * moment it is created. A pan handler passes that fixed press point to the zoom manager on every
 * drag and on release. A zoom-rectangle handler paints an overlay rectangle while dragging, then
 * zooms to it and clears the overlay on release. NOT_DRAGGING_CONTEXT ignores every event and is
 * used when no drag is active.
 */
package bd.nexus.view.cn.drilldown.circos;

import java.awt.event.MouseEvent;

import lombok.Value;

class DraggingContexts {

    /**
     * Shared instance; it holds no state, so one object serves every caller.
     */
    static final NotDraggingContext NOT_DRAGGING_CONTEXT = new NotDraggingContext();

    private final CursorManager cursorManager;

    private final ZoomManager zoomManager;

    private final OverlayPainterManager overlayPainterManager;

    DraggingContext newPanContext(MouseEvent mouseEvent) {
        return new PanDraggingContext(mouseEvent);
    }

    DraggingContext newZoomRectContext(MouseEvent mouseEvent) {
        return new ZoomRectDraggingContext(mouseEvent);
    }

    private class ZoomRectDraggingContext extends AbstractDraggingContext {

        ZoomRectDraggingContext(MouseEvent mouseEvent) {
            super(mouseEvent);
        }

        @Override
        public void dragModeSuperseded() {
            overlayPainterManager.clearOverlayPainting();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            int pressX = draggingStart.getMouseX();
            int pressY = draggingStart.getMouseY();
            int mouseX = e.getX();
            int mouseY = e.getY();
            // The rectangle runs from the press corner to the release corner; the overlay is
            // cleared after the zoom so it does not stay on screen.
            zoomManager.zoomToRectangle(pressX, pressY, mouseX, mouseY);
            overlayPainterManager.clearOverlayPainting();
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // The cursor switches on the first drag event, not on press, and later calls cause no
            // further notifications.
            cursorManager.ensureSelectionCursor();

            double x1 = draggingStart.getMouseX();
            double y1 = draggingStart.getMouseY();
            double x2 = e.getX();
            double y2 = e.getY();

            // The corner from the press stays fixed while the other corner follows the mouse, so
            // each drag repaints the whole rectangle.
            overlayPainterManager.setZoomRectPainting(x1, y1, x2, y2);
        }
    }

    private class PanDraggingContext extends AbstractDraggingContext {

        PanDraggingContext(MouseEvent mouseEvent) {
            super(mouseEvent);
        }

        @Override
        public void dragModeSuperseded() {
            // No action needed.
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // Release applies the pan once more, so the final mouse position counts even if no
            // drag event reported it.
            updatePan(e);
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            cursorManager.ensurePanCursor();
            updatePan(e);
        }

        /**
         * Every call passes the original press point and zoom state rather than the previous mouse
         * position, so the pan is measured from the press.
         */
        private void updatePan(MouseEvent e) {
            int pressX = draggingStart.getMouseX();
            int pressY = draggingStart.getMouseY();
            ZoomState pressState = draggingStart.getZoomState();
            int mouseX = e.getX();
            int mouseY = e.getY();
            zoomManager.panFromPress(pressX, pressY, pressState, mouseX, mouseY);
        }
    }

    private abstract class AbstractDraggingContext implements DraggingContext {

        final DraggingStart draggingStart;

        AbstractDraggingContext(MouseEvent mouseEvent) {
            int mouseX = mouseEvent.getX();
            int mouseY = mouseEvent.getY();
            // Zoom state is taken once at press time; later pans use this stored value.
            ZoomState zoomState = zoomManager.getZoomState();

            draggingStart = new DraggingStart(mouseX, mouseY, zoomState);
        }
    }

    @Value
    private static class DraggingStart {

        int mouseX;

        int mouseY;

        ZoomState zoomState;

        /**
         * Explicit constructor used by AbstractDraggingContext to record the press point and zoom
         * state.
         */
        public DraggingStart(int mouseX, int mouseY, ZoomState zoomState) {
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.zoomState = zoomState;
        }
    }

    private static class NotDraggingContext implements DraggingContext {

        @Override
        public void dragModeSuperseded() {
            // No action needed.
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // No action needed
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // No action needed
        }
    }

    public DraggingContexts(CursorManager cursorManager,
                            ZoomManager zoomManager, OverlayPainterManager overlayPainterManager) {
        this.cursorManager = cursorManager;
        this.zoomManager = zoomManager;
        this.overlayPainterManager = overlayPainterManager;
    }
}
