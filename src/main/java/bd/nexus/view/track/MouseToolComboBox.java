package bd.nexus.view.track;

import bd.uiutil.I18nNavigationBarLabels;
import bd.uiutil.UIResources;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.PopupMenuListener;

import lombok.Data;
import net.miginfocom.swing.MigLayout;

/**
 * A component which allows the user to establish a current mouse tool.
 * Listeners can be registered for each tool, to be run when that tool is selected
 * from the popup menu.
 */
class MouseToolComboBox extends JPanel {

    /* Tool names */
    private static final String ZOOM_TOOL_NAME = "Zoom Tool";
    private static final String PAN_TOOL_NAME = "Pan Tool";
    private static final String SELECTION_TOOL_NAME = "Selection Tool";

    /* Icon names */
    private static final String ZOOM_ICON_NAME = "zoom_icon.png";
    private static final String PAN_ICON_NAME = "cursor_drag_hand_icon.png";
    private static final String SELECTION_ICON_NAME = "cursor_select_cross_icon.png";

    /* Record/notify tool selection listeners */
    private final List<Runnable> zoomToolListeners = new ArrayList<>();
    private final List<Runnable> panToolListeners = new ArrayList<>();
    private final List<Runnable> selectionToolListeners = new ArrayList<>();

    /* Current tool selection */
    private final JLabel toolSelectionLabel = new JLabel();

    /* Combo box pop-up menu */
    private final JPopupMenu popupMenu = new JPopupMenu();

    /* Keep track of menu items by tool name */
    private final Map<String,JRadioButtonMenuItem> menuItemsByName = new HashMap<>();


    /* Creates a new mouse tool combo box (which is really just a JPanel) */
    MouseToolComboBox() {
        // Runs before any subclass constructor body, so the three tool items always come first in
        // the popup menu.
        initComboBox();
    }


    private void initComboBox() {
        // Initialize pop-up menu arrow display
        JLabel arrowDisplay = new JLabel(UIResources.loadIcon("PopupMenuDownArrow.png"));
        arrowDisplay.setToolTipText(I18nNavigationBarLabels.translate("Modify selection"));

        // Arrange subcomponents (current mouse tool selection and pop-up menu arrow) horizontally
        setLayout(new MigLayout("insets 0","[]0[]", "[]"));
        add(toolSelectionLabel);
        add(arrowDisplay);

        // Add tool items to popup menu
        addItemsToPopupMenu();

        // Listen for clicks on combo box or arrow display to open pop-up menu
        ShowPopupMouseListener showPopupMouseListener = new ShowPopupMouseListener();
        toolSelectionLabel.addMouseListener(showPopupMouseListener);
        arrowDisplay.addMouseListener(showPopupMouseListener);
    }


    private void addItemsToPopupMenu() {
        ButtonGroup buttonGroup = new ButtonGroup();    // Only one item selected at a time

        // The order of this list sets the order of the tool items in the popup menu.
        List<MenuItemConfig> menuItemConfigs = Arrays.asList(
                new MenuItemConfig(ZOOM_TOOL_NAME, ZOOM_ICON_NAME, this.zoomToolListeners),
                new MenuItemConfig(PAN_TOOL_NAME, PAN_ICON_NAME, this.panToolListeners),
                new MenuItemConfig(SELECTION_TOOL_NAME, SELECTION_ICON_NAME, this.selectionToolListeners)
        );

        for (MenuItemConfig menuItemConfig : menuItemConfigs) {
            Action action = createToolMenuItemAction(menuItemConfig);
            JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(action);
            buttonGroup.add(menuItem);
            popupMenu.add(menuItem);
            // Keyed by the untranslated name, so lookups such as establishZoomTool work in any
            // language.
            menuItemsByName.put(menuItemConfig.getToolName(), menuItem);
        }
    }

    /* POJO which contains mouse tool item configuration attributes for a menu item
       (e.g. name, icon, and listeners) */
    @Data
    private static final class MenuItemConfig {
        private final String toolName;
        private final String iconName;
        private final List<Runnable> toolListeners;
    }


    private Action createToolMenuItemAction(MenuItemConfig config) {
        // Translated only for display: the item text and the label tooltip use it, the map key
        // does not.
        String toolName = I18nNavigationBarLabels.translate(config.getToolName());
        Icon toolIcon = UIResources.loadIcon(config.getIconName());
        // This is the field's own list, not a copy, so listeners added after construction still
        // run when the item is picked.
        List<Runnable> toolListeners = config.getToolListeners();

        return new AbstractAction(toolName, toolIcon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The label shows only the icon. It stays empty until a tool is picked or
                // establishZoomTool runs.
                toolSelectionLabel.setIcon(toolIcon);
                toolSelectionLabel.setToolTipText(toolName);
                // Listeners run in registration order.
                for (Runnable toolListener : toolListeners) {
                    toolListener.run();
                }
            }
        };
    }


    private class ShowPopupMouseListener extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent mouseEvent) {
            // The label and the arrow share this listener, so the menu is always anchored to the
            // label, 20 px left and down. It opens on press, not on click.
            popupMenu.show(toolSelectionLabel, -20, 20);
        }
    }


    /**
     * Lets subclasses append entries after the tool items.
     */
    void addPopupMenuSeparator() {
        popupMenu.addSeparator();
    }


    void addPopupMenuItem(JMenuItem menuItem) {
        popupMenu.add(menuItem);
    }


    void addPopupMenuListener(PopupMenuListener listener) {
        popupMenu.addPopupMenuListener(listener);
    }


    void addZoomToolListener(Runnable onZoomToolSelected) {
        zoomToolListeners.add(onZoomToolSelected);
    }


    void addPanToolListener(Runnable onPanToolSelected) {
        panToolListeners.add(onPanToolSelected);
    }


    void addSelectionToolListener(Runnable onSelectionToolSelected) {
        selectionToolListeners.add(onSelectionToolSelected);
    }


    /**Ensures that zoom tool is the active mouse tool*/
    void establishZoomTool() {
        // Always present, because the constructor puts all three tool names into the map.
        JRadioButtonMenuItem zoomToolMenuItem = menuItemsByName.get(ZOOM_TOOL_NAME);
        // setSelected moves the radio selection without firing an ActionEvent, so the action is
        // run directly. The null event is fine because actionPerformed never reads it.
        zoomToolMenuItem.setSelected(true);
        zoomToolMenuItem.getAction().actionPerformed(null);
    }

}
