package bd.nexus.view.cn.drilldown.legend;

import java.awt.Color;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/**
 * A helper class used in the construction of the legend content.
 * <p>
 * Contains logic that populates a vertically oriented legend. In this orientation, the legend's grid is laid out with a grid of 2
 * columns. The left column is reserved for an icon plaque and the right column for a text label.
 */
class VertContentAdder extends ContentAdder {

    private final Border sectionBorder = BorderFactory.createEmptyBorder(2, 3, 1, 3);
    private final Color sectionBackground = Color.LIGHT_GRAY;

    VertContentAdder(JPanel legendPanel) {
        super(legendPanel);
    }

    @Override
    void establishLegendLayout() {
        // The icon column is centred and the label column takes any extra width. Every row follows
        // this two-column rule.
        LayoutManager layout = new MigLayout("", "[center][grow]", "[]");
        legendPanel.setLayout(layout);
    }

    @Override
    void addSectionHeader(String sectionTitle) {
        JPanel cnSectionPanel = createSectionPanel(sectionTitle);
        // The header spans both columns and ends its row, so the entries that follow start in the
        // icon column.
        legendPanel.add(cnSectionPanel, "span 2, growx, wrap");
    }

    private JPanel createSectionPanel(String sectionTitle) {
        JPanel sectionPanel = new JPanel();
        // Insets are 2 top, 3 left, 1 bottom and 3 right around the title, on a gray band that
        // only shows because the panel is opaque.
        sectionPanel.setBorder(sectionBorder);
        sectionPanel.setOpaque(true);
        sectionPanel.setBackground(sectionBackground);
        sectionPanel.add(new JLabel(sectionTitle));
        return sectionPanel;
    }

    @Override
    void addEventEntry(Icon eventIcon, String labelText) {
        // The icon fills column one. The label fills column two and ends the row, so each entry
        // takes exactly one row.
        legendPanel.add(new JLabel(eventIcon));
        legendPanel.add(new JLabel(labelText), "wrap");
    }

}
