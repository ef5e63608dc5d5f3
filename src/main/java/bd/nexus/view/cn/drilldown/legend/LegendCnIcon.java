/*
 * Paints nLevels stripes over the full height of the icon, each a quarter of the icon's width,
 * placed from the right edge leftward with gaps of 0.15 of the width.
 */
package bd.nexus.view.cn.drilldown.legend;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

class LegendCnIcon extends LegendEventIcon {
  private static final double X_STRIPE_BASE = 0.;
  private static final double X_STRIPE_WIDTH = 0.25;
  private static final double X_STRIPE_GAP = 0.15;
  private static final double Y_MIN=0.;
  private static final double Y_MAX=1.;

  private final int nLevels;
  private final Color color;

  LegendCnIcon(int nLevels, Color color) {
    super();
    this.nLevels = nLevels;
    this.color = color;
  }

  @Override
  public void paintIcon( Component c, Graphics g, int x, int y) {
    // Calls the parent's painting first, so the stripes are drawn on top of it.
    super.paintIcon( c, g, x, y);

    Graphics2D g2 = (Graphics2D) g;
    Rectangle2D.Double rect = new Rectangle2D.Double();
    rect.width = X_STRIPE_WIDTH * getIconWidth();
    rect.y = y + Y_MIN*getIconHeight();
    rect.height = Y_MAX * getIconHeight();
    g2.setColor( color);
    for ( int levelIndex = 0; levelIndex < nLevels; levelIndex++) {
      double totalStripesWidth = (levelIndex + 1) * X_STRIPE_WIDTH;
      double totalStripeGaps = levelIndex * X_STRIPE_GAP;
      // The stripe's left edge as a fraction of the width, for example 1 - 0.25 = 0.75 for level 0
      // and 1 - 0.5 - 0.15 = 0.35 for level 1.
      double xFraction = 1 - totalStripesWidth - totalStripeGaps;
      rect.x = x + xFraction * getIconWidth();
      g2.fill( rect);
    }
  }
}
