/*
 * Table cell renderer for reference and alternate alleles. An allele longer than ten characters is
 * cut to its first ten plus its length, and the whole allele goes in the tooltip.
 */
package bd.nexus.view.cn.drilldown.seqvar;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a reference or alternate allele. Long alleles are cut to their first bases followed by
 * their length; the tooltip holds the whole allele.
 */
public class SeqVarRefAltCellRenderer extends DefaultTableCellRenderer
{
	private static final int MAX_SHOWN_BASES = 10;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
	                                               boolean hasFocus, int row, int column)
	{
		// The superclass call sets colours, font and border for the selection and focus state;
		// only the text and tooltip are replaced after it.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		final String allele = value == null ? "" : value.toString();
		// A 15-base allele shows its first ten bases and then "... (15 bp)". A null value renders
		// as empty text.
		if (allele.length() > MAX_SHOWN_BASES)
		{
			setText(allele.substring(0, MAX_SHOWN_BASES) + "... (" + allele.length() + " bp)");
			setToolTipText(allele);
		}
		else
		{
			setText(allele);
			// One component is reused for every cell, so the tooltip set for a long allele must be
			// cleared for short ones.
			setToolTipText(null);
		}
		return this;
	}
}
