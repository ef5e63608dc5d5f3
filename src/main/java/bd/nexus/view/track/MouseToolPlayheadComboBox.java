package bd.nexus.view.track;

import bd.uiutil.I18nNavigationBarLabels;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class MouseToolPlayheadComboBox extends MouseToolComboBox {

    private final List<PlayheadListener> playheadListeners = new ArrayList<>();
    private final JCheckBoxMenuItem playheadMenuItem = new JCheckBoxMenuItem();
    private final Supplier<Boolean> currentPlayheadVisibility;

    /*
     * @param currentPlayheadVisibility a function for obtaining the current 
     * playhead visibility (i.e. true if visible, false otherwise) 
     * from the actual playhead implementation
     */
    MouseToolPlayheadComboBox(Supplier<Boolean> currentPlayheadVisibility) {
        this.currentPlayheadVisibility = currentPlayheadVisibility;
        // The superclass constructor has already added the tool items, so the separator and
        // playhead item always come last.
        initComboBox();
    }


    private void initComboBox() {
        playheadMenuItem.setText(I18nNavigationBarLabels.translate("Playhead"));
        // The check box toggles before it fires, so listeners get the state the user just chose.
        playheadMenuItem.addActionListener(e -> notifyPlayheadListeners());

        addPopupMenuSeparator();
        addPopupMenuItem(playheadMenuItem);
        addPopupMenuListener(new PlayheadSyncListener());
    }


    private class PlayheadSyncListener implements PopupMenuListener {

        /**
         * setSelected fires no ActionEvent, so syncing with the real playhead never notifies
         * playhead listeners. The supplier must not return null, or unboxing throws.
         */
        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
            // The current visibility of the playhead may have changed before menu popup
            playheadMenuItem.setSelected(currentPlayheadVisibility.get());
        }

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) { }

        @Override
        public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) { }
    }


    void addPlayheadListener(PlayheadListener listener) {
        playheadListeners.add(listener);
    }

    private void notifyPlayheadListeners() {
        boolean isPlayheadSelected = playheadMenuItem.isSelected();
        for (PlayheadListener listener : playheadListeners) {
            listener.playheadChanged(isPlayheadSelected);
        }
    }


    public interface PlayheadListener {
        /*
         * @param visible true or false to indicate whether playhead is now visible or invisible
         */
        void playheadChanged(boolean visible);
    }

}
