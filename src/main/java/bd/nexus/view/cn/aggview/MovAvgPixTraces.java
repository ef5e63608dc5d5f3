/*
 * Rasterizes each sample's trace segments into one rounded y pixel per x pixel column, keeping the
 * value farthest from the baseline. The same grid is then searched to find which sample's trace
 * lies nearest the mouse, within 5 pixels. All addTraceLine calls need to come before the search,
 * since the search reads only what has been stored.
 */
package bd.nexus.view.cn.aggview;

import java.util.Arrays;
import java.util.OptionalInt;

import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

class MovAvgPixTraces
{
	/**
	 * Segments narrower than a tenth of a pixel count as vertical, so the slope is never computed
	 * from a near-zero width.
	 */
	private static final double SAME_PIXEL_COLUMN_CUTOFF = 0.1;

	private static final int MAX_NEAREST_DISTANCE = 5;
	/**
	 * Square of MAX_NEAREST_DISTANCE, so the two need to change together.
	 */
	private static final int MAX_NEAREST_DIST_SQ = 25;

	private static final int UNDEFINED_SAMPLE_INDEX = Integer.MIN_VALUE;
	private static final int UNDEFINED_Y = Integer.MIN_VALUE;

	private final double pixBaseline;
	/**
	 * Indexed [sample][pixel column]; every cell starts as UNDEFINED_Y until a trace reaches that
	 * column.
	 */
	private final int[][] tracePixYBySampleThenPixX;

	MovAvgPixTraces( double pixBaseline, int nSamples, int pixWidth )
	{
		this.pixBaseline = pixBaseline;
		tracePixYBySampleThenPixX = new int[nSamples][pixWidth];
		for( int[] tracePixYByPixX : tracePixYBySampleThenPixX )
			Arrays.fill( tracePixYByPixX, UNDEFINED_Y );
	}

	void addTraceLine( int sampleIndex, double x1, double y1, double x2, double y2 )
	{
		// Swapping orders the points by x while keeping each y with its own x.
		if( x2 < x1 )
		{
			{ //Swap x values
				double tmp = x1;
				x1 = x2;
				x2 = tmp;
			}
			{ //Swap y values
				double tmp = y1;
				y1 = y2;
				y2 = tmp;
			}
		}

		if( x2 - x1 < SAME_PIXEL_COLUMN_CUTOFF )
			addVerticalTraceLine( sampleIndex, x1, y1, x2, y2 );
		else
			addSlopingTraceLine( sampleIndex, x1, y1, x2, y2 );
	}

	private void addVerticalTraceLine( int sampleIndex, double x1, double y1, double x2, double y2 )
	{
		int[] tracePixYByPixX = tracePixYBySampleThenPixX[sampleIndex];

		double xMid = 0.5 * ( x1 + x2 );
		double yMid = 0.5 * ( y1 + y2 );

		int xIndex = (int) Math.floor( xMid );
		// Clamping puts off-screen points in the edge column.
		xIndex = Math.max( 0, Math.min( xIndex, tracePixYByPixX.length - 1 ) );

		addTracePixY( sampleIndex, xIndex, yMid );
	}

	private void addSlopingTraceLine( int sampleIndex, double x1, double y1, double x2, double y2 )
	{
		int[] tracePixYByPixX = tracePixYBySampleThenPixX[sampleIndex];

		int maxIndex = tracePixYByPixX.length - 1;

		int loIndex = (int) Math.floor( x1 );
		int hiIndex = (int) Math.floor( x2 );

		loIndex = Math.max( 0, Math.min( loIndex, maxIndex ) );
		hiIndex = Math.max( 0, Math.min( hiIndex, maxIndex ) );

		// Here x2 - x1 is at least 0.1. For example, (2.3,10) to (4.7,22) gives slope 5 and
		// columns 2 to 4, whose centers 2.5, 3.5 and 4.5 give y values 11, 16 and 21.
		double  scaleX2Y = ( y2 - y1 ) / ( x2 - x1 );

		for( int xIndex = loIndex; xIndex <= hiIndex; xIndex++ )
		{
			double x = xIndex + 0.5;    //Pick the center of the pixel column
			double y = scaleX2Y * ( x - x1 ) + y1;
			addTracePixY( sampleIndex, xIndex, y );
		}
	}

	private void addTracePixY( int sampleIndex, int xIndex, double pixY )
	{
		//Always keep the most extreme y-values; away from the baseline

		int tracePixY = (int) Math.round( pixY );
		int existingPixY = tracePixYBySampleThenPixX[sampleIndex][xIndex];
		if( existingPixY == UNDEFINED_Y )
			tracePixYBySampleThenPixX[sampleIndex][xIndex] = tracePixY;
		else
		{
			// With baseline 100 and a stored 90, a new 115 replaces it because 15 > 10; on a tie
			// the stored value stays.
			double traceDifY = Math.abs( tracePixY - pixBaseline );
			double existingDifY = Math.abs( existingPixY - pixBaseline );
			if( traceDifY > existingDifY )
				tracePixYBySampleThenPixX[sampleIndex][xIndex] = tracePixY;
		}
	}

	OptionalInt findSampleNearestMouse( ContinuousMouseEvent mouseEvent )
	{
		SampleNearestMouseFinder finder = new SampleNearestMouseFinder( mouseEvent.screenX(), mouseEvent.screenY() );
		return finder.findNearestSampleIndex();
	}

	private class SampleNearestMouseFinder
	{
		private final int mouseX;
		private final int mouseY;

		private int nearestSampleIndex = UNDEFINED_SAMPLE_INDEX;
		private long nearestDistSq = Long.MAX_VALUE;

		public SampleNearestMouseFinder( int mouseX, int mouseY )
		{
			this.mouseX = mouseX;
			this.mouseY = mouseY;
		}

		OptionalInt findNearestSampleIndex()
		{
			findNearestForAllSamples();
			return optSampleIndexIfFound();
		}

		private void findNearestForAllSamples()
		{
			for( int sampleIndex = 0; sampleIndex < tracePixYBySampleThenPixX.length; sampleIndex++ )
				findNearestForSample( sampleIndex );
		}

		private void findNearestForSample( int sampleIndex )
		{
			int[] sampleTracePixYByPixX = tracePixYBySampleThenPixX[sampleIndex];

			// Scans the 11 columns from mouseX - 5 to mouseX + 5, skipping those outside the grid.
			for( int difX = -MAX_NEAREST_DISTANCE; difX <= MAX_NEAREST_DISTANCE; difX++ )
			{
				int tracePixX = mouseX + difX;
				if( 0 <= tracePixX && tracePixX < sampleTracePixYByPixX.length )
				{
					int tracePixY = sampleTracePixYByPixX[tracePixX];
					findNearestForTracePixY( sampleIndex, difX, tracePixY );
				}
			}
		}

		private void findNearestForTracePixY( int sampleIndex, long difX, int tracePixY )
		{
			if( tracePixY != UNDEFINED_Y )
			{
				long difY = mouseY - tracePixY;
				// The squares are computed in long arithmetic, so they cannot overflow int.
				long distSq = difX * difX + difY * difY;

				// A strict comparison means that on equal distances the lower sample index wins.
				if( distSq < nearestDistSq )
				{
					nearestSampleIndex = sampleIndex;
					nearestDistSq = distSq;
				}
			}
		}

		private OptionalInt optSampleIndexIfFound()
		{
			// The square scan window is cut down to a radius of 5: difX 3 and difY 4 give 25,
			// which is accepted, while difX 5 and difY 1 give 26, which is rejected.
			return nearestSampleIndex != UNDEFINED_SAMPLE_INDEX && nearestDistSq <= MAX_NEAREST_DIST_SQ
				? OptionalInt.of( nearestSampleIndex )
				: OptionalInt.empty();
		}
	}
}
