/*
 * Builds the right-click menu for a painted entity on the plot. Its two actions each clear all
 * highlights and then pass the entity to the selection manager's selector for either the tracks
 * tab or the variant-details tab.
 */
package bd.nexus.view.cn.drilldown.circos;

import bd.nexus.view.cn.preftree.PrefTree;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class PopupMenuManager {
	private final HighlightManager highlightManager;
	private final SelectionManager selectionManager;

	PopupMenuManager(HighlightManager highlightManager, SelectionManager selectionManager) {
		this.highlightManager = highlightManager;
		this.selectionManager = selectionManager;
	}

	/**
	 * A new menu is built on each call, and its actions capture the given entity.
	 */
	JPopupMenu getEntityRightClickMenu(PaintedEntity entity) {
		Action tracksViewAction = new AbstractAction("Tracks View") {
			@Override
			public void actionPerformed(ActionEvent evt) {
				showEntityInTab(entity, PrefTree.TabSelection.TRACKS);
			}
		};

		Action variantDetailsAction = new AbstractAction("Variant Details") {
			@Override
			public void actionPerformed(ActionEvent evt) {
				showEntityInTab(entity, PrefTree.TabSelection.VARIANT_DETAILS);
			}
		};

		JPopupMenu popupMenu = new JPopupMenu();
		popupMenu.add(new JMenuItem(tracksViewAction));
		popupMenu.add(new JMenuItem(variantDetailsAction));
		return popupMenu;
	}

	private void showEntityInTab(PaintedEntity entity, PrefTree.TabSelection tabSelection) {
		// Highlights are cleared first, so the selector runs with no highlight set.
		this.highlightManager.clearHighlights();
		entity.accept(this.selectionManager.getEntitySelector(tabSelection));
	}
}
