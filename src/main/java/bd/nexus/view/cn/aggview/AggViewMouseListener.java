/*
 * Handles mouse input on the aggregate view's sample list, which is split horizontally at
 * leftLabelInset. A click left of that x opens details of the clicked sample on the home panel,
 * moving right of it switches the pointer to the zoom cursor, and dragging only asks the list
 * model to repaint. The nested forwarder re-dispatches each mouse event it receives to a
 * destination component, letting one component pass its input on to another that holds the
 * handlers.
 */
package bd.nexus.view.cn.aggview;

import bd.domainentities.core.Sample;
import bd.nexus.NewHomePanel;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import legacy.bd.nexus.ui.InsertionDeletionListDisplay;

class AggViewMouseListener extends MouseAdapter {

    private final NewHomePanel homePanel;
    private final InsertionDeletionListDisplay listDisplay;
    private final AggViewMasterPanel.ImmutableAggViewListModel<Sample> listModel;
    /**
     * X position in pixels dividing the label area from the plot area; a point exactly at this x
     * is neither clicked through (x < inset) nor given the zoom cursor (x > inset).
     */
    private final int leftLabelInset;
    private final Cursor zoomCursor;

    AggViewMouseListener(NewHomePanel homePanel, InsertionDeletionListDisplay listDisplay,
                         AggViewMasterPanel.ImmutableAggViewListModel<Sample> listModel,
                         int leftLabelInset, Cursor zoomCursor) {

        this.homePanel = homePanel;
        this.listDisplay = listDisplay;
        this.listModel = listModel;
        this.leftLabelInset = leftLabelInset;
        this.zoomCursor = zoomCursor;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getX() < leftLabelInset) {
            // Show details of the clicked sample.
            int index = listDisplay.list.locationToIndex(e.getPoint());
            if (index >= 0) {
                Sample sample = listModel.getElementAt(index);
                homePanel.showSampleDetails(sample, true);
            }
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        // Repaint while dragging across the list.
        listModel.triggerRepaint();
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        if (e.getX() > leftLabelInset) {
            // Comparing first avoids calling setCursor on every motion event once the right cursor
            // is already set.
            if (listDisplay.list.getCursor() != zoomCursor) {
                // Set zoom cursor.
                listDisplay.list.setCursor(zoomCursor);
            }
        } else if (listDisplay.list.getCursor() != Cursor.getDefaultCursor()) {
            // Set default cursor.
            listDisplay.list.setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * The same event object is dispatched unchanged, so its source and coordinates stay those of
     * the component that first received it.
     */
    static class MouseEventForwarder extends MouseAdapter {

        private final Component dest;

        MouseEventForwarder(Component destination) {
            dest = destination;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            dest.dispatchEvent(e);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            dest.dispatchEvent(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            dest.dispatchEvent(e);
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            dest.dispatchEvent(e);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            dest.dispatchEvent(e);
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            dest.dispatchEvent(e);
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            dest.dispatchEvent(e);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            dest.dispatchEvent(e);
        }
    }
}
