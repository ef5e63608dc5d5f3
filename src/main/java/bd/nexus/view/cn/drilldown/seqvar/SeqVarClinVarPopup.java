package bd.nexus.view.cn.drilldown.seqvar;

import bd.dbentities.io.iae.gson.IAEClinVar;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.transcripts.InterestLevel;
import bd.nexus.view.cn.drilldown.AnnotationPopup;
import bd.nexus.view.cn.drilldown.SeqVarPopupCellRenderer;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.ClinvarLabel;

import java.awt.Color;
import java.awt.Window;
import java.util.List;

import javax.swing.table.TableColumn;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.TreeTableModel;

/**
 * This class implements the popup window that displays ClinVar annotation data for a sequence variant
 * in a tree table.
 */
public
class SeqVarClinVarPopup extends SeqVarAbstractPopup
{
	private static final String[] COLUMN_HEADERS = {"ClinVar Information", "Select"};
	private static final Class[] COLUMN_CLASSES = {String.class, Boolean.class};
	private static final int N_COLUMNS = COLUMN_HEADERS.length;
	private static final int PREFERRED_WIDTH = 450;
	private static final int PREFERRED_HEIGHT = 300;
	/**
	 * The ID prefix decides which ClinVar URL form is built in getClinvarUrl.
	 */
	private static final String RCV_PREFIX = "RCV";
	private static final String VCV_PREFIX = "VCV";
	private static final String URL_BASE_CLINVAR_RCV = "https://www.ncbi.nlm.nih.gov/clinvar/";
	private static final String URL_BASE_CLINVAR_VCV = "https://www.ncbi.nlm.nih.gov/clinvar/variation/";

	public SeqVarClinVarPopup(final Window window, final String title, final IAEVariant variant,
	                          final boolean isWithinNonParChrXY, final String humanBuild,
	                          final boolean enableAddToNotes)
	{
		super(window, title, variant, isWithinNonParChrXY, humanBuild, PREFERRED_WIDTH, PREFERRED_HEIGHT, enableAddToNotes);
	}


	@Override
	protected
	JXTreeTable createTreeTable(final IAEVariant variant)
	{
		SeqVarAnnotationNode rootNode = new SeqVarAnnotationNode();


		List<IAEClinVar> clinVarRecords = variant.getClinVar();
		// Callers are expected to check shouldDisplay first; an empty record list is rejected here
		// instead of showing an empty tree.
		if (clinVarRecords.isEmpty())
		{
			throw new IllegalArgumentException("SeqVarClinVarPopup: should only pop-up when ClinVar records are available");
		}

		for (IAEClinVar clinVarRecord : clinVarRecords) {
			// figure out the color based on the significance
			InterestLevel interestLevel = ClinvarLabel.calcInterestLevel(clinVarRecord);
			// This color is used for the ID label, significance and review status. Phenotype,
			// allele-specific and allele-origin rows are always drawn in black.
			Color color = SeqVarPopupCellRenderer.colorOf(interestLevel);

			// decide whether this popup should display ClinVar's URL, or not
			String clinVarLabel;
			if (clinVarRecord.hasId()) {	// can link out to ClinVar, based on the accession ID
				String clinVarId = clinVarRecord.getId();

				// try to get the ClinVar URL
				String url = getClinvarUrl(clinVarId);
				// An empty URL means the ID has neither the RCV nor the VCV prefix, so the ID is
				// shown as plain text without a link.
				if (!url.isEmpty()) {
					clinVarLabel = htmlFormat(clinVarId, true, color, url);
				} else {
					clinVarLabel = htmlFormat(clinVarId, true, color);
				}
			} else {	// no IDs defined
				clinVarLabel = htmlFormat("[No ID for this record]", true, color);
			}

			/** create the node of all clinVar Records */
			SeqVarAnnotationNode clinVarNode = new SeqVarAnnotationNode(rootNode, clinVarLabel, false);
			rootNode.add(clinVarNode);

			/** create the child nodes of all clinVarRecords, in the order below */
			List<String> allSignificances = clinVarRecord.getSignificance();
			// Children are added in a fixed order: one row per significance in list order, then
			// review status, phenotype, allele-specific and allele origin. Fields that are null
			// get no row.
			for (String significance : allSignificances) {
				String significanceLabel = htmlFormatPair("Significance", significance, color);
				clinVarNode.add(new SeqVarAnnotationNode(clinVarNode, significanceLabel, false));
			}

			String reviewStatus = clinVarRecord.getReviewStatus();
			if (reviewStatus != null) {
				String reviewStatusLabel = htmlFormatPair("Review Status", reviewStatus, color);
				clinVarNode.add(new SeqVarAnnotationNode(clinVarNode, reviewStatusLabel, false));
			}

			String phenotype = clinVarRecord.getPhenotype();
			if (phenotype != null) {
				String phenotypeLabel = htmlFormatPair("Phenotype", phenotype, Color.BLACK);
				clinVarNode.add(new SeqVarAnnotationNode(clinVarNode, phenotypeLabel, false));
			}

			Boolean isAlleleSpecific = clinVarRecord.getIsAlleleSpecific();
			if (isAlleleSpecific != null) {
				String isAlleleSpecificLabel = htmlFormatPair("isAlleleSpecific", isAlleleSpecific.toString(), Color.BLACK);
				clinVarNode.add(new SeqVarAnnotationNode(clinVarNode, isAlleleSpecificLabel, false));
			}

			String alleleOrigin = clinVarRecord.getAlleleOrigin();
			if (alleleOrigin != null) {
				String alleleOriginLabel = htmlFormatPair("Allele Origin", alleleOrigin, Color.BLACK);
				clinVarNode.add(new SeqVarAnnotationNode(clinVarNode, alleleOriginLabel, false));
			}
		}

		// create the JXTreeTable Component and table column elements
		TreeTableModel treeTableModel = new Model(rootNode, COLUMN_HEADERS, COLUMN_CLASSES, enableCommit);
		JXTreeTable treeTable = new JXTreeTable(treeTableModel);
		treeTable.setSelectionForeground(SELECTION_FOREGROUND_COLOR);
		treeTable.setSelectionBackground(SELECTION_BACKGROUND_COLOR);

		/**
		 * Set if the root node of the model should be visible. If not visible (the default), the root has no graphical representation at all.
		 * If visible, the graphical representation depends on the {@code TreeCellRenderer} it is using.
		 * Default is not visible.
		 */
		treeTable.setRootVisible(false);
		/**
		 * Set null so that the node labels do not have icons on them
		 */
		treeTable.setOpenIcon(null);
		treeTable.setClosedIcon(null);
		treeTable.setLeafIcon(null);

		/**
		 * Initialize the table column elements
		 */
		for (int c = 0; c < N_COLUMNS; c++)
		{
			TableColumn transcriptColumn = treeTable.getColumn(c);
			// COLUMN_WIDTHS must hold at least N_COLUMNS entries, one per header.
			transcriptColumn.setPreferredWidth(COLUMN_WIDTHS[c]);
		}


		// Column 1 is the Boolean "Select" column from COLUMN_HEADERS; the checkbox renderer and
		// editor belong only there.
		TableColumn checkBoxColumn = treeTable.getColumnModel().getColumn(1);
		checkBoxColumn.setCellRenderer(new SeqVarAnnotationCheckBoxRenderer(enableCommit));


		checkBoxColumn.setCellEditor(new SeqVarAnnotationCheckBoxEditor().buildEditor(treeTable));

		/**
		 * Add a mouse listener that opens the ClinVar links in the labels
		 */
		treeTable.addMouseListener(new AnnotationPopup.HtmlAnchorMouseListener(treeTable));

		return treeTable;
	}



	/**
	 * @return base url for given ClinVar RCV or VCV number, or an empty String if the ID is not a usable ClinVar ID
	 */
	public static String getClinvarUrl(final String clinVarId)
	{
		// The prefix match is case-sensitive. "RCV000012345" maps to the base ClinVar path plus
		// the ID, and "VCV000012345" maps to the variation path.
		if (clinVarId.startsWith(RCV_PREFIX))
		{
			return URL_BASE_CLINVAR_RCV + clinVarId;	// valid rcv, so link out to ClinVar's website
		}
		else if (clinVarId.startsWith(VCV_PREFIX))
		{
			return URL_BASE_CLINVAR_VCV + clinVarId;	// valid vcv, so link out to ClinVar's website
		}
		else
		{
			// Just display the clinVarId. This is done by simply not generating a URL
			return "";
		}
	}


	public static boolean shouldDisplay(final IAEVariant variant)
	{
		// A null variant or an empty record list gives false, which matches the precondition of
		// createTreeTable.
		if (variant != null)
		{
			List<IAEClinVar> clinVarRecords = variant.getClinVar();
			if (!clinVarRecords.isEmpty())
			{
				return true;
			}
		}

		return false;
	}
}
