/*
 * Builds the transcripts popup, a checkable tree with an Ensembl and a RefSeq branch. Each branch
 * lists its transcripts with HGVS names, coloured consequences and PolyPhen and SIFT predictions.
 * createTreeTable records which node stands for which transcript and keeps the built tree in a
 * field. addButtons reads that field, so it relies on createTreeTable having run first. The "Show
 * in Table" button resolves the selected row to its transcript, stores the transcript's id and
 * disposes the dialog. The caller then reads getTranscriptToShow, which stays null when the dialog
 * was closed any other way.
 */
package bd.nexus.view.cn.drilldown.seqvar;

import bd.dbentities.io.iae.gson.IAETranscript;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.transcripts.InterestLevel;
import bd.nexus.transcripts.SeqVarInterestLevels;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SeqVarPopupCellRenderer;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;

import java.awt.Color;
import java.awt.Window;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.tree.TreePath;

import legacy.bd.cgh.model.OrganismInfo;

import org.jdesktop.swingx.JXTreeTable;

/**
 * Popup listing the Ensembl and RefSeq transcripts of a sequence variant with their HGVS names,
 * consequences and predictions. The transcript chosen with "Show in Table" becomes the one whose
 * values the transcript detail columns show.
 */
public class SeqVarTranscriptsPopup extends SeqVarAbstractPopup
{
	private static final String[] COLUMN_HEADERS = {"Transcripts", "Select"};
	private static final int PREFERRED_WIDTH = 500;
	private static final int PREFERRED_HEIGHT = 400;

	private final CallDetails call;
	private final OrganismInfo organism;
	private final boolean isSeqVarCall;
	/**
	 * Keyed by node identity, not equals, so each node maps to the transcript it was built from.
	 * createTranscriptNode fills it, and each rebuild clears it.
	 */
	private final Map<SeqVarAnnotationNode, IAETranscript> transcriptByNode = new IdentityHashMap<>();
	private JXTreeTable treeTable;
	private String transcriptToShow = null;

	public SeqVarTranscriptsPopup(final Window window, final String title, final IAEVariant variant,
	                              final CallDetails call, final OrganismInfo organism)
	{
		super(window, title, variant, call.region.isWithinNonParChrXY(), organism.build(), PREFERRED_WIDTH,
				PREFERRED_HEIGHT, call.sample.isStaged());
		this.call = call;
		this.organism = organism;
		// Only sequence-variant calls get the "Show in Table" button.
		this.isSeqVarCall = call.callType == CallDetails.CallType.SEQVAR;
	}

	public static boolean shouldDisplay(final ColumnIdentifier colId, final IAEVariant variant)
	{
		// The popup opens only from the transcripts columns, and only when the variant has at
		// least one transcript.
		return shouldRespondToTranscriptSelection(colId) && variant != null && !variant.getAllTranscripts().isEmpty();
	}

	public static boolean shouldRespondToTranscriptSelection(final ColumnIdentifier colId)
	{
		return colId == ColumnIdentifier.SV_TRANSCRIPTS || colId == ColumnIdentifier.SV_TRANSCRIPTS_ID;
	}

	/**
	 * @return the id of the transcript the user chose to show in the table, or null when none was
	 *         chosen
	 */
	public String getTranscriptToShow()
	{
		return transcriptToShow;
	}

	@Override
	protected JXTreeTable createTreeTable(final IAEVariant variant)
	{
		transcriptByNode.clear();
		final SeqVarAnnotationNode rootNode = new SeqVarAnnotationNode();
		// The transcript chosen for the detail columns, picked by the same rules the table uses,
		// so its row can be marked "[shown]".
		final IAETranscript shown = SeqVarTranscriptDetailCellRenderer.getTranscriptToDisplay(call, organism);
		addSource(rootNode, "Ensembl", variant.getTranscriptsBySource().getEnsembl(), shown);
		addSource(rootNode, "RefSeq", variant.getTranscriptsBySource().getRefSeq(), shown);

		// Kept in a field because addButtons and selectedTranscript read the selection from it.
		treeTable = createCheckableTreeTable(rootNode, COLUMN_HEADERS);
		return treeTable;
	}

	@Override
	protected void addButtons(final JPanel buttonPanel, final JDialog dialog)
	{
		// No button is added for other call types or when the base class's enableCommit is false.
		if (!isSeqVarCall || !enableCommit)
		{
			return;
		}
		final JButton showButton = new JButton("Show in Table");
		showButton.setToolTipText("Show the values of the selected transcript in the transcript detail columns");
		// The button starts disabled; the selection listener enables it whenever
		// selectedTranscript finds a transcript for the selected row.
		showButton.setEnabled(false);
		treeTable.getSelectionModel().addListSelectionListener(e -> showButton.setEnabled(selectedTranscript() != null));
		showButton.addActionListener(e -> {
			IAETranscript transcript = selectedTranscript();
			if (transcript != null)
			{
				// The id is stored before dispose, so the caller sees it once the dialog has
				// closed.
				transcriptToShow = transcript.getTranscript();
				dialog.dispose();
			}
		});
		buttonPanel.add(showButton);
	}

	private IAETranscript selectedTranscript()
	{
		final int row = treeTable.getSelectedRow();
		if (row < 0)
		{
			return null;
		}
		// Walks the path from the root down and returns the first node found in the map. Selecting
		// a child row such as HGVSc or a consequence still yields its transcript, while the root
		// or a source header yields null.
		final TreePath path = treeTable.getPathForRow(row);
		for (Object node : path.getPath())
		{
			IAETranscript transcript = transcriptByNode.get(node);
			if (transcript != null)
			{
				return transcript;
			}
		}
		return null;
	}

	private void addSource(final SeqVarAnnotationNode rootNode, final String source,
	                       final List<IAETranscript> transcripts, final IAETranscript shown)
	{
		// A source with no transcripts gets no branch; the header shows the count, e.g. "RefSeq
		// (3)".
		if (transcripts.isEmpty())
		{
			return;
		}
		final SeqVarAnnotationNode sourceNode = new SeqVarAnnotationNode(rootNode,
				htmlFormat(source + " (" + transcripts.size() + ")", true, Color.BLACK), false);
		rootNode.add(sourceNode);
		for (IAETranscript transcript : transcripts)
		{
			// The shown mark uses reference equality with the transcript returned by
			// getTranscriptToDisplay.
			sourceNode.add(createTranscriptNode(sourceNode, transcript, transcript == shown));
		}
	}

	private SeqVarAnnotationNode createTranscriptNode(final SeqVarAnnotationNode parent, final IAETranscript transcript,
	                                                  final boolean isShown)
	{
		// The row colour follows the highest interest level among the transcript's consequences.
		final InterestLevel level = mostInterestingConsequence(transcript);
		final Color color = SeqVarPopupCellRenderer.colorOf(level);
		final boolean isCanonical = transcript.hasIsCanonical() && transcript.getIsCanonical();
		String label = transcript.getTranscript();
		if (transcript.hasHgnc())
		{
			label += " (" + transcript.getHgnc() + ")";
		}
		// A label reads like "NM_000546.6 (TP53) canonical [shown]". The canonical flag is also
		// passed as htmlFormat's emphasis flag, the same flag that branch headers get.
		if (isCanonical)
		{
			label += " canonical";
		}
		if (isShown)
		{
			label += " [shown]";
		}
		final SeqVarAnnotationNode node = new SeqVarAnnotationNode(parent, htmlFormat(label, isCanonical, color), false);
		// The node is registered before its children are added, and any row beneath it resolves
		// back to this transcript.
		transcriptByNode.put(node, transcript);

		if (transcript.getHgvsc() != null)
		{
			node.add(new SeqVarAnnotationNode(node, htmlFormatPair("HGVSc", transcript.getHgvsc(), Color.BLACK), false));
		}
		if (transcript.getHgvsp() != null)
		{
			node.add(new SeqVarAnnotationNode(node, htmlFormatPair("HGVSp", transcript.getHgvsp(), Color.BLACK), false));
		}
		for (String consequence : transcript.getConsequence())
		{
			Color consequenceColor = SeqVarPopupCellRenderer.colorOf(SeqVarInterestLevels.calcInterestLevelOfConsequence(consequence));
			node.add(new SeqVarAnnotationNode(node, htmlFormatPair("Consequence",
					SeqVarInterestLevels.predictionOrConsequenceName(consequence, true), consequenceColor), false));
		}
		addPrediction(node, "PolyPhen", transcript.getPolyPhenPrediction());
		addPrediction(node, "SIFT", transcript.getSiftPrediction());
		return node;
	}

	private void addPrediction(final SeqVarAnnotationNode node, final String predictor, final String prediction)
	{
		if (prediction == null)
		{
			return;
		}
		// The raw prediction is shown; only the colour uses the normalised lower-case key. The in
		// silico popup, by contrast, shows the known name for a key.
		final String key = SeqVarInterestLevels.uniformWordSeparators(prediction).toLowerCase();
		final Color color = SeqVarPopupCellRenderer.colorOf(SeqVarInterestLevels.calcInterestLevelOfInSilico(key));
		node.add(new SeqVarAnnotationNode(node, htmlFormatPair(SeqVarInterestLevels.getDisplayName(predictor), prediction, color), false));
	}

	private static InterestLevel mostInterestingConsequence(final IAETranscript transcript)
	{
		// Keeps a running maximum starting at UNKNOWN that rises only on a strictly higher level,
		// so a transcript with no consequences stays UNKNOWN.
		InterestLevel highest = InterestLevel.UNKNOWN;
		for (String consequence : transcript.getConsequence())
		{
			InterestLevel level = SeqVarInterestLevels.calcInterestLevelOfConsequence(consequence);
			if (InterestLevel.compare(level, highest) > 0)
			{
				highest = level;
			}
		}
		return highest;
	}
}
