/*
 * Builds the regulatory feature popup, with one numbered branch per regulatory region the variant
 * lies in, each listing its consequences. Every consequence row is coloured by its own interest
 * level. The region header is coloured by the highest level among its consequences, so the
 * strongest effect shows without expanding the branch. createTreeTable throws when there are no
 * regions, so callers check shouldDisplay first.
 */
package bd.nexus.view.cn.drilldown.seqvar;

import bd.dbentities.io.iae.gson.IAERegulatoryRegion;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.transcripts.InterestLevel;
import bd.nexus.transcripts.SeqVarInterestLevels;
import bd.nexus.view.cn.drilldown.SeqVarPopupCellRenderer;

import java.awt.Color;
import java.awt.Window;
import java.util.List;

import org.jdesktop.swingx.JXTreeTable;

/**
 * Popup listing the regulatory regions a sequence variant lies in, with the variant's consequences
 * on each.
 */
public class SeqVarRegulatoryFeaturePopup extends SeqVarAbstractPopup
{
	private static final String[] COLUMN_HEADERS = {"Regulatory Features", "Select"};
	private static final int PREFERRED_WIDTH = 450;
	private static final int PREFERRED_HEIGHT = 300;

	public SeqVarRegulatoryFeaturePopup(final Window window, final String title, final IAEVariant variant,
	                                    final boolean isWithinNonParChrXY, final String humanBuild,
	                                    final boolean enableAddToNotes)
	{
		super(window, title, variant, isWithinNonParChrXY, humanBuild, PREFERRED_WIDTH, PREFERRED_HEIGHT, enableAddToNotes);
	}

	public static boolean shouldDisplay(final IAEVariant variant)
	{
		return variant != null && !variant.getRegulatoryRegions().isEmpty();
	}

	@Override
	protected JXTreeTable createTreeTable(final IAEVariant variant)
	{
		final List<IAERegulatoryRegion> regions = variant.getRegulatoryRegions();
		if (regions.isEmpty())
		{
			throw new IllegalArgumentException("SeqVarRegulatoryFeaturePopup: should only pop-up when regulatory regions are available");
		}
		final SeqVarAnnotationNode rootNode = new SeqVarAnnotationNode();
		int regionNumber = 1;
		for (IAERegulatoryRegion region : regions)
		{
			// Keeps a running maximum by InterestLevel.compare, starting from UNKNOWN and replaced
			// only by a strictly higher level. A region without consequences therefore keeps
			// UNKNOWN.
			InterestLevel highest = InterestLevel.UNKNOWN;
			for (String consequence : region.getConsequence())
			{
				InterestLevel level = SeqVarInterestLevels.calcInterestLevelOfConsequence(consequence);
				if (InterestLevel.compare(level, highest) > 0)
				{
					highest = level;
				}
			}
			// Regions are numbered from 1 in list order.
			final SeqVarAnnotationNode regionNode = new SeqVarAnnotationNode(rootNode,
					htmlFormat("Regulatory region " + regionNumber++, true, SeqVarPopupCellRenderer.colorOf(highest)), false);
			rootNode.add(regionNode);
			// The consequences are walked a second time because the header colour had to be known
			// before the header node was created. Names come from predictionOrConsequenceName with
			// its flag set to true.
			for (String consequence : region.getConsequence())
			{
				final Color color = SeqVarPopupCellRenderer.colorOf(SeqVarInterestLevels.calcInterestLevelOfConsequence(consequence));
				regionNode.add(new SeqVarAnnotationNode(regionNode, htmlFormatPair("Consequence",
						SeqVarInterestLevels.predictionOrConsequenceName(consequence, true), color), false));
			}
		}
		return createCheckableTreeTable(rootNode, COLUMN_HEADERS);
	}
}
