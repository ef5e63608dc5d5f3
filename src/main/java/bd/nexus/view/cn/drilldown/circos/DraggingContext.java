package bd.nexus.view.cn.drilldown.circos;

import java.awt.event.MouseEvent;

/**
 * State for one mouse drag gesture. It receives drag and release events until it is superseded.
 */
interface DraggingContext {

    /**
     * Called when this dragging context is superseded by another dragging mode.
     */
    void dragModeSuperseded();

    void mouseReleased(MouseEvent e);

    void mouseDragged(MouseEvent e);
}
