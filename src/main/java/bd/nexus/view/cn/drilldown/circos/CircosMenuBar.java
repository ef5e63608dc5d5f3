/*
 * Builds the Circos plot's toolbar and renders the plot to images. The constructor passes the
 * sample name and title to ExportCopyMenuBar, then adds controls in a fixed left-to-right order:
 * preferences, zoom in, out and reset, export and copy, the annotation field and button, DPI
 * scaling, a stretching gap, and the legend toggle. Zoom buttons forward to the main panel and the
 * legend toggle to the top panel. createImage renders at the panel's current size, while
 * createImageForReport renders at a fixed 800 by 700 and stacks the legend image beneath.
 */
package bd.nexus.view.cn.drilldown.circos;

import bd.nexus.view.cn.drilldown.ExportCopyMenuBar;
import bd.nexus.view.cn.drilldown.NavigationButton;
import bd.nexus.view.cn.drilldown.legend.LegendButton;
import bd.nexus.view.cn.drilldown.legend.LegendConfig;
import bd.nexus.view.cn.drilldown.legend.LegendPanel;
import bd.nexus.view.cn.preftree.PreferencesWindow;
import bd.uiutil.I18nTableAndPlotLabels;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;

public class CircosMenuBar extends ExportCopyMenuBar {
  /**
   * Designed for printing the Circos plot with the legend panel below it.
   * 
   * |          |
   * |  PLOT    |
   * |          |
   * -----------
   * |  LEGEND  |
   */
  private static final int REPORT_PLOT_HEIGHT = 700;
  private final CircosTopPanel topPanel;
  private final CircosMainPanel mainPanel;
  
  
  CircosMenuBar(
      PreferencesWindow prefWindow, String sampleName, CircosTopPanel topPanel,
      CircosMainPanel mainPanel, AnnotMenuBarControls annotControls, 
      DpiScalingControls dpiScalingControls) {
    super(sampleName, "Circos Plot");
    this.topPanel = topPanel;
    this.mainPanel = mainPanel;
    
    // Runs after both panels are stored, because the button actions created here call into them.
    addButtonsToMenuBar(prefWindow, annotControls, dpiScalingControls);
  }
  
  
  private void addButtonsToMenuBar(
      PreferencesWindow prefWindow, AnnotMenuBarControls annotControls,
      DpiScalingControls dpiScalingControls) {
    // The call order here is the on-screen order of the controls; moving a call moves its control.
    addDisplayPrefToMenuBar(prefWindow);
    addZoomInButtonToMenuBar();
    addZoomOutButtonToMenuBar();
    addZoomResetButtonToMenuBar();
    addExportButtonToMenuBar();
    addCopyButtonToMenuBar();
    addAnnotTextFieldToMenuBar(annotControls);
    addAnnotButtonToMenuBar(annotControls);
    addDpiScalingLabelToMenuBar(dpiScalingControls);
    addDpiScalingComboBoxToMenuBar(dpiScalingControls);
    // The glue with pushx takes all spare width, which pins everything added after it, only the
    // legend button, to the right edge.
    addExpandingMiddleSpace();
    addLegendButtonToMenuBar();
  }


  private void addDisplayPrefToMenuBar(PreferencesWindow prefWindow) {
    add(createDisplayPrefButton(prefWindow), "pad 1 0 0 0, gapleft 3");
  }
  
  
  private void addZoomInButtonToMenuBar() {
    add(createZoomInButton(), "gapleft 2");
  }
  
  
  private void addZoomOutButtonToMenuBar() {
    add(createZoomOutButton(), "gapright 2");
  }
  
  
  private void addZoomResetButtonToMenuBar() {
    add(createZoomResetButton(), "gapright 2");
  }
  
  
  private void addAnnotTextFieldToMenuBar(AnnotMenuBarControls annotControls) {
    add(annotControls.getTextField(), "aligny center, gapleft 4");
  }
  
  
  private void addAnnotButtonToMenuBar(AnnotMenuBarControls annotControls) {
    add(annotControls.getAnnotButton(), "gapleft 1");
  }
  
  
  private void addDpiScalingLabelToMenuBar(DpiScalingControls dpiScalingControls) {
    add(dpiScalingControls.getLabel(), "gapleft 4");
  }
  
  
  private void addDpiScalingComboBoxToMenuBar(DpiScalingControls dpiScalingControls) {
    add(dpiScalingControls.getComboBox(), "gapleft 2");
  }
  
  
  private void addExpandingMiddleSpace() {
    add(Box.createHorizontalGlue(), "pushx");
  }
  
  
  private void addLegendButtonToMenuBar() { 
    add(createLegendButton());
  }
  
  
  private JButton createDisplayPrefButton(PreferencesWindow prefWindow) {
    Action trackPrefsAction = new AbstractAction("Circos Plot Display Preferences") {
      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        prefWindow.showCircosPreferences();
      }
    };
    return new NavigationButton(trackPrefsAction, "gear");
  }
  
  
  private JButton createZoomInButton() {
    String tooltipText = I18nTableAndPlotLabels.translate("Zoom in");
    Action action = new AbstractAction(tooltipText) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Zooms about the panel center rather than any mouse position, since a toolbar click has
        // no plot location.
        mainPanel.zoomInAtPanelCenter();
      }
    };
    return new NavigationButton(action, "circle_plus");
  }
  
  
  private JButton createZoomOutButton() {
    String tooltipText = I18nTableAndPlotLabels.translate("Zoom out");
    Action action = new AbstractAction(tooltipText) {
      @Override
      public void actionPerformed(ActionEvent e) {
        mainPanel.zoomOutAtPanelCenter();
      }
    };
    return new NavigationButton(action, "circle_minus");
  }
  
  
  private JButton createZoomResetButton() {
    String tooltipText = I18nTableAndPlotLabels.translate("Zoom reset");
    Action action = new AbstractAction(tooltipText) {
      @Override
      public void actionPerformed(ActionEvent e) {
        mainPanel.zoomResetToInitialDefault();
      }
    };
    return new NavigationButton(action, "reset");
  }
  
  
  private JButton createLegendButton() {
    String labelText = I18nTableAndPlotLabels.translate("Legend");
    String tooltipText = I18nTableAndPlotLabels.translate("Toggle legend");
    var button = new LegendButton();
    button.setToolTipText(tooltipText);
    
    Action action = new AbstractAction(labelText) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The top panel reports the new visibility, and the button is restyled from that return
        // value so the button style and the legend cannot drift apart.
        boolean isNowVisible = topPanel.toggleLegendVisibility();
        button.setStyleForLegendVisibility(isNowVisible);
      }
    };
    button.setAction(action);
    return button;
  }
  
  
  @Override
  public BufferedImage createImage() {
    // Uses the main panel's current on-screen size, truncated to whole pixels, so the exported
    // image matches what the user sees; a panel with zero width or height cannot produce an image.
    double imageHeight = mainPanel.getHeight();
    double imageWidth = mainPanel.getWidth();
    return createPlotImage((int) imageWidth, (int) imageHeight);
  }
  
  
  private BufferedImage createPlotImage(int imageWidth, int imageHeight) {
    // TYPE_INT_RGB has no alpha, so the white fill from getUpdatedCircosGraphics is the visible
    // background.
    var image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
    Graphics g = getUpdatedCircosGraphics(image, imageWidth, imageHeight);
    
    mainPanel.paintForUi((Graphics2D) g, imageWidth, imageHeight);
    
    // Releases the graphics context once painting is done; the image keeps its pixels.
    g.dispose();
    return image;
  }
  
  
  /**
   * Example: an 800×700 plot with a legend image 120 pixels tall gives an 800×820 image with the
   * legend drawn at y = 700. Width comes from the plot alone, so a wider legend is cut off, and
   * any area beside a narrower legend stays fully transparent because new ARGB pixels have zero
   * alpha.
   */
  BufferedImage createImageForReport(LegendConfig legendConfig) {
    BufferedImage circosPlotImage = createPlotImageForReport();
    int imageWidth = circosPlotImage.getWidth();
    
    BufferedImage legendImage = LegendPanel.createImage(legendConfig);
    int legendHeight = legendImage.getHeight();
    
    int imageHeight = circosPlotImage.getHeight() + legendHeight;
    
    BufferedImage combinedImage = new BufferedImage(
        imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2 = combinedImage.createGraphics();
    
    g2.drawImage(circosPlotImage, 0, 0, null);
    // imageHeight minus legendHeight equals the plot height, placing the legend directly under the
    // plot.
    g2.drawImage(legendImage, 0, imageHeight - legendHeight, null);
    
    return combinedImage;
  }
  
  
  private BufferedImage createPlotImageForReport() {
    // Fixed width so report images have the same size whatever the on-screen panel size.
    int imageWidth = 800;
    int imageHeight = REPORT_PLOT_HEIGHT;
    var image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
    Graphics g = getUpdatedCircosGraphics(image, imageWidth, imageHeight);
    
    mainPanel.paintForReport((Graphics2D) g, imageWidth, imageHeight);
    
    g.dispose();
    return image;
  }
  
  
  /**
   * Both image paths share this so exports get a white background instead of the black that a new
   * RGB image starts with.
   */
  private Graphics getUpdatedCircosGraphics(BufferedImage image, int imageWidth, int imageHeight) {
    Graphics g = image.getGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, imageWidth, imageHeight);
    return g;
  }
}
