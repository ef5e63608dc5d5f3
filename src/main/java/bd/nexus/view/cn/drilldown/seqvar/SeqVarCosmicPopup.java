/*
 * Builds the COSMIC popup of a sequence variant with one numbered branch per COSMIC record. Each
 * branch holds the record's sample count and allele-specific flag when present, and one row per
 * reporting study. Callers are expected to check shouldDisplay first, since createTreeTable
 * rejects a variant without records.
 */
package bd.nexus.view.cn.drilldown.seqvar;

import bd.dbentities.io.iae.gson.IAECosmic;
import bd.dbentities.io.iae.gson.IAEVariant;

import java.awt.Color;
import java.awt.Window;
import java.util.List;

import org.jdesktop.swingx.JXTreeTable;

/**
 * Popup listing the COSMIC records of a sequence variant: sample count, whether the record is
 * about this very allele, and the studies reporting it.
 */
public class SeqVarCosmicPopup extends SeqVarAbstractPopup
{
	private static final String[] COLUMN_HEADERS = {"COSMIC Information", "Select"};
	private static final int PREFERRED_WIDTH = 450;
	private static final int PREFERRED_HEIGHT = 300;

	public SeqVarCosmicPopup(final Window window, final String title, final IAEVariant variant,
	                         final boolean isWithinNonParChrXY, final String humanBuild,
	                         final boolean enableAddToNotes)
	{
		super(window, title, variant, isWithinNonParChrXY, humanBuild, PREFERRED_WIDTH, PREFERRED_HEIGHT, enableAddToNotes);
	}

	public static boolean shouldDisplay(final IAEVariant variant)
	{
		return variant != null && !variant.getCosmic().isEmpty();
	}

	@Override
	protected JXTreeTable createTreeTable(final IAEVariant variant)
	{
		// An empty list throws IllegalArgumentException instead of showing an empty tree, which
		// matches the shouldDisplay gate.
		final List<IAECosmic> records = variant.getCosmic();
		if (records.isEmpty())
		{
			throw new IllegalArgumentException("SeqVarCosmicPopup: should only pop-up when COSMIC records are available");
		}
		final SeqVarAnnotationNode rootNode = new SeqVarAnnotationNode();
		// Numbering starts at 1 and follows list order; the post-increment labels the first record
		// "COSMIC record 1" and the second "COSMIC record 2".
		int recordNumber = 1;
		for (IAECosmic record : records)
		{
			final SeqVarAnnotationNode recordNode = new SeqVarAnnotationNode(rootNode,
					htmlFormat("COSMIC record " + recordNumber++, true, Color.BLACK), false);
			rootNode.add(recordNode);
			// Each optional field is guarded by its has-check, so a record with no fields and no
			// studies shows as a bare header.
			if (record.hasSampleCount())
			{
				recordNode.add(new SeqVarAnnotationNode(recordNode,
						htmlFormatPair("Sample Count", Long.toString(record.getSampleCount()), Color.BLACK), false));
			}
			if (record.hasIsAlleleSpecific())
			{
				recordNode.add(new SeqVarAnnotationNode(recordNode,
						htmlFormatPair("isAlleleSpecific", record.getIsAlleleSpecific().toString(), Color.BLACK), false));
			}
			for (String study : record.getStudies())
			{
				recordNode.add(new SeqVarAnnotationNode(recordNode, htmlFormatPair("Study", study, Color.BLACK), false));
			}
		}
		return createCheckableTreeTable(rootNode, COLUMN_HEADERS);
	}
}
