/*
 * Builds the in silico popup of a sequence variant as a checkable tree. Variant-level predictions
 * (MetaSVM, MetaLR, Mutation Assessor) go under one "Variant" branch. Each transcript with at
 * least one PolyPhen, SIFT, FATHMM or Mutation Assessor prediction then gets its own branch. Every
 * prediction row passes through addPrediction, which colours the row by the interest level of a
 * lookup key and shows either the known name for that key or the raw text. shouldDisplay and
 * createTreeTable share hasPredictions, so the popup opens only when some branch would appear and
 * no transcript branch is left empty.
 */
package bd.nexus.view.cn.drilldown.seqvar;

import bd.dbentities.io.iae.gson.BDIInSilico;
import bd.dbentities.io.iae.gson.BDIMetaLR;
import bd.dbentities.io.iae.gson.BDIMetaSVM;
import bd.dbentities.io.iae.gson.BDIMutAssessor;
import bd.dbentities.io.iae.gson.IAETranscript;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.transcripts.InSilicoKeys;
import bd.nexus.transcripts.SeqVarInterestLevels;
import bd.nexus.view.cn.drilldown.SeqVarPopupCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;

import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXTreeTable;

/**
 * Popup listing the in silico predictions of a sequence variant: those of the variant (MetaSVM,
 * MetaLR, Mutation Assessor) and those made for each of its transcripts.
 */
public class SeqVarInSilicoPopup extends SeqVarAbstractPopup
{
	private static final String[] COLUMN_HEADERS = {"In Silico Predictions", "Select"};
	private static final int PREFERRED_WIDTH = 450;
	private static final int PREFERRED_HEIGHT = 300;

	public SeqVarInSilicoPopup(final Window window, final String title, final IAEVariant variant,
	                           final boolean isWithinNonParChrXY, final String humanBuild)
	{
		super(window, title, variant, isWithinNonParChrXY, humanBuild, PREFERRED_WIDTH, PREFERRED_HEIGHT, false);
	}

	/**
	 * Returns false for null and true when the variant-level predictions are non-empty. Otherwise
	 * it returns true at the first transcript that has any prediction.
	 */
	public static boolean shouldDisplay(final IAEVariant variant)
	{
		if (variant == null)
		{
			return false;
		}
		if (!variant.getInSilico().isEmpty())
		{
			return true;
		}
		for (IAETranscript transcript : variant.getAllTranscripts())
		{
			if (hasPredictions(transcript))
			{
				return true;
			}
		}
		return false;
	}

	public static void showLater(final Component parent, final String title, final IAEVariant variant,
	                             final boolean isWithinNonParChrXY, final String humanBuild)
	{
		// Accepts any component: a window is used as is, and anything else is replaced by its
		// enclosing window, which is null when the component is not inside one.
		final Window window = parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
		showLater(new SeqVarInSilicoPopup(window, title, variant, isWithinNonParChrXY, humanBuild));
	}

	@Override
	protected JXTreeTable createTreeTable(final IAEVariant variant)
	{
		final SeqVarAnnotationNode rootNode = new SeqVarAnnotationNode();
		final BDIInSilico inSilico = variant.getInSilico();
		// The Variant branch appears only when variant-level predictions exist.
		if (!inSilico.isEmpty())
		{
			final SeqVarAnnotationNode variantNode = new SeqVarAnnotationNode(rootNode,
					htmlFormat("Variant", true, Color.BLACK), false);
			rootNode.add(variantNode);
			// Each predictor's prediction is mapped to a key by its own InSilicoKeys method; the
			// score is passed as null, so these rows carry no score.
			for (BDIMetaSVM metaSVM : inSilico.getMetaSVMs())
			{
				addPrediction(variantNode, "MetaSVM", metaSVM.getPrediction(), InSilicoKeys.getMetaSVMKey(metaSVM.getPrediction()), null);
			}
			for (BDIMetaLR metaLR : inSilico.getMetaLRs())
			{
				addPrediction(variantNode, "MetaLR", metaLR.getPrediction(), InSilicoKeys.getMetaLRKey(metaLR.getPrediction()), null);
			}
			for (BDIMutAssessor mutAssessor : inSilico.getMutAssessors())
			{
				addPrediction(variantNode, "Mutation Assessor", mutAssessor.getPrediction(),
						InSilicoKeys.getMutAssessorKey(mutAssessor.getPrediction()), null);
			}
		}
		for (IAETranscript transcript : variant.getAllTranscripts())
		{
			// Transcripts without any prediction are skipped, so the tree holds no empty
			// transcript branches.
			if (!hasPredictions(transcript))
			{
				continue;
			}
			// The header is the transcript id, followed by the gene symbol in parentheses when one
			// exists, e.g. "NM_000546.6 (TP53)".
			final String label = transcript.hasHgnc()
					? transcript.getTranscript() + " (" + transcript.getHgnc() + ")"
					: transcript.getTranscript();
			final SeqVarAnnotationNode transcriptNode = new SeqVarAnnotationNode(rootNode, htmlFormat(label, true, Color.BLACK), false);
			rootNode.add(transcriptNode);
			if (transcript.getPolyPhenPrediction() != null)
			{
				// PolyPhen and SIFT are not mapped through InSilicoKeys; their key is the
				// prediction with uniform word separators, in lower case.
				addPrediction(transcriptNode, "PolyPhen", transcript.getPolyPhenPrediction(),
						uniformKey(transcript.getPolyPhenPrediction()), null);
			}
			if (transcript.getSiftPrediction() != null)
			{
				addPrediction(transcriptNode, "SIFT", transcript.getSiftPrediction(),
						uniformKey(transcript.getSiftPrediction()), null);
			}
			if (transcript.hasFathmmPrediction())
			{
				// FATHMM and Mutation Assessor rows also pass their score, which addPrediction
				// appends to the text.
				addPrediction(transcriptNode, "FATHMM", transcript.getFathmmPrediction(),
						InSilicoKeys.getFathmmKey(transcript.getFathmmPrediction()), transcript.getFathmmScore());
			}
			if (transcript.hasMutationAssessorPrediction())
			{
				addPrediction(transcriptNode, "Mutation Assessor", transcript.getMutationAssessorPrediction(),
						InSilicoKeys.getMutAssessorKey(transcript.getMutationAssessorPrediction()),
						transcript.getMutationAssessorScore());
			}
		}
		return createCheckableTreeTable(rootNode, COLUMN_HEADERS);
	}

	/**
	 * Colours the row by the interest level of key. When that level is UNKNOWN the raw prediction
	 * is shown; otherwise the name SeqVarInterestLevels gives for the key is shown. A non-null
	 * score is appended in Double's text form, so a score of -2.5 adds " (-2.5)". The predictor
	 * label goes through getDisplayName.
	 */
	private void addPrediction(final SeqVarAnnotationNode node, final String predictor, final String prediction,
	                           final String key, final Double score)
	{
		final Color color = SeqVarPopupCellRenderer.colorOf(SeqVarInterestLevels.calcInterestLevelOfInSilico(key));
		String text = SeqVarInterestLevels.calcInterestLevelOfInSilico(key) == bd.nexus.transcripts.InterestLevel.UNKNOWN
				? prediction
				: SeqVarInterestLevels.predictionOrConsequenceName(key, false);
		if (score != null)
		{
			text += " (" + score + ")";
		}
		node.add(new SeqVarAnnotationNode(node, htmlFormatPair(SeqVarInterestLevels.getDisplayName(predictor), text, color), false));
	}

	/**
	 * Normalises the separators first, then lower-cases, so the key does not depend on the case of
	 * the incoming text.
	 */
	private static String uniformKey(final String prediction)
	{
		return SeqVarInterestLevels.uniformWordSeparators(prediction).toLowerCase();
	}

	/**
	 * shouldDisplay and createTreeTable both use this test, and the tree adds a row for each
	 * predictor checked here. A new predictor must be added to both places.
	 */
	private static boolean hasPredictions(final IAETranscript transcript)
	{
		return transcript.getPolyPhenPrediction() != null || transcript.getSiftPrediction() != null
				|| transcript.hasFathmmPrediction() || transcript.hasMutationAssessorPrediction();
	}
}
