/*
 * Sets up the oncology variant of the structural-variant detail view. It picks the oncology gene
 * columns, and its gene content is only the gene table. Everything else is inherited unchanged
 * from SvVariantDetails.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.domainentities.newregions.RegionFile;
import bd.kb.RemoteKb;
import bd.nexus.RegionSymbolTracksByBuild;
import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.EvidenceScoreModel;

import java.awt.Window;
import java.util.List;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.scene.Node;
import javafx.scene.layout.VBox;

class SvOncologyVariantDetails extends SvVariantDetails {
	SvOncologyVariantDetails(int modelIndex, CallDataController callDataController,
			GenePhenotypeSignificancePanel genePanel, EvidenceScoreModel evidenceScoreModel,
			SampleDrillDownViewCreator creator, Window window,
			RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks, List<RegionFile> geneTableRegionFiles,
			List<RegionFile> overlapTableRegionFiles, EdtJfxBridge edtJfxBridge, RemoteKb remoteKb) {
		super(modelIndex, callDataController, genePanel, evidenceScoreModel,
				creator, window, regionSymbolTracks, geneTableRegionFiles, overlapTableRegionFiles, edtJfxBridge, remoteKb);
	}

	/**
	 * This column set reaches GeneTableManager when makeGeneTable builds the gene table.
	 */
	@Override
	List<GeneColumn> getIncludedGeneFields() {
		return SvGeneTableManager.ONCOLOGY_GENE_COLUMNS;
	}

	/**
	 * The gene table is wrapped alone in a VBox, with no ClinVar table or table from makeSapTable.
	 */
	@Override
	public Node getGeneContent(String[] genes, ReadOnlyDoubleProperty widthProperty) {
		return new VBox(makeGeneTable(genes, widthProperty));
	}

}
