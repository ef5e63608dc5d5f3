package bd.nexus.view.cn.drilldown.circos;

import bd.nexus.view.cn.preftree.PrefTree;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Optional;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import lombok.Builder;

/**
 * Handles mouse listening for the {@link CircosPlotCanvas}. Distributes to classes which handle zooming, dragging,
 * highlighting, tooltips, analysis table selection, moving to track areas, popup menus, etc.
 * <p>
 * AWT listener, so _MUST_ be GUI thread.
 */
@Builder
class PlotMouseListener extends MouseAdapter {

    private final JPanel mainPanel;
    private final CircosAnnotManager annotManager;
    private final ZoomManager zoomManager;
    private final MouseDragHandler mouseDragHandler;
    private final HighlightManager highlightManager;
    private final TooltipManager tooltipManager;
    private final SelectionManager selectionManager;
    private final PaintedEntityManager paintedEntityManager;
    private final PopupMenuManager popupMenuManager;
    /**
     * One instance is shared because this visitor holds no state.
     */
    private final DefaultButtonClickedVisitor defaultButtonClickedVisitor =
            new DefaultButtonClickedVisitor();

    /**
     * A click on empty space does nothing. The right button opens the entity popup, and any other
     * button uses the shared default visitor. The button-3 visitor is built per click because it
     * carries the click coordinates.
     */
    @Override
    public void mouseClicked(MouseEvent mouseEvent) {
        int mouseX = mouseEvent.getX();
        int mouseY = mouseEvent.getY();
        Optional<PaintedEntity> optEntity = paintedEntityManager.findForPoint(mouseX, mouseY);
        if (optEntity.isPresent()) {
            PaintedEntityVisitor buttonClickedVisitor;
            // button 3
            if (mouseEvent.getButton() == MouseEvent.BUTTON3) {
                buttonClickedVisitor = new Button3ClickedVisitor(mouseX, mouseY);
            } else {
                buttonClickedVisitor = defaultButtonClickedVisitor;
            }
            optEntity.get().accept(buttonClickedVisitor);
        }
    }

    /**
     * Press, release and drag all go to the same handler, so it sees the whole drag sequence.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        mouseDragHandler.mousePressed(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        mouseDragHandler.mouseReleased(e);
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // The precise rotation keeps fractional wheel steps, and the pointer position is passed
        // along with it.
        zoomManager.zoomForMouseWheel(e.getX(), e.getY(), e.getPreciseWheelRotation());
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        mouseDragHandler.mouseDragged(e);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // The entity is looked up again on every move. Leaving all entities clears both the
        // highlight and the tooltip.
        Optional<PaintedEntity> optEntity = paintedEntityManager.findForPoint(e.getX(), e.getY());
        if (optEntity.isPresent()) {
            PaintedEntity entity = optEntity.get();
            entity.accept(highlightManager.getSingleEntityHighlighter());
            entity.accept(tooltipManager.getTooltipSetter());
        } else {
            clearHighlightsAndTooltips();
        }
    }


    /**
     * Show a popup menu with various manipulation options for an entity.
     *
     * @param mouseX The x coord of the mouse at the time of the click, relative to the main panel.
     *               <p>
     *               The menu pops up with the top-left at this x coord.
     * @param mouseY The y coord...
     */
    private void showEntityRightClickPopup(int mouseX, int mouseY, PaintedEntity entity) {
        // Clearing the tooltip first stops it staying shown over the popup.
        tooltipManager.clearTooltip();

        JPopupMenu popupMenu = popupMenuManager.getEntityRightClickMenu(entity);

        // put popup at mouse x/y
        popupMenu.show(mainPanel, mouseX, mouseY);
    }

    /**
     * Select the {@link PaintedEntity} in the analysis table
     */
    private void selectInEventTable(PaintedEntity entity) {
        entity.accept(selectionManager.getEntitySelector(PrefTree.TabSelection.CIRCOS));
    }

    /**
     * go to the tracks tab for a {@link PaintedChromosome}
     */
    private void goToChromTracksTab(PaintedEntity entity) {
        // Highlights and tooltips are cleared before switching to the tracks tab.
        clearHighlightsAndTooltips();
        entity.accept(selectionManager.getEntitySelector(PrefTree.TabSelection.TRACKS));
    }

    private void removeAnnotation(PaintedAnnotDelX paintedAnnotDelX) {
        CircosAnnotation annotation = paintedAnnotDelX.getAnnotation();
        annotManager.removeAnnotation(annotation);
    }

    private void clearHighlightsAndTooltips() {
        highlightManager.clearHighlights();
        tooltipManager.clearTooltip();
    }

    /**
     * Only the generic PaintedEntity case opens a popup. Chromosomes, annotations and delete
     * markers are overridden to do nothing, so right-clicking them shows no menu.
     */
    private class Button3ClickedVisitor extends PaintedEntityVisitorAdapter {
        final private int mouseX;
        final private int mouseY;

        Button3ClickedVisitor(int mouseX, int mouseY) {
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        @Override
        public void visit(PaintedEntity paintedEntity) {
            showEntityRightClickPopup(mouseX, mouseY, paintedEntity);
        }

        @Override
        public void visit(PaintedChromosome paintedChromosome) {}

        @Override
        public void visit(PaintedAnnotation paintedAnnotation) {}

        @Override
        public void visit(PaintedAnnotDelX paintedAnnotDelX) {}
    }

    /**
     * Chromosomes open the tracks tab and delete markers remove their annotation. The generic
     * PaintedEntity case selects the entity in the analysis table.
     */
    private class DefaultButtonClickedVisitor extends PaintedEntityVisitorAdapter {

        @Override
        public void visit(PaintedEntity paintedEntity) {
            selectInEventTable(paintedEntity);
        }

        @Override
        public void visit(PaintedChromosome paintedChromosome) {
            goToChromTracksTab(paintedChromosome);
        }

        @Override
        public void visit(PaintedAnnotDelX paintedAnnotDelX) {
            removeAnnotation(paintedAnnotDelX);
        }

    }

}
