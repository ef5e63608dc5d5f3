/*
 * Builds a legend as a single centered column of sections, where each section is a panel that
 * holds a bold title label and then its entries, flowing left to right. The field wrapPanel holds
 * the current section, so addSectionHeader must run before any addEventEntry call, and each entry
 * goes into the section opened most recently.
 */
package bd.nexus.view.cn.drilldown.legend;

import bd.nexus.view.cn.WrapLayout;
import bd.uiutil.UIResources;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class HorizContentAdder extends ContentAdder {

  private JPanel wrapPanel;
  private final Font userPrefFont;

  private static final int WRAP_HGAP = 5;
  private static final int WRAP_VGAP = 3;

  HorizContentAdder(JPanel legendPanel) {
    super( legendPanel);
    userPrefFont = UIResources.getPrefTrackAndCircosFont();
  }

  @Override
  void establishLegendLayout() {
    // Each component added to the legend goes on its own row because of "wrap 1", and "push[]push"
    // centers that row horizontally.
    MigLayout layout = new MigLayout("insets 0, wrap 1", "push[]push", "[]");
    legendPanel.setLayout( layout);
  }

  @Override
  void addSectionHeader( String sectionTitle) {
    wrapPanel = new JPanel( new WrapLayout(0, WRAP_HGAP, WRAP_VGAP));
    // Sets both the preferred and the actual size to 800 pixels wide with zero height.
    wrapPanel.setPreferredSize(new Dimension(800, 0));
    wrapPanel.setSize(800, 0);
    wrapPanel.setOpaque( false);
    JLabel sectionLabel = new JLabel("<html><b>"+ sectionTitle +":</b></html>:");
    sectionLabel.setFont( userPrefFont);
    wrapPanel.add( sectionLabel);
    JPanel sectionPanel = new JPanel( new MigLayout("insets 0", "[]", "[]"));
    sectionPanel.setOpaque( false);
    sectionPanel.add( wrapPanel);
    legendPanel.add( sectionPanel);
  }

  @Override
  void addEventEntry( Icon eventIcon, String labelText) {
    // Indents each entry 7 pixels from the left and leaves a 5-pixel gap between the icon and its
    // text.
    MigLayout layout = new MigLayout("insets 0 7 0 0", "[]5[]", "[]");
    JPanel entryPanel = new JPanel( layout);
    entryPanel.setOpaque( false);
    JLabel eventIconLabel = new JLabel( eventIcon);
    eventIconLabel.setFont( userPrefFont);
    JLabel labelTextLabel = new JLabel( labelText);
    labelTextLabel.setFont( userPrefFont);
    entryPanel.add( eventIconLabel);
    entryPanel.add( labelTextLabel);
    wrapPanel.add( entryPanel);
  }
}
