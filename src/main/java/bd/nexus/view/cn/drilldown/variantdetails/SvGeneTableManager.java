/*
 * Gene table manager for structural variant events that adds no behavior of its own. It passes
 * everything to GeneTableManager and offers two fixed column lists, one per test type, for callers
 * to choose from.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.domainentities.newregions.RegionFile;
import bd.nexus.RegionSymbolTracksByBuild;
import bd.nexus.view.GeneBaseInfo;

import java.util.Arrays;
import java.util.List;

import javafx.scene.control.TableView;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * The gene table of a structural variant, whose regions can cover genes in part: it shows how
 * much of each gene is covered and whether a breakpoint falls in it.
 */
class SvGeneTableManager extends GeneTableManager {

    /**
     * Column list for constitutional samples. It shows cytoband and overlap where the oncology
     * list shows location.
     */
    static final List<GeneColumn> CONSTITUTIONAL_GENE_COLUMNS = Arrays.asList(
            GeneColumn.GENE, GeneColumn.CYTOBAND, GeneColumn.OVERLAP, GeneColumn.BREAKPOINT);

    /**
     * Oncology column list: location takes the place of both cytoband and overlap, and breakpoint
     * stays last.
     */
    static final List<GeneColumn> ONCOLOGY_GENE_COLUMNS = Arrays.asList(
            GeneColumn.GENE, GeneColumn.LOCATION, GeneColumn.BREAKPOINT);

    /**
     * The table must be empty of columns on entry only as far as GeneTableManager requires; this
     * constructor itself does nothing beyond forwarding.
     */
    SvGeneTableManager(TableView<GeneColumn.GeneItem> table, List<GeneColumn> columns, List<RegionFile> regionFiles,
                       String[] genes, List<ChromosomeRegion> eventRegions, OrganismInfo organism,
                       RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks, GeneBaseInfo geneBaseInfo) {
        super(table, columns, regionFiles, genes, eventRegions, organism, regionSymbolTracks, geneBaseInfo);
    }
}
