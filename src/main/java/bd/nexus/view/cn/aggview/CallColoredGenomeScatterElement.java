/*
 * Draws genome scatter spots colored by a cached call value per probe rather than by a supplied
 * color table. The element keeps the call type and the cached call array; getGenomeInfo hands out
 * a CallColoredDataInfo whose updateColorForSeek reads the call at the current seek index.
 * getColorFromVal turns that value into a copy-number or zygosity color, with gray as the
 * fallback.
 */
package bd.nexus.view.cn.aggview;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.ChromosomeScatterPlotPanel;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginProbeColors;
import bd.nexus.view.cn.drilldown.tracks.CNEventTrack;
import bd.nexus.view.cn.drilldown.tracks.ZygosityEventTrack;

import java.awt.Color;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import legacy.bd.ui.continuous.AbstractScatterElement;

public class CallColoredGenomeScatterElement extends ChromosomeScatterPlotPanel.GenomeScatterElement
{
	private static final Color DEFAULT_NO_CALL_COLOR = Color.GRAY;

	private final CallDetails.CallType type;
	private final int[] chrCallColor;

	CallColoredGenomeScatterElement(
			double[] boundaries,
			IntBuffer[] starts,
			IntBuffer[] midpoints,
			IntBuffer[] ends,
			FloatBuffer[] values,
			ParentOfOriginProbeColors[] parentalColoringByChrom,
			int[] cachedCallColorsForChr,
			boolean showOutsideX, boolean showOutsizeY, double spotRad,
			CallDetails.CallType type)
	{
		// No per-point color table is passed up; spot colors come from the cached call values
		// through updateColorForSeek instead.
		super( boundaries, starts, midpoints, ends, values, parentalColoringByChrom,
				(Color[][])null,
				showOutsideX, showOutsizeY, spotRad );
		this.type = type;
		this.chrCallColor = cachedCallColorsForChr;
	}

	/**
	 * A call value of 0 means no call and returns gray before any lookup; other values go through
	 * the CN or SNP color lookup, and an unknown type or a null lookup result also falls back to
	 * gray.
	 */
	private Color getColorFromVal(int callValue)
	{
		Color result = DEFAULT_NO_CALL_COLOR;
		if( callValue == 0 )
			return result;
		else if( type == CallDetails.CallType.CN )
			result = CNEventTrack.getCNEventColor( callValue );
		else if( type == CallDetails.CallType.SNP )
			result = ZygosityEventTrack.selectColor( callValue );
		if( result != null )
			return result;
		else
			return DEFAULT_NO_CALL_COLOR;
	}

	@Override protected AbstractScatterElement.Info getGenomeInfo
			(
					int
						startChrom,
					int
						endChrom,
					int
						totalSize,
					double
						scaleX,
					double
						shearX,
					double
						translateX,
					double
						scaleY,
					double
						shearY,
					double
						translateY
			)
	{
		return new CallColoredDataInfo(
				startChrom, endChrom, totalSize,
				scaleX,        shearX, translateX,
				scaleY,        shearY, translateY );
	}

	private class CallColoredDataInfo extends ChromosomeScatterPlotPanel.GenomeScatterElement.GenomeScatterDataInfo
	{
		CallColoredDataInfo
				(
						int
								startChrom,
						int
								endChrom,
						int
								totalSize,
						double
								scaleX,
						double
								shearX,
						double
								translateX,
						double
								scaleY,
						double
								shearY,
						double
								translateY
				)
		{
			super(
					startChrom, endChrom, totalSize,
					scaleX,        shearX, translateX,
					scaleY,        shearY, translateY );
		}

		@Override protected void updateColorForSeek()
		{
			//Color comes from the cached call value at the current index
			color = DEFAULT_NO_CALL_COLOR;
			// A null cache or an index outside it leaves the spot gray instead of throwing.
			if( chrCallColor != null && index >= 0 && index < chrCallColor.length )
				color = getColorFromVal( chrCallColor[index] );
		}
	}
}
