/*
 * Builds an icon-only, borderless button from an action and an SVG resource, with a faded copy of
 * the same icon for the disabled state.
 */
package bd.nexus.view.cn.drilldown;

import bd.uiutil.UIResources;

import com.kitfox.svg.SVGCache;
import com.kitfox.svg.SVGUniverse;
import com.kitfox.svg.app.beans.SVGIcon;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Flat toolbar button showing only the icon <iconName>.svg from the resources; the action's name
 * is its tooltip. When the action is disabled the icon is drawn faded.
 */
public class NavigationButton extends JButton {

    public NavigationButton(Action action, String iconName) {
        // super(action) binds the button to the action's enabled state; the icon and tooltip set
        // below replace what the action would supply.
        super(action);
        Icon icon = loadSvgIcon(iconName);
        setIcon(icon);
        // Wraps the very same icon, so the disabled look keeps its size; Swing paints it whenever
        // the action disables the button.
        setDisabledIcon(new FadedIcon(icon));
        // Keeps the action's name off the button face while it stays bound to the action.
        setHideActionText(true);
        setToolTipText((String) action.getValue(Action.NAME));
        // Zero margin and no border, fill or focus painting make the button exactly the size of
        // its icon, with nothing drawn but the icon.
        setMargin(new Insets(0, 0, 0, 0));
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
    }

    private static Icon loadSvgIcon(String iconName) {
        SVGUniverse universe = SVGCache.getSVGUniverse();
        SVGIcon icon = new SVGIcon();
        // The icon resolves its URI in the shared universe that loadSVG fills below.
        icon.setSvgUniverse(universe);
        icon.setSvgURI(universe.loadSVG(UIResources.getResourceUrl(iconName + ".svg")));
        icon.setAntiAlias(true);
        return icon;
    }

    /**
     * Decorator that paints the wrapped icon translucently and reports the wrapped icon's size
     * unchanged.
     */
    private static class FadedIcon implements Icon {
        private final Icon icon;

        FadedIcon(Icon icon) {
            this.icon = icon;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Paints on a copy of the Graphics, so the alpha does not leak into later painting;
            // the copy is disposed afterwards.
            Graphics2D faded = (Graphics2D) g.create();
            // With SRC_OVER at 0.4, each pixel becomes 0.4 of the icon plus 0.6 of what lies
            // beneath.
            faded.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
            icon.paintIcon(c, faded, x, y);
            faded.dispose();
        }

        @Override
        public int getIconWidth() {
            return icon.getIconWidth();
        }

        @Override
        public int getIconHeight() {
            return icon.getIconHeight();
        }
    }
}
