/*
 * Sets up the constitutional variant of the structural-variant detail view. It picks the
 * constitutional gene columns, and its gene content is the shared gene-plus-SAP layout from
 * getGeneAndSapTablesContent. Everything else is inherited unchanged from SvVariantDetails.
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

class SvConstitutionalVariantDetails extends SvVariantDetails {
	SvConstitutionalVariantDetails(int modelIndex, CallDataController callDataController,
			GenePhenotypeSignificancePanel genePanel, EvidenceScoreModel evidenceScoreModel,
			SampleDrillDownViewCreator creator, Window window,
			RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks, List<RegionFile> geneTableRegionFiles,
			List<RegionFile> overlapTableRegionFiles, EdtJfxBridge edtJfxBridge, RemoteKb remoteKb) {
		super(modelIndex, callDataController, genePanel, evidenceScoreModel,
				creator, window, regionSymbolTracks, geneTableRegionFiles, overlapTableRegionFiles, edtJfxBridge, remoteKb);
	}

	/**
	 * This column set reaches the gene table through the inherited table-building code.
	 */
	@Override
	List<GeneColumn> getIncludedGeneFields() {
		return SvGeneTableManager.CONSTITUTIONAL_GENE_COLUMNS;
	}

	/**
	 * Unlike the oncology subclass, this one shows the table from makeSapTable under the gene
	 * table.
	 */
	@Override
	public Node getGeneContent(String[] genes, ReadOnlyDoubleProperty widthProperty) {
		return getGeneAndSapTablesContent(genes, widthProperty);
	}

}
