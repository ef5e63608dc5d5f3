package bd.uiutil.components;

import bd.uiutil.VerticalButtonUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

/**
 * Defines a View item for use in BdSidePanel.
 * Instances of this class can be passed into an instance of BdSidePanel with
 * BdSidePanel.add(..). When the item is clicked (selecting it), its content is
 * displayed to the corresponding side of the BdSidePanel.
 */
public abstract class AbstractSidePanelItem {

    public static final Color UNSELECTED_BORDER_COLOR = Color.GRAY;
    public static final Color SELECTED_BORDER_COLOR = new Color(32, 80, 129);
    public static final Color SELECTED_TEXT_COLOR = Color.BLACK;
    public static final Color SELECTED_BUTTON_BG_DEFAULT = Color.WHITE;

    private static final Color UNSELECTED_TEXT_COLOR = Color.GRAY;
    private static final Color UNSELECTED_BUTTON_BG_DEFAULT = Color.LIGHT_GRAY;

    protected JPanel content;
    protected AbstractButton button;
    private String name;
    private boolean active = false;
    private Color customButtonBg = null;

    public AbstractSidePanelItem(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Subclasses should override this to construct their content panel. Called
     * just once immediately before it's used for the first time.
     * @return Panel that will be displayed in BdSidePanel whenever this item
     * is selected
     */
    protected abstract JPanel constructContent();

    /**
     * Subclasses can optionally override this to construct a customized button.
     * Default implementation creates a JButton with the item's name and made
     * vertical.
     */
    protected AbstractButton constructButton() {
        JButton but = new JButton(getName());
        but.setUI(new VerticalButtonUI(VerticalButtonUI.Rotation.CLOCKWISE));
        return but;
    }

    /**
     * Call to set the background for this item's button. Should be called, if
     * at all, by subclasses who are constructing their own button. It should be
     * called with the selected background color. The color for when it's not
     * selected will be derived.
     */
    protected void setCustomButtonBg(Color color) {
        // Requires button to be non-null, so call this only after getButton has assigned it.
        // Inside constructButton the field is still unset.
        this.customButtonBg = color;
        this.updateButtonColors();
    }

    /**
     * Returns button to represent this item
     */
    public AbstractButton getButton() {
        // Built lazily on first request; setActive(false) then applies border, text color and
        // background, so a new button always starts unselected.
        if (button == null) {
            button = constructButton();
            setActive(false);
        }
        return button;
    }

    /**
     * Returns panel that displays content for this item
     */
    public JPanel getContent() {
        // Built on first call and reused afterwards, so constructContent runs at most once per
        // item.
        if (content == null) {
            content = this.constructContent();
        }
        return content;
    }

    void setActive(boolean selected) {
        this.active = selected;
        this.updateButtonColors();
    }

    private void updateButtonColors() {
        if (active) {
            button.setBorder(new SidePanelButtonBorder(SELECTED_BORDER_COLOR));
            button.setForeground(SELECTED_TEXT_COLOR);
        }
        else {
            button.setBorder(new SidePanelButtonBorder(UNSELECTED_BORDER_COLOR));
            button.setForeground(UNSELECTED_TEXT_COLOR);
        }
        button.setBackground(getButtonBg());
    }

    /**
     * A custom color is used as-is when selected and lightened when not. Without one, the fixed
     * white and light gray defaults apply.
     */
    private Color getButtonBg() {
        if (customButtonBg != null) {
            if (active) {
                return customButtonBg;
            }
            return deriveShade(customButtonBg, .075f);
        }
        if (active) {
            return SELECTED_BUTTON_BG_DEFAULT;
        }
        return UNSELECTED_BUTTON_BG_DEFAULT;
    }
    
    /**
     * Adds the same amount to each channel and clamps at 255. With factor .075 that is (int)
     * 19.125 = 19, so (32, 80, 129) becomes (51, 99, 148) and (250, 250, 250) becomes white.
     */
    private Color deriveShade(Color color, float shadeFactor) {
        int r = color.getRed() + (int) (255*shadeFactor);
        int g = color.getGreen() + (int) (255*shadeFactor);
        int b = color.getBlue() + (int) (255*shadeFactor);
        return new Color(Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }

    //Variant of javax.swing.border.LineBorder.
    //Differs from regular LineBorder in that there is no space between the
    //border line and the insets. The result is that the paint is filled to 
    //the edge of the component boundary.
    private static class SidePanelButtonBorder extends LineBorder {

        public SidePanelButtonBorder(Color color) {
            super(color);
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            // Zero thickness or a non-2D Graphics paints nothing at all.
            if ((thickness > 0) && (g instanceof Graphics2D)) {

                Graphics2D g2d = (Graphics2D) g;
                Color oldColor = g2d.getColor();
                g2d.setColor(lineColor);

                int offs = thickness;
                Shape outer = new Rectangle2D.Float(x, y, width, height);
                // The inner rectangle starts at x with no left inset, so the even-odd fill leaves
                // a thickness-wide line only on the top, right and bottom edges. With thickness 1
                // and a 20x100 button, the unfilled hole is 19x98 at (x, y+1).
                Shape inner = new Rectangle2D.Float(x, y + offs, width - offs, height - offs - offs);
                Path2D path = new Path2D.Float(Path2D.WIND_EVEN_ODD);
                path.append(outer, false);
                path.append(inner, false);
                g2d.fill(path);

                // Restored afterwards because the same Graphics goes on to paint the rest of the
                // component.
                g2d.setColor(oldColor);
            }
        }
    }
}
