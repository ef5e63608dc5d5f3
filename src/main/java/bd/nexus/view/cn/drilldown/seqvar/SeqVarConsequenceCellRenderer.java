package bd.nexus.view.cn.drilldown.seqvar;

import bd.nexus.transcripts.InterestLevel;
import bd.nexus.transcripts.SeqVarInterestLevels;
import bd.nexus.view.cn.drilldown.SeqVarPopupCellRenderer;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.SeqVarTranscriptLabels;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * A table cell renderer to display colored text.
 */
public class
SeqVarConsequenceCellRenderer
implements TableCellRenderer
{
	@Override
	public Component getTableCellRendererComponent(JTable table,
	                                               Object      value,
	                                               boolean     isSelected,
	                                               boolean     hasFocus,
	                                               int         row,
	                                               int         column)
	{
		// A fresh label is built on every call, so nothing carries over from one cell to the next.
		JLabel result = new JLabel();
		result.setOpaque(true);
		// A null value renders as an empty label.
		if (value != null)
		{
			// Non-null values must be CellValue instances; anything else fails the cast.
			CellValue val = (CellValue)value;
			StringBuilder htmlBuilder = new StringBuilder();
			// nowrap keeps the whole consequence list on one line inside the cell.
			htmlBuilder.append("<html><div style=\"white-space:nowrap;\">");
			val.buildColoredConsequenceList(htmlBuilder, isSelected);
			htmlBuilder.append("</div></html>");
			result.setText(htmlBuilder.toString());
		}

		return result;
	}


	/**
	 * Cell value holding a sorted list of consequences to render.
	 */
	public static class
	CellValue
	implements Comparable<CellValue>
	{
		/** the consequences */
		List<RenderTuple> renderTuples;

		public CellValue(List<String> consequenceList)
		{
			renderTuples = new ArrayList<>(consequenceList.size());
			for (String con : consequenceList)
			{
				InterestLevel level = SeqVarInterestLevels.calcInterestLevelOfConsequence(con);
				RenderTuple tup = new RenderTuple(con);
				tup.colorHex = SeqVarPopupCellRenderer.hexColorOf(level);
				tup.lightHex = SeqVarPopupCellRenderer.hexLightColorOf(level);
				tup.rankOrdinal = SeqVarTranscriptLabels.getTranscriptRankOrdinal(con);
				renderTuples.add(tup);
			}

			// Uses RenderTuple ordering, so the highest rank ordinal comes first.
			Collections.sort(renderTuples);
		}


		public List<RenderTuple> getRenderTuples() { return renderTuples; }


		@Override
		public int compareTo(CellValue o)
		{
			if (o != null)
			{
				int cmp = 0;

				for (int i = 0; i < Math.min(renderTuples.size(), o.renderTuples.size()); i++)
				{
					// Tuples are compared position by position, and the first differing rank
					// decides. With ranks [5, 2] against [5, 3], the result is 2 - 3 = -1, so the
					// first list sorts earlier.
					cmp = renderTuples.get(i).rankOrdinal - o.renderTuples.get(i).rankOrdinal;

					if (cmp != 0)
					{
						break;		// has higher precedence so bail now
					}
				}

				// if all consequences are the same through the min,
				// then list with more non-zero goes down last
				if (cmp == 0)
				{
					// When every shared position is equal, the shorter list sorts first.
					cmp = renderTuples.size() - o.renderTuples.size();
				}

				return cmp;
			}
			else
			{
				// A null argument always compares as smaller, so null values sort before any
				// CellValue.
				return 1;
			}
		}


		@Override
		public String toString()
		{
			return renderTuples.stream()
					.map(RenderTuple::toString)
					.collect(Collectors.joining(", "));
		}


		public void
		buildColoredConsequenceList(StringBuilder builder,
		                            boolean       isSelected)
		{
			boolean isFirst = true;
			for (RenderTuple t : renderTuples)
			{
				String consText = t.getRenderConsequence();
				// The light variant is used on selected rows so the text stays readable on the
				// selection background.
				String colorHex = t.getRenderColorHex(isSelected);

				if (isFirst)
					isFirst = false;
				else
					builder.append(", ");

				builder.append("<font color="+colorHex+">");
				builder.append(consText);
				builder.append("</font>");
			}
		}
	}  // end class CellValue


	/**
	 * A single consequence with its display colors and rank.
	 */
	public static class
	RenderTuple
	implements Comparable<RenderTuple>
	{
		/** the consequence string */
		private String consequence;

		/** display-format RGB color hex value */
		private String colorHex;

		/** display-format RGB color hex value for when on a selection background */
		private String lightHex;

		/** rank used for sorting */
		private int rankOrdinal;


		private RenderTuple(String con)
		{
			consequence = con;
		}


		@Override
		public String toString()
		{
			return consequence;
		}


		@Override
		public int compareTo(RenderTuple o)
		{
			// The operands are reversed to sort in descending order. Ranks 3 and 7 end up ordered
			// 7, then 3.
			return o.rankOrdinal - rankOrdinal;
		}


		/**
		 * Get the appropriate hex color value to use depending on whether the table row is selected or not.
		 *
		 * @param isSelected whether the table row is selected
		 */
		public String getRenderColorHex(boolean isSelected)
		{
			return isSelected ? lightHex
					          : colorHex;
		}


		/**
		 * Get the consequence string in its display form.
		 */
		public String getRenderConsequence()
		{
			// The raw consequence is kept for toString and ranking; only the HTML rendering uses
			// this display name.
			return SeqVarInterestLevels.predictionOrConsequenceName(consequence, true);
		}
	}


}  // end class SeqVarConsequenceCellRenderer
