package bd.nexus.view.cn.drilldown.legend;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * Utility to set and add content to a legend panel
 */
abstract class ContentAdder {
  /**
   * Callers set the layout first and add a section header before any event entry, because entries
   * always go into the latest section.
   */
  final JPanel legendPanel;

  /**
   * Sets up the basic layout of the legend panel.
   */
  abstract void establishLegendLayout();

  /**
   * Adds a new section with this header text to the legend. The addEventEntry method will add entries
   * under this same section.
   *
   * @param sectionTitle section header text
   */
  abstract void addSectionHeader(String sectionTitle);

  /**
   * Adds a new event entry to the most recently added section. These event icons will be added in
   * the order they are added - left to right, top to bottom.
   *
   * @param eventIcon  the icon of the event to explain.
   * @param labelText  the text to label it with.
   */
  abstract void addEventEntry( Icon eventIcon, String labelText);

  /**
   * Creates a content adder to add the passed in legend panel
   *
   * @param legendPanel panel to which component are added
   */
  public ContentAdder(JPanel legendPanel) {
    this.legendPanel = legendPanel;
  }
}
