/*
 * Fills a gene table for one event. Fixed columns are added in the order given. Then one Yes/blank
 * column is added for each given region file that is also one of the symbol tracks. Rows come from
 * the organism's gene regions that overlap any of the event regions, but only genes named in the
 * given array get a row. For each row, the overlap percentage, a breakpoint flag and the region
 * files whose entries name that gene are computed once in makeItem. The cells then read those
 * stored values.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.domainentities.newregions.RegionFile;
import bd.nexus.RegionManager;
import bd.nexus.RegionSymbolTracksByBuild;
import bd.nexus.view.GeneBaseInfo;
import bd.nexus.view.OncologyGeneBaseInfo;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.BrowserControl;

/**
 * Fills a gene table: one row per gene region that the event's regions overlap, with the chosen
 * fixed columns and a column per region list of gene symbols that says whether the list names the
 * gene.
 */
class GeneTableManager {

    /**
     * Constitutional reviews show only name, location and cytoband, without the overlap or
     * breakpoint columns.
     */
    static final List<GeneColumn> CONSTITUTIONAL_GENE_COLUMNS = Arrays.asList(
            GeneColumn.GENE, GeneColumn.LOCATION, GeneColumn.CYTOBAND);

    /**
     * One decimal at most, for example 33.333 gives "33.3" and 100.0 gives "100".
     */
    private static final DecimalFormat PERCENT = new DecimalFormat("0.#");

    private final TableView<GeneColumn.GeneItem> table;
    private final List<GeneColumn> columns;
    private final List<RegionFile> regionFiles;
    private final String[] genes;
    private final List<ChromosomeRegion> eventRegions;
    private final OrganismInfo organism;
    private final RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks;
    private final GeneBaseInfo geneBaseInfo;

    GeneTableManager(TableView<GeneColumn.GeneItem> table, List<GeneColumn> columns, List<RegionFile> regionFiles,
                     String[] genes, List<ChromosomeRegion> eventRegions, OrganismInfo organism,
                     RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks, GeneBaseInfo geneBaseInfo) {
        this.table = table;
        this.columns = columns;
        this.regionFiles = regionFiles;
        this.genes = genes;
        this.eventRegions = eventRegions;
        this.organism = organism;
        this.regionSymbolTracks = regionSymbolTracks;
        this.geneBaseInfo = geneBaseInfo;
    }

    /**
     * Appends columns and rows without clearing them first, so it must be called once on a fresh
     * table.
     */
    void create() {
        table.setPlaceholder(new Label("No genes"));
        for (GeneColumn column : columns) {
            table.getColumns().add(makeColumn(column));
        }
        // With no symbol tracks, no region-list columns are added at all.
        List<RegionFile> symbolFiles = regionSymbolTracks == null ? List.of() : regionSymbolTracks.getRegionFiles();
        for (RegionFile file : regionFiles) {
            // Only files that are symbol tracks get a column. makeItem still checks every given
            // file when it fills listedIn.
            if (symbolFiles.contains(file)) {
                TableColumn<GeneColumn.GeneItem, String> listed = new TableColumn<>(file.name());
                listed.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().isListedIn(file.name()) ? "Yes" : ""));
                table.getColumns().add(listed);
            }
        }
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        // A set, so each gene-name lookup is constant time. Names in the array that no overlapping
        // gene has simply produce no row.
        Set<String> wanted = new HashSet<>(Arrays.asList(genes));
        for (ChromosomeRegion eventRegion : eventRegions) {
            // Each event region is searched on its own, so a gene overlapping two event regions
            // gets two rows, each measured against its own region.
            for (ValuedRegion<String> gene : organism.genes().get(eventRegion.chromosome())
                    .getOverlapping(eventRegion.start(), eventRegion.end())) {
                if (wanted.contains(gene.getValue())) {
                    table.getItems().add(makeItem(gene, eventRegion));
                }
            }
        }
    }

    private GeneColumn.GeneItem makeItem(ValuedRegion<String> gene, ChromosomeRegion eventRegion) {
        ChromosomeRegion geneRegion = gene.getRegion();
        // Overlap uses inclusive ends. Example: gene 1000-1999 with an inclusive length of 1000
        // and event 1500-3000 give an overlap of 1500-1999, so (1999-1500+1)/1000 = 50%.
        double overlapStart = Math.max(geneRegion.start(), eventRegion.start());
        double overlapEnd = Math.min(geneRegion.end(), eventRegion.end());
        // When the regions do not overlap, the max with 0 keeps the percentage at 0 instead of
        // going negative.
        double overlap = 100.0 * Math.max(0, overlapEnd - overlapStart + 1) / geneRegion.inclusiveLength();
        // True only when an event end falls strictly inside the gene, since && binds tighter than
        // ||. Example: gene 1000-1999 and event 1500-3000 give true because 1500 is inside and
        // greater than 1000. Event 500-3000 covers the whole gene and gives false.
        boolean breakpoint = geneRegion.containsPoint(eventRegion.chromosome(), eventRegion.start())
                && eventRegion.start() > geneRegion.start()
                || geneRegion.containsPoint(eventRegion.chromosome(), eventRegion.end())
                && eventRegion.end() < geneRegion.end();
        Set<String> listedIn = new HashSet<>();
        for (RegionFile file : regionFiles) {
            // Loads each region file synchronously for the gene's chromosome and looks only at
            // entries overlapping the gene. This can block the calling thread while a file is
            // read.
            for (ValuedRegion<RegionManager.RegionValue> entry : RegionManager.getInstance().getRegionSynchronous(organism, file)
                    .get(geneRegion.chromosome()).getOverlapping(geneRegion.start(), geneRegion.end())) {
                // The gene counts as listed when an overlapping entry's annotation equals its name
                // exactly. The first match is enough, hence the break.
                if (gene.getValue().equals(entry.getValue().getAnnotation())) {
                    listedIn.add(file.name());
                    break;
                }
            }
        }
        // Clamped to 100 so the stored value never shows above 100%.
        return new GeneColumn.GeneItem(gene.getValue(), geneRegion, Math.min(100, overlap), breakpoint, listedIn);
    }

    /**
     * Each case builds a column that reads its value from the fields GeneItem already holds.
     */
    private TableColumn<GeneColumn.GeneItem, ?> makeColumn(GeneColumn column) {
        switch (column) {
            case GENE: {
                TableColumn<GeneColumn.GeneItem, String> col = new TableColumn<>(column.getTitle());
                col.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().gene));
                // Empty or reused cells clear their graphic; filled cells get a link that opens
                // the gene's page.
                col.setCellFactory(c -> new TableCell<>() {
                    @Override
                    protected void updateItem(String gene, boolean empty) {
                        super.updateItem(gene, empty);
                        if (empty || gene == null) {
                            setGraphic(null);
                        } else {
                            Hyperlink link = new Hyperlink(gene);
                            link.setOnAction(e -> BrowserControl.displayURL(geneUrl(gene)));
                            setGraphic(link);
                        }
                    }
                });
                return col;
            }
            case LOCATION: {
                TableColumn<GeneColumn.GeneItem, String> col = new TableColumn<>(column.getTitle());
                col.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().region.getUnMaskedDisplayString()));
                return col;
            }
            case CYTOBAND: {
                TableColumn<GeneColumn.GeneItem, String> col = new TableColumn<>(column.getTitle());
                col.setCellValueFactory(c -> new ReadOnlyStringWrapper(SampleCallModel.formatAsCytoband(c.getValue().region)));
                return col;
            }
            case OVERLAP: {
                TableColumn<GeneColumn.GeneItem, String> col = new TableColumn<>(column.getTitle());
                col.setCellValueFactory(c -> new ReadOnlyStringWrapper(PERCENT.format(c.getValue().overlapPercent)));
                return col;
            }
            case BREAKPOINT: {
                TableColumn<GeneColumn.GeneItem, Boolean> col = new TableColumn<>(column.getTitle());
                // A Boolean value column, so the cell shows the default text for true or false.
                col.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().breakpoint));
                return col;
            }
            default:
                // Reached only if a constant is added to GeneColumn without a case here.
                throw new IllegalArgumentException(column.name());
        }
    }

    /** Oncology reviews link genes to a cancer gene resource, constitutional reviews to a general one. */
    private String geneUrl(String gene) {
        return geneBaseInfo instanceof OncologyGeneBaseInfo
                ? "https://www.oncokb.org/gene/" + gene
                : "https://www.genecards.org/cgi-bin/carddisp.pl?gene=" + gene;
    }
}
