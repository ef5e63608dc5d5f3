/*
 * A button that switches between two looks, one for when the legend is visible and one for when it
 * is hidden, changing its background, text color and border together. Both borders are built once
 * in the constructor, and the button starts in the hidden look.
 */
package bd.nexus.view.cn.drilldown.legend;

import bd.uiutil.components.AbstractSidePanelItem;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.border.Border;

/**
 * A JButton that decorates itself to indicate whether or not a CN Legend is currently active.
 */
public class LegendButton extends JButton {

  private static final int VERTICAL_MARGIN = 1;
  private static final int HORIZONTAL_MARGIN = 7;
  private static final Color HIDDEN_BUTTON_BG_DEFAULT = new Color(247, 247, 247);
  private static final Color HIDDEN_TEXT_COLOR = Color.DARK_GRAY;
  private final Border borderWhenVisible, borderWhenHidden;

  public LegendButton() {
    super();
    borderWhenVisible = createBorder( AbstractSidePanelItem.SELECTED_BORDER_COLOR);
    borderWhenHidden = createBorder( AbstractSidePanelItem.UNSELECTED_BORDER_COLOR);
    initButton();
  }

  /**
   * Puts the colored line on the outside, with 1 pixel of empty margin above and below and 7
   * pixels left and right between the line and the text.
   */
  private Border createBorder( Color lineBorderColor) {
    Border lineBorder = BorderFactory.createLineBorder( lineBorderColor);
    Border marginBorder = BorderFactory.createEmptyBorder( VERTICAL_MARGIN, HORIZONTAL_MARGIN, VERTICAL_MARGIN, HORIZONTAL_MARGIN);
    return BorderFactory.createCompoundBorder( lineBorder, marginBorder);
  }

  private void initButton() {
    setFocusPainted(false);
    setContentAreaFilled(false);
    setOpaque( true); // needed so background color will be painted
    setStyleForLegendVisibility(false);
  }

  /**
   * Callers pass the legend's current visibility; true applies the selected colors and border from
   * AbstractSidePanelItem, and false applies this class's grey hidden colors.
   */
  public void setStyleForLegendVisibility(boolean isLegendVisible) {
    if (isLegendVisible) {
      setBackground( AbstractSidePanelItem.SELECTED_BUTTON_BG_DEFAULT);
      setForeground( AbstractSidePanelItem.SELECTED_TEXT_COLOR);
      setBorder( borderWhenVisible);
    }
    else {
      setBackground( HIDDEN_BUTTON_BG_DEFAULT);
      setForeground( HIDDEN_TEXT_COLOR);
      setBorder( borderWhenHidden);
    }
  }
}
