/*
 * Paints a legend swatch filled with a horizontal multi-color gradient, with gray vertical lines
 * at its left and right edges. The base LegendEventIcon paints first, and then the fraction and
 * color arrays given at construction are handed to LinearGradientPaint on every paint.
 */
package bd.nexus.view.cn.drilldown.legend;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint.CycleMethod;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import lombok.AccessLevel;
import lombok.experimental.FieldDefaults;

import org.checkerframework.checker.nullness.qual.NonNull;

@FieldDefaults(makeFinal=true, level=AccessLevel.PRIVATE)
class LegendGradientIcon extends LegendEventIcon
{
	// Gradient / rectangle shape parameters
	private final static double X_MIN = 0.1, X_MAX = 0.9;
	private final static double Y_MIN = 0.0, Y_MAX = 1.0;
	
	private final static @NonNull Color EDGE_LINE_COLOR = Color.GRAY;

	/**
	 * With NO_CYCLE, pixels beyond the gradient endpoints take the first or last color instead of
	 * repeating the gradient.
	 */
	private final static @NonNull CycleMethod PAINT_CYCLE = CycleMethod.NO_CYCLE;
	
	@Override
	public void paintIcon( @NonNull Component c, @NonNull Graphics g, int x, int y )
	{
		super.paintIcon( c, g, x, y ); // panel icon
			
		// From here on, we use graphics 2D
		final Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
		g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
	
		// The swatch spans 10% to 90% of the icon width and its full height; e.g. x=0 and width 20
		// give xMin=2 and xMax=18, with the gradient running from 1 to 18.
		final double xMin = x + X_MIN * getIconWidth();
		final double xMax = x + X_MAX * getIconWidth();
		final double yMin = y + Y_MIN * getIconHeight();
		final double yMax = y + Y_MAX * getIconHeight();
	
		// Paint the color block
		final LinearGradientPaint paint = new LinearGradientPaint( 
			(float) ( xMin - 1 ), (float) yMin, (float) xMax, (float) yMin, paintFractions, paintColors, PAINT_CYCLE );
		final Rectangle2D.Double rect = new Rectangle2D.Double();
		rect.x = xMin;
		rect.y = yMin;
		rect.width = xMax - xMin;
		rect.height = yMax - yMin;
		g2.setPaint( paint );
		g2.fill( rect );

		// Add boundary lines
		g2.setColor( EDGE_LINE_COLOR );
		// One line object serves both edges; only the x coordinates change between the two draws.
		final Line2D.Double edge = new Line2D.Double();
		edge.y1 = yMin; 
		edge.y2 = yMax;
		edge.x1 = xMin; 
		edge.x2 = xMin;
		g2.draw( edge );
		edge.x1 = xMax; 
		edge.x2 = xMax;
		g2.draw( edge );
	}

	/**
	 * Both arrays are kept by reference, not copied; LinearGradientPaint needs equal lengths and
	 * strictly increasing fractions within 0 to 1, or its constructor throws at paint time.
	 */
	@NonNull private final float[] paintFractions;
	@NonNull private final Color[] paintColors;

	public LegendGradientIcon( @NonNull float[] paintFractions, @NonNull Color[] paintColors ) {
		super();
		this.paintFractions = paintFractions;
		this.paintColors = paintColors;
	}
}
