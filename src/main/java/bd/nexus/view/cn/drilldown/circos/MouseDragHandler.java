/*
 * Routes mouse press, drag and release to the current dragging context. A press picks a
 * zoom-rectangle context when Control is held and a pan context otherwise. Drags go to whichever
 * context is active, and a release hands the event to it, then restores the idle context and the
 * default cursor.
 */
package bd.nexus.view.cn.drilldown.circos;

import java.awt.event.MouseEvent;

class MouseDragHandler {
    private final CursorManager cursorManager;
    private final DraggingContexts draggingContexts;
    private DraggingContext draggingContext;

    private MouseDragHandler(CursorManager cursorManager, DraggingContexts draggingContexts) {
        this.cursorManager = cursorManager;
        this.draggingContexts = draggingContexts;
        // Starts idle, so a drag or release before any press goes to the non-dragging context.
        draggingContext = DraggingContexts.NOT_DRAGGING_CONTEXT;
    }

    static MouseDragHandler create(CursorManager cursorManager, ZoomManager zoomManager,
                                   OverlayPainterManager overlayPainterManager) {

        DraggingContexts draggingContexts =
                new DraggingContexts(cursorManager, zoomManager, overlayPainterManager);

        return new MouseDragHandler(cursorManager, draggingContexts);
    }

    void mousePressed(MouseEvent mouseEvent) {
        draggingContext =
                mouseEvent.isControlDown() ?
                        draggingContexts.newZoomRectContext(mouseEvent) :
                        draggingContexts.newPanContext(mouseEvent);
    }

    void mouseReleased(MouseEvent mouseEvent) {
        draggingContext.mouseReleased(mouseEvent);

        // Reset after delegation, so the next press starts a fresh context.
        draggingContext = DraggingContexts.NOT_DRAGGING_CONTEXT;
        cursorManager.ensureDefaultCursor();
    }

    void mouseDragged(MouseEvent e) {
        draggingContext.mouseDragged(e);
    }
}
