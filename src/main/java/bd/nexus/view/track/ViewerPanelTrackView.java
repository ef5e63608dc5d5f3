/*
 * Concrete track view whose only addition is public access to the plot panel it wraps.
 */
package bd.nexus.view.track;

import legacy.bd.ui.continuous.ViewerPanel;

public class ViewerPanelTrackView extends ViewerCoreTrackView {

    ViewerPanelTrackView(Trax trax, String trackLabel, String fullName, ViewerPanel panel) {
        super(trax, trackLabel, fullName, panel);
    }

    public ViewerPanel getViewerPanel() {
        return panel;
    }
}
