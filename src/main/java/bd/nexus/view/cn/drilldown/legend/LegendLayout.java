/*
 * Lists the two legend orientations; each constant supplies its own ContentAdder, horizontal or
 * vertical, bound to the given legend panel.
 */
package bd.nexus.view.cn.drilldown.legend;

import javax.swing.JPanel;

import org.checkerframework.checker.nullness.qual.NonNull;

// The legend can be displayed vertically or horizontally
public enum LegendLayout
{
	HORIZONTAL
	{
		@Override
		@NonNull
		ContentAdder createContentAdder( @NonNull JPanel legendPanel ) {
			return new HorizContentAdder( legendPanel );
		}
	},
	
	VERTICAL
	{
		@Override
		@NonNull
		ContentAdder createContentAdder( @NonNull JPanel legendPanel ) {
			return new VertContentAdder( legendPanel );
		}
	};
	
	/**
	 * Each call returns a new adder for the given panel.
	 */
	@NonNull
	abstract ContentAdder createContentAdder( @NonNull JPanel legendPanel );
	
}
