/*
 * Shows a colored swatch and a label for each scar type, followed by a checkbox bound in both
 * directions to the shared coordinator's hide flag. Ticking the checkbox sets the flag, and
 * coordinator changes set the checkbox, so the checkbox stays in step when the flag is changed
 * elsewhere, for example through HrdKaryotypePanel.setHideCnSnpCalls. Printing hides the checkbox
 * for the duration of the print.
 */
package bd.nexus.view.cn.drilldown.hrd;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class HrdLegendPanel extends JPanel {

    private final JCheckBox hideCnSnpCheckbox = new JCheckBox("Remove CNV & AOH Events");

    HrdLegendPanel(HrdUiConfig config, HrdDisplayCoordinator displayCoordinator) {
        initComponents(config, displayCoordinator);
    }

    /**
     * The finally block restores the checkbox even if printing throws.
     */
    @Override
    public void print(Graphics g) {
        // the checkbox is left out of printed output
        try {
            hideCnSnpCheckbox.setVisible(false);
            super.print(g);
        }
        finally {
            hideCnSnpCheckbox.setVisible(true);
        }
    }

    private void initComponents(HrdUiConfig config, HrdDisplayCoordinator displayCoordinator) {
        setLayout(new MigLayout());

        addLegendEntry(config, HrdScarType.TAI, 3, 15, 25, 2);
        addLegendEntry(config, HrdScarType.LOH, 3, 15, 20, 2);
        // The LST swatch is wide and 2 pixels tall, like the thin horizontal breakpoint lines
        // painted for LST. The TAI and LOH swatches are narrow, tall bars like their stripes.
        addLegendEntry(config, HrdScarType.LST, 17, 2, 15, 1);

        setupHideCnSnpCheckbox(config, displayCoordinator);
        add(hideCnSnpCheckbox, "gapleft 20");
    }

    private void addLegendEntry(HrdUiConfig config, HrdScarType scarType, int rectWidth, int rectHeight, int rectGapLeft, int labelGapLeft) {
        Color scarColor = config.getScarColor(scarType);
        String scarText = scarType.getAbbrevDisplayName();

        JPanel rectPanel = createColoredRectangle(rectWidth, rectHeight, scarColor);
        JLabel label = createLabel(scarText, config);

        add(rectPanel, "gapleft " + rectGapLeft);
        add(label, "gapleft " + labelGapLeft);
    }

    private JLabel createLabel(String text, HrdUiConfig config) {
        JLabel label = new JLabel(text);
        label.setFont(config.getChrLabelFont());

        return label;
    }

    private JPanel createColoredRectangle(int width, int height, Color color) {
        return createColoredRectangle(new Dimension(width, height), color);
    }

    /**
     * Minimum, preferred and maximum sizes are all set to the same dimension, so the swatch keeps
     * exactly this size in the layout.
     */
    private JPanel createColoredRectangle(Dimension dimension, Color color) {
        JPanel rect = new JPanel();

        rect.setMinimumSize(dimension);
        rect.setPreferredSize(dimension);
        rect.setMaximumSize(dimension);
        rect.setBackground(color);
        rect.setOpaque(true);

        return rect;
    }

    private void setupHideCnSnpCheckbox(HrdUiConfig config, HrdDisplayCoordinator displayCoordinator) {
        hideCnSnpCheckbox.setSelected(displayCoordinator.isHideCnSnpCalls());
        hideCnSnpCheckbox.setFont(config.getChrLabelFont());
        hideCnSnpCheckbox.setOpaque(false);

        // Swing fires no item event when setSelected leaves the state unchanged, so these two
        // listeners do not call each other endlessly.
        hideCnSnpCheckbox.addItemListener(e -> displayCoordinator.setHideCnSnpCalls(hideCnSnpCheckbox.isSelected()));
        displayCoordinator.addChangeListener(e -> hideCnSnpCheckbox.setSelected(displayCoordinator.isHideCnSnpCalls()));
    }

}
