/*
 * Builds the allele-frequency popup of one sequence variant as a checkable tree. The tree has a
 * population branch with the global minor allele frequency, a sample branch with the read fraction
 * when one is known, and a dbSNP row. shouldDisplay is the gate callers check before showLater. It
 * requires a non-null frequency, which createTreeTable then formats without checking it again. The
 * base class builds the dialog and gets the tree through the createTreeTable override.
 */
package bd.nexus.view.cn.drilldown.seqvar;

import bd.dbentities.io.iae.gson.IAEVariant;
import bd.dbentities.io.iae.gson.IAEVariantPercentages;

import java.awt.Color;
import java.awt.Window;
import java.util.List;
import java.util.Locale;

import org.jdesktop.swingx.JXTreeTable;

/**
 * Popup showing the population allele frequency of a sequence variant beside the fraction of the
 * sample's reads that carry it.
 */
public class SeqVarAlleleFrequencyPopup extends SeqVarAbstractPopup
{
	private static final String[] COLUMN_HEADERS = {"Population Allele Frequencies", "Select"};
	private static final int PREFERRED_WIDTH = 450;
	private static final int PREFERRED_HEIGHT = 200;

	public SeqVarAlleleFrequencyPopup(final Window window, final String title, final IAEVariant variant,
	                                  final boolean isWithinNonParChrXY, final String humanBuild)
	{
		super(window, title, variant, isWithinNonParChrXY, humanBuild, PREFERRED_WIDTH, PREFERRED_HEIGHT, false);
	}

	/**
	 * True only when the variant exists and its percentages carry a global minor allele frequency;
	 * a read fraction alone is not enough to open the popup.
	 */
	public static boolean shouldDisplay(final IAEVariant variant)
	{
		return variant != null && new IAEVariantPercentages(variant).getGmaf() != null;
	}

	public static void showLater(final Window window, final String title, final IAEVariant variant,
	                             final boolean isWithinNonParChrXY, final String humanBuild)
	{
		showLater(new SeqVarAlleleFrequencyPopup(window, title, variant, isWithinNonParChrXY, humanBuild));
	}

	@Override
	protected JXTreeTable createTreeTable(final IAEVariant variant)
	{
		final IAEVariantPercentages percentages = new IAEVariantPercentages(variant);
		final SeqVarAnnotationNode rootNode = new SeqVarAnnotationNode();
		final SeqVarAnnotationNode populationNode = new SeqVarAnnotationNode(rootNode,
				htmlFormat("Population", true, Color.BLACK), false);
		rootNode.add(populationNode);
		populationNode.add(new SeqVarAnnotationNode(populationNode,
				htmlFormatPair("Global minor allele frequency", formatPercent(percentages.getGmaf()), Color.BLACK), false));
		// The sample branch is added only when a read fraction exists, so the root holds between
		// one and three children.
		final Double readFraction = percentages.getReadFraction();
		if (readFraction != null)
		{
			final SeqVarAnnotationNode sampleNode = new SeqVarAnnotationNode(rootNode,
					htmlFormat("This sample", true, Color.BLACK), false);
			rootNode.add(sampleNode);
			sampleNode.add(new SeqVarAnnotationNode(sampleNode,
					htmlFormatPair("Read fraction", formatPercent(readFraction), Color.BLACK), false));
		}
		// The identifiers are joined in list order into one row, so two ids give "rs1, rs2"; an
		// empty list adds no row.
		final List<String> dbsnp = variant.getDbsnp();
		if (!dbsnp.isEmpty())
		{
			rootNode.add(new SeqVarAnnotationNode(rootNode, htmlFormatPair("dbSNP", String.join(", ", dbsnp), Color.BLACK), false));
		}
		return createCheckableTreeTable(rootNode, COLUMN_HEADERS);
	}

	/**
	 * Prints the value as is, without scaling, with four significant digits and a percent sign, so
	 * 12.3456 gives "12.35%". Locale.US keeps a dot as the decimal separator.
	 */
	private static String formatPercent(final Double percent)
	{
		return String.format(Locale.US, "%.4g%%", percent);
	}
}
