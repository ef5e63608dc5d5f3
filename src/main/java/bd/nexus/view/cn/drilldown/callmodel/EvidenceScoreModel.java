/*
 * Builds three phenotype-related table columns for a sample's calls: phenotype labels, a phenotype
 * significance score, and a per-gene relationship comment. Each column is backed by the gene
 * genome and computed from the genes a call overlaps. The constructor wires all three columns to
 * one shared cache updater, which listens both to the sample info and to transcript selection
 * changes, so the columns refresh together. The score and comment columns share one significance
 * calculator. Its expressivity data is reloaded from the sample info before their caches are
 * invalidated, and score invalidation then notifies the registered SapUpdateListeners.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.common.util.Fun;
import bd.common.util.StringUtil;
import bd.dbentities.io.iae.gson.IAETranscript;
import bd.domainentities.core.Sample;
import bd.nexus.admin.panels.SAPPhenotypes;
import bd.nexus.hpo.HPO;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.Phenotype;
import bd.nexus.hpo.sap.GroupedPhenotypeEventSigCalculator;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.phenotype.PhenotypeSignificanceInfoProvider;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.util.Pair;

public class EvidenceScoreModel {

    private CallDataController controller;
    private SampleInfo sampleInfo;
    private ValuedGenome<String> genes;
    private HPOAccessor acc;
    private CachingGenomeDataColumn<String, String> phenotypesColumn;
    private CachingGenomeDataColumn<String, LowProbFormatVal> sapScoreColumn;
    private CachingGenomeDataColumn<String, String> sapCommentColumn;
    private GroupedPhenotypeEventSigCalculator eventSignificanceCalculator;
    /**
     * Notified in registration order each time the score column's cache is invalidated.
     */
    private ArrayList<SapUpdateListener> sapUpdateListeners = new ArrayList<>();

    public EvidenceScoreModel(HPOAccessor acc, ValuedGenome<String> genes, SampleInfo sampleInfo, CallDataController controller) {
        this.acc = acc;
        this.genes = genes;
        this.sampleInfo = sampleInfo;
        this.controller = controller;
        // Must exist before initColumns runs, because the score and comment combiners and their
        // invalidateCache overrides all read this calculator.
        eventSignificanceCalculator = new GroupedPhenotypeEventSigCalculator(acc);
        initColumns();
    }

    private void initColumns() {
        // Loads the expressivity map up front, so the first score and comment evaluations use the
        // sample's data before any cache invalidation has reloaded it.
        eventSignificanceCalculator.updateSamplePhenotypeExpressivity(sampleInfo.getExpressivityMap());
        sapScoreColumn = makeSapScoreCol();
        sapCommentColumn = makeSapCommentCol();
        phenotypesColumn = makePhenotypeCol();
        // One updater is registered as a weak listener on the sample info, as each column's cache
        // updater, and as a transcript-selection listener. A change from either source therefore
        // reaches all three caches through the same object.
        EvidenceCachingColumnUpdater coordinatedCacheUpdater = new EvidenceCachingColumnUpdater(
                sampleInfo,
                phenotypesColumn, sapScoreColumn, sapCommentColumn,
                controller);
        sampleInfo.addWeakListener(coordinatedCacheUpdater);
        phenotypesColumn.setCacheUpdater(coordinatedCacheUpdater);
        sapScoreColumn.setCacheUpdater(coordinatedCacheUpdater);
        sapCommentColumn.setCacheUpdater(coordinatedCacheUpdater);
        controller.addTranscriptSelectionChangedListener(coordinatedCacheUpdater);
    }

    private CachingGenomeDataColumn<String, String> makePhenotypeCol() {
        // Appends the label of every phenotype the accessor finds for each overlapping gene
        // region, separated by ', '. For example, regions yielding phenotypes A, B and then C
        // produce 'A, B, C', and regions with no phenotypes give an empty string.
        Function<ValuedRegionList<String>, String> geneCombiner = vals -> {
            StringBuffer buffer = new StringBuffer();
            String sep = "";

            for (ValuedRegion x : vals) {
                for (Phenotype t : acc.getPhenotypes(x.getRegion(), genes)) {
                    buffer.append(sep);
                    buffer.append(t.getLabel());
                    sep = ", ";
                }
            }
            return buffer.toString();
        };
        // Phenotype ids are parsed from the sample's phenotypes factor and validated through the
        // accessor before each id is mapped to its Phenotype object.
        final String phenotypesFactor = sampleInfo.getFactor(Sample.PHENOTYPES());
        Set<String> phenotypeIds = HPO.deserializePhenotypeIds(phenotypesFactor);
        acc.validateIdsThrowException(phenotypeIds);
        Set<Phenotype> phenotypes = phenotypeIds.stream().map(acc::get).collect(Collectors.toSet());
        // When the sample has phenotypes, rows with any region related to them sort before rows
        // without. Ties, or an empty phenotype set, fall back to the natural order of the cell
        // text, with nulls last. For example, a related row showing 'Z' sorts before an unrelated
        // row showing 'A'.
        Comparator<SampleCallModel.DataValue<String>> cmp = (o1, o2) -> {
            if (!phenotypes.isEmpty()) {
                boolean b1 = o1.getRegions().stream().anyMatch(r -> acc.isRelatedToPhenotype(r, phenotypes, genes));
                boolean b2 = o2.getRegions().stream().anyMatch(r -> acc.isRelatedToPhenotype(r, phenotypes, genes));
                if (b1) {
                    if (!b2) {
                        return -1;
                    }
                } else if (b2) {
                    return 1;
                }
            }
            String v1 = o1.getValue();
            String v2 = o2.getValue();
            return Comparator.nullsLast(Comparator.<String>naturalOrder()).compare(v1, v2);
        };
        // For structural variants, each region's label string is joined with ';' through
        // joinSvStrings.
        CachingGenomeDataColumn<String, String> result = new CachingGenomeDataColumn<>(
                ColumnIdentifier.PHENOTYPES.getName(),
                controller.getCallTableModel().getSampleCallData(),
                String.class,
                genes,
                geneCombiner,
                cmp,
                GenomeDataColumn::joinSvStrings);
        // Routes both call rows and SV events to the default overlap evaluation against the gene
        // genome. Unlike the score and comment columns, sequence variants are not narrowed to
        // their primary transcript's gene here.
        result.setEvaluator(new GenomeDataColumn.DataColumnEvaluator<String>() {
            @Override
            public String computeForCallDetails(CallDetails callDetails) {
                return result.evaluateOverlaps(callDetails);
            }

            @Override
            public List<String> computeForSvEventDetails(SvEventDetails svDetails) {
                return result.evaluateOverlaps(svDetails);
            }
        });
        return result;
    }

    private CachingGenomeDataColumn<String, String> makeSapCommentCol() {
        // The provider reads the shared significance calculator, so the comment text depends on
        // the expressivity last loaded into it.
        PhenotypeSignificanceInfoProvider infoProvider = new PhenotypeSignificanceInfoProvider(eventSignificanceCalculator, acc);
        // For each distinct gene value, builds a tooltip of that gene's phenotype levels and keeps
        // only non-empty ones as 'gene:tooltip'. The entries are joined with ';'. The local genes
        // set shadows the genome field inside this lambda.
        Function<ValuedRegionList<String>, String> geneCombiner = vals -> {
            Set<String> genes = vals.extractValues();
            List<String> gRelationships = new ArrayList<>();
            for (String g : genes) {
                SAPPhenotypes sapPhenotypes = infoProvider.buildGeneRelationshipInfo(g);
                String gcomment = sapPhenotypes.buildTooltips(",", new Fun<Pair<Integer, List<String>>, String>() {
                    @Override
                    public String eval(Pair<Integer, List<String>> val) {
                        StringBuilder levelBuilder = new StringBuilder();
                        levelBuilder.append("Level ");
                        // The level index is shown one-based, so a pair whose first value is 0 is
                        // rendered as 'Level 1[...]' with the pair's names inside the brackets.
                        levelBuilder.append(val.first + 1);
                        levelBuilder.append("[");
                        levelBuilder.append(StringUtil.separate(val.second, ","));
                        levelBuilder.append("]");
                        return levelBuilder.toString();
                    }
                });
                if (!gcomment.isEmpty()) {
                    gRelationships.add(g + ":" + gcomment);
                }
            }
            return StringUtil.separate(gRelationships, ";");
        };
        CachingGenomeDataColumn<String, String> result = new CachingGenomeDataColumn<String, String>(
                ColumnIdentifier.SAP_COMMENT.getName(),
                controller.getCallTableModel().getSampleCallData(),
                String.class,
                genes,
                geneCombiner,
                null,
                GenomeDataColumn::joinSvStrings
        ) {
            /**
             * Override the invalidate cache method to compute the event
             * significance data when the data changes.  This must occur before
             * the sap comment cache is updated via the coordinated updater.
             */
            @Override
            public void invalidateCache() {
                eventSignificanceCalculator.updateSamplePhenotypeExpressivity(sampleInfo.getExpressivityMap());
                super.invalidateCache();
            }
        };

        // Call rows use getGeneRegions, so a sequence variant contributes only its primary
        // transcript's gene rather than every gene it overlaps.
        result.setEvaluator(new GenomeDataColumn.DataColumnEvaluator<String>() {
            @Override
            public String computeForCallDetails(CallDetails callDetails) {
                return geneCombiner.apply(getGeneRegions(callDetails));
            }

            @Override
            public List<String> computeForSvEventDetails(SvEventDetails svDetails) {
                // Overlaps from all SV regions are merged into one list, so the comment is
                // computed once for the whole event and returned as a single-element list.
                ValuedRegionList<String> geneRegions = getGeneRegions(result, svDetails);
                return Collections.singletonList(geneCombiner.apply(geneRegions));
            }
        });
        return result;
    }

    private CachingGenomeDataColumn<String, LowProbFormatVal> makeSapScoreCol() {
        Function<ValuedRegionList<String>, LowProbFormatVal> geneCombiner = vals -> {
            // A null significance from the calculator yields a null cell rather than a formatted
            // value.
            Double v = eventSignificanceCalculator.getEventSignificance(vals);
            return v != null ? new LowProbFormatVal(v) : null;
        };
        CachingGenomeDataColumn<String, LowProbFormatVal> result =
                new CachingGenomeDataColumn<String, LowProbFormatVal>(
                        ColumnIdentifier.SAP_SCORE.getName(),
                        controller.getCallTableModel().getSampleCallData(),
                        LowProbFormatVal.class,
                        genes,
                        geneCombiner,
                        null,
                        GenomeDataColumn::getFirstVal) {
                    /**
                     * Override the invalidate cache method to compute the event
                     * significance data when the data changes.  This must occur before
                     * the sap score cache is updated via the coordinated updater.
                     */
                    @Override
                    public void invalidateCache() {
                        eventSignificanceCalculator.updateSamplePhenotypeExpressivity(sampleInfo.getExpressivityMap());
                        super.invalidateCache();
                        // Listeners run after super.invalidateCache, once the score cache has been
                        // invalidated and the expressivity reloaded.
                        for (SapUpdateListener l : sapUpdateListeners) {
                            l.sapScoreUpdated();
                        }
                    }
                };
        result.setEvaluator(new GenomeDataColumn.DataColumnEvaluator<LowProbFormatVal>() {
            @Override
            public LowProbFormatVal computeForCallDetails(CallDetails callDetails) {
                return geneCombiner.apply(getGeneRegions(callDetails));
            }

            @Override
            public List<LowProbFormatVal> computeForSvEventDetails(SvEventDetails svDetails) {
                // As in the comment column, every SV region's genes are pooled so that one
                // significance is computed for the whole event.
                ValuedRegionList<String> geneRegions = getGeneRegions(result, svDetails);
                return Collections.singletonList(geneCombiner.apply(geneRegions));
            }
        });
        return result;
    }

    /**
     * Sequence variants map to their primary transcript's gene. Every other call type takes all
     * gene regions overlapping the call's start-to-end span on its chromosome.
     */
    private ValuedRegionList<String> getGeneRegions(CallDetails detail) {
        if (detail.callType == CallDetails.CallType.SEQVAR) {
            // get affected gene from sequence variant
            return getSeqVarAffectedGenes(controller.getOrganism(), detail);

        } else {
            return genes.get(detail.region.chromosome()).getOverlapping(detail.region.start(), detail.region.end());
        }
    }

    /**
     * Builds a list of at most one region: the call's own region tagged with the primary
     * transcript's HGNC symbol. The result is empty when the transcript has no HGNC symbol. The
     * primaryTranscript is dereferenced without a null check.
     */
    public static ValuedRegionList<String> getSeqVarAffectedGenes(OrganismInfo organism, CallDetails detail) {
        IAETranscript transcript = detail.primaryTranscript;
        ValuedRegionListBuilder<String> builder = ValuedRegionLists.create(organism, 1);
        if (transcript.hasHgnc()) {
            builder.add(ValuedRegions.create(detail.region, transcript.getHgnc()));
        }
        return builder.extract();
    }

    /**
     * Concatenates the gene overlaps of every SV region, found through the given column's genome,
     * into one list.
     */
    private ValuedRegionList<String> getGeneRegions(CachingGenomeDataColumn<String, ?> column, SvEventDetails svDetails) {
        ValuedRegionListBuilder<String> builder = ValuedRegionLists.create(svDetails.getOrganism());
        column.findSvEventOverlaps(svDetails).forEach(builder::addAll);
        return builder.extract();
    }

    /**
     * Splits the phenotypes factor on commas and looks each id up through the accessor. A null or
     * blank factor gives an empty set.
     */
    private Set<Phenotype> getPhenotypes() {
        String x = sampleInfo.getFactor(Sample.PHENOTYPES());
        if (x == null || x.trim().length() <= 0) {
            return Collections.emptySet();
        }
        String[] ids = x.split(",");
        Set<Phenotype> result = new HashSet<>();
        for (String id : ids) {
            Phenotype phenotype = acc.get(id);
            result.add(phenotype);
        }
        return result;
    }

    public GenomeDataColumn<String, LowProbFormatVal> getSAPScoreColumn() {
        return sapScoreColumn;
    }

    public GenomeDataColumn<String, String> getSAPCommentColumn() {
        return sapCommentColumn;
    }

    public GenomeDataColumn<String, String> getPhenotypesColumn() {
        return phenotypesColumn;
    }

    /**
     * Added listeners are called on every score cache invalidation.
     */
    public void addSapUpdateListener(SapUpdateListener l) {
        sapUpdateListeners.add(l);
    }

    public interface SapUpdateListener {
        void sapScoreUpdated();
    }
}
