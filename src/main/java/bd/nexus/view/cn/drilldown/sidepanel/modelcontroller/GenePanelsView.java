/*
 * Two callbacks without arguments, so an implementer reads the new panel state from its own model.
 */
package bd.nexus.view.cn.drilldown.sidepanel.modelcontroller;

/**
 * A view of the review's gene panels, told when the selected panel or the panel saved with the
 * sample changes.
 */
public interface GenePanelsView {

    void panelSelectionChanged();

    void savedPanelUpdated();
}
