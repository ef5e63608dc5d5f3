/*
 * Builds and runs the fixed event filter graph of a sample review. The constructor creates every
 * step and registers it under its NodeIdentifier with add. It wires each type's steps in order
 * from the type splitter to the collector with chain, and links steps across chains with
 * correlate. The setters and applyPreferences then hand data and settings to the steps. filter
 * runs the graph over all model indexes and reads the collector's include output. Each step is
 * held both in nodes, keyed by identifier, and in its chain's list, in chain order.
 */
package bd.nexus.view.cn.drilldown.filter.graph;

import bd.nexus.RegionManager;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.callmodel.FilterSampleCallModel;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractCorrelationFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractLinkedSampleFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractPipelineNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractRegionMatchFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractSampleFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.ClassificationFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.ClinVarClassificationFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnConfScoreFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnEventFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnLinkedSampleFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnSizeFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnVcfFilterTagFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnWithSnpFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.FilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.PanelFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.PipelineFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.PreferenceControlledNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.RegionMatchFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarCompoundFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarConsequenceFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarFrequencyFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarInterestLevelFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarLinkedSampleFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarPopFreqAndQualityFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarPredictorFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarTypeFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarZygosityFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.SnpEventFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SnpSizeFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SnpWithCnFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SnpWithSeqVarFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SvEventFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.SvPcntBngFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SvQualityFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SvRegionMatchFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SvSizeFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SvVafFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SvVcfFilterTagFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.TaggingPipelineNode;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.BypassPreference;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.preferences.EventFilterPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * The event filter graph of a sample review. The type splitter sends each event to the chain of
 * its type (copy number, allelic, sequence variant, SV); each chain runs its steps in order, some
 * steps reading the shown events of another chain, and the events leaving the last step of each
 * chain, with those a tagging step marked SHOW, are the shown events.
 */
public class BuiltinFilter {

    /**
     * Identifies each step of the graph, and its label becomes the step's name. Labels repeat
     * across chains (four steps are named "Gene Panel"), so the identifier, not the name, tells
     * steps apart.
     */
    public enum NodeIdentifier {
        CN_VCF_FILTER_TAG("VCF Filter Tags"),
        CN_PANEL("Gene Panel"),
        CN_CLASSIFICATION("Classification"),
        CN_EVENT_TYPE("Event Type"),
        CN_SIZE("Size"),
        CN_CONFIDENCE_SCORE("Significance"),
        CN_WITH_SNP("Allelic Event Overlap"),
        CN_LINKED_SAMPLE("Linked Samples"),
        CN_REGION_MATCH("Similar Cases"),
        SNP_PANEL("Gene Panel"),
        SNP_CLASSIFICATION("Classification"),
        SNP_EVENT_TYPE("Event Type"),
        SNP_SIZE("Size"),
        SNP_WITH_CN("Copy Number Overlap"),
        SNP_WITH_SEQVAR("Seq Var Overlap"),
        SNP_REGION_MATCH("Similar Cases"),
        SEQVAR_PANEL("Gene Panel"),
        SEQVAR_CLINVAR_CLASSIFICATION("ClinVar Classification"),
        SEQVAR_CLASSIFICATION("Classification"),
        SEQVAR_EVENT_TYPE("Variant Type"),
        SEQVAR_EVENT_CONSEQUENCE("Consequence"),
        SEQVAR_ZYGOSITY("Zygosity"),
        SEQVAR_FREQUENCY("Read Frequency"),
        SEQVAR_POP_FREQ_AND_QUALITY("Population Frequency and Quality"),
        SEQVAR_INTEREST_LEVEL("Interest Level"),
        SEQVAR_PREDICTOR("In Silico Predictors"),
        SEQVAR_COMPOUND_EVENT("Compound Heterozygous"),
        SEQVAR_LINKED_SAMPLE("Linked Samples"),
        SEQVAR_REGION_MATCH("Similar Cases"),
        SV_VCF_FILTER_TAG("VCF Filter Tags"),
        SV_PANEL("Gene Panel"),
        SV_CLASSIFICATION("Classification"),
        SV_EVENT_TYPE("Event Type"),
        SV_SIZE("Size"),
        SV_QUALITY("Quality"),
        SV_VAF("Variant Allele Fraction"),
        SV_PCNT_BNG("Control Database Frequency"),
        SV_REGION_MATCH("Similar Cases");

        private final String label;

        NodeIdentifier(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * The name of the preference that records which steps are bypassed.
     */
    private static final String BYPASS_PREFERENCE = "Node Bypass";

    /**
     * Sends each event index to the output named after its call type, for the shown types only.
     */
    private static final class TypeSplitter extends AbstractSampleFilterNode {
        /**
         * All types are shown at first; applyPreferences replaces this with the preference tree's
         * visible types.
         */
        private Set<CallDetails.CallType> visibleTypes = EnumSet.allOf(CallDetails.CallType.class);

        @Override
        public Map<String, List<Integer>> filter(Map<String, List<Integer>> inputs) {
            // Every call type gets an output list, which stays empty when the type is hidden or
            // has no events.
            Map<String, List<Integer>> output = new HashMap<>();
            for (CallDetails.CallType type : CallDetails.CallType.values()) {
                output.put(type.name(), new ArrayList<>());
            }
            for (int index : inputs.get(PipelineFilterNode.INPUT)) {
                FilterSampleCallModel model = getModel();
                // SV events are recognised through the model rather than through the detail's call
                // type, so an event the model marks as SV goes to the SV chain whatever its
                // callType says.
                CallDetails.CallType type = model.isSvEvent(index) ? CallDetails.CallType.SV : model.getDetail(index).callType;
                if (visibleTypes.contains(type)) {
                    output.get(type.name()).add(index);
                }
            }
            return output;
        }

        @Override
        public <T> T accept(NodeVisitor<T> visitor) {
            return visitor.visitAbstractSampleFilterNode(this);
        }
    }

    /**
     * Gathers the shown events of every chain.
     */
    private static final class Collector extends AbstractFilterNode {
        @Override
        public Map<String, List<Integer>> filter(Map<String, List<Integer>> inputs) {
            // Every chain end and every SHOW output connects to this one INPUT, so the list here
            // is whatever the graph delivers for all of them together. With no list at all, the
            // result is an empty list.
            List<Integer> shown = inputs.get(PipelineFilterNode.INPUT);
            return Collections.singletonMap(PipelineFilterNode.INCLUDE, shown == null ? new ArrayList<>() : shown);
        }

        @Override
        public <T> T accept(NodeVisitor<T> visitor) {
            return visitor.visitAbstractFilterNode(this);
        }
    }

    private final FilterSampleCallModel model;
    private final FilterGraph graph = new FilterGraph();
    private final TypeSplitter typeSplitter = new TypeSplitter();
    private final Collector collector = new Collector();
    /**
     * Holds every step by identifier. A linked sample step that was left out has no entry.
     */
    private final Map<NodeIdentifier, AbstractPipelineNode> nodes = new EnumMap<>(NodeIdentifier.class);
    /**
     * Each chain's steps in the order events pass through them, as returned by the pipeline
     * getters.
     */
    private final List<AbstractPipelineNode> cnNodes = new ArrayList<>();
    private final List<AbstractPipelineNode> snpNodes = new ArrayList<>();
    private final List<AbstractPipelineNode> seqVarNodes = new ArrayList<>();
    private final List<AbstractPipelineNode> svNodes = new ArrayList<>();

    /**
     * @param includeLinkedSampleFilters whether the chains get the linked sample steps (a proband
     *                                   with linked parents)
     */
    public BuiltinFilter(FilterSampleCallModel model, OrganismInfo organism, boolean includeLinkedSampleFilters) {
        this.model = model;
        typeSplitter.setName("Event Types");
        collector.setName("Shown Events");
        typeSplitter.setModel(model);

        // These three steps need the organism before they are added to their chain.
        SeqVarInterestLevelFilterNode interestLevel = new SeqVarInterestLevelFilterNode();
        interestLevel.setOrganismInfo(organism);
        SeqVarPredictorFilter predictor = new SeqVarPredictorFilter();
        predictor.setOrganismInfo(organism);
        SeqVarCompoundFilter compound = new SeqVarCompoundFilter();
        compound.setOrganismInfo(organism);

        // A null argument, the linked sample step when it is left out, is skipped by chain, so the
        // step before it connects straight to the step after it.
        chain(cnNodes, CallDetails.CallType.CN,
            add(NodeIdentifier.CN_VCF_FILTER_TAG, new CnVcfFilterTagFilterNode()),
            add(NodeIdentifier.CN_PANEL, new PanelFilter()),
            add(NodeIdentifier.CN_CLASSIFICATION, new ClassificationFilter()),
            add(NodeIdentifier.CN_EVENT_TYPE, new CnEventFilter()),
            add(NodeIdentifier.CN_SIZE, new CnSizeFilter()),
            add(NodeIdentifier.CN_CONFIDENCE_SCORE, new CnConfScoreFilterNode()),
            add(NodeIdentifier.CN_WITH_SNP, new CnWithSnpFilter()),
            includeLinkedSampleFilters ? add(NodeIdentifier.CN_LINKED_SAMPLE, linked(new CnLinkedSampleFilter(), organism)) : null,
            add(NodeIdentifier.CN_REGION_MATCH, new RegionMatchFilter(EventFilterPref.CN_REGION_MATCH_MAX_FREQUENCY_ID, EventFilterPref.CN_REGION_MATCH_MAX_COUNT_ID)));
        chain(snpNodes, CallDetails.CallType.SNP,
            add(NodeIdentifier.SNP_PANEL, new PanelFilter()),
            add(NodeIdentifier.SNP_CLASSIFICATION, new ClassificationFilter()),
            add(NodeIdentifier.SNP_EVENT_TYPE, new SnpEventFilter()),
            add(NodeIdentifier.SNP_SIZE, new SnpSizeFilter()),
            add(NodeIdentifier.SNP_WITH_CN, new SnpWithCnFilter()),
            add(NodeIdentifier.SNP_WITH_SEQVAR, new SnpWithSeqVarFilter()),
            add(NodeIdentifier.SNP_REGION_MATCH, new RegionMatchFilter(EventFilterPref.SNP_REGION_MATCH_MAX_FREQUENCY_ID, EventFilterPref.SNP_REGION_MATCH_MAX_COUNT_ID)));
        chain(seqVarNodes, CallDetails.CallType.SEQVAR,
            add(NodeIdentifier.SEQVAR_PANEL, new PanelFilter()),
            add(NodeIdentifier.SEQVAR_CLINVAR_CLASSIFICATION, new ClinVarClassificationFilter()),
            add(NodeIdentifier.SEQVAR_CLASSIFICATION, new ClassificationFilter()),
            add(NodeIdentifier.SEQVAR_EVENT_TYPE, new SeqVarTypeFilter()),
            add(NodeIdentifier.SEQVAR_EVENT_CONSEQUENCE, new SeqVarConsequenceFilter()),
            add(NodeIdentifier.SEQVAR_ZYGOSITY, new SeqVarZygosityFilterNode()),
            add(NodeIdentifier.SEQVAR_FREQUENCY, new SeqVarFrequencyFilter()),
            add(NodeIdentifier.SEQVAR_POP_FREQ_AND_QUALITY, new SeqVarPopFreqAndQualityFilterNode()),
            add(NodeIdentifier.SEQVAR_INTEREST_LEVEL, interestLevel),
            add(NodeIdentifier.SEQVAR_PREDICTOR, predictor),
            add(NodeIdentifier.SEQVAR_COMPOUND_EVENT, compound),
            includeLinkedSampleFilters ? add(NodeIdentifier.SEQVAR_LINKED_SAMPLE, linked(new SeqVarLinkedSampleFilter(), organism)) : null,
            add(NodeIdentifier.SEQVAR_REGION_MATCH, new RegionMatchFilter(EventFilterPref.SEQVAR_REGION_MATCH_MAX_FREQUENCY_ID, EventFilterPref.SEQVAR_REGION_MATCH_MAX_COUNT_ID)));
        chain(svNodes, CallDetails.CallType.SV,
            add(NodeIdentifier.SV_VCF_FILTER_TAG, new SvVcfFilterTagFilterNode()),
            add(NodeIdentifier.SV_PANEL, new PanelFilter()),
            add(NodeIdentifier.SV_CLASSIFICATION, new ClassificationFilter()),
            add(NodeIdentifier.SV_EVENT_TYPE, new SvEventFilterNode()),
            add(NodeIdentifier.SV_SIZE, new SvSizeFilter()),
            add(NodeIdentifier.SV_QUALITY, new SvQualityFilter()),
            add(NodeIdentifier.SV_VAF, new SvVafFilter()),
            add(NodeIdentifier.SV_PCNT_BNG, new SvPcntBngFilter()),
            add(NodeIdentifier.SV_REGION_MATCH, new SvRegionMatchFilter()));

        // Steps reading the shown events of another chain, at the stage named here.
        correlate(NodeIdentifier.SNP_SIZE, NodeIdentifier.CN_WITH_SNP);
        // Each correlate call feeds the first step's passed events into the second step's
        // correlated input. Here copy number events leaving the significance step reach the
        // allelic chain's copy number overlap step.
        correlate(NodeIdentifier.CN_CONFIDENCE_SCORE, NodeIdentifier.SNP_WITH_CN);
        correlate(NodeIdentifier.SEQVAR_INTEREST_LEVEL, NodeIdentifier.SNP_WITH_SEQVAR);
        // The compound heterozygous step reads copy number events as they leave the allelic event
        // overlap step.
        correlate(NodeIdentifier.CN_WITH_SNP, NodeIdentifier.SEQVAR_COMPOUND_EVENT);
        // The linked sample steps exist only when they are included, so their correlations are
        // wired only then; otherwise nodes would hold no step for them.
        if (includeLinkedSampleFilters) {
            correlate(NodeIdentifier.SEQVAR_INTEREST_LEVEL, NodeIdentifier.CN_LINKED_SAMPLE);
            correlate(NodeIdentifier.CN_WITH_SNP, NodeIdentifier.SEQVAR_LINKED_SAMPLE);
        }
    }

    /**
     * Gives a linked sample step its organism and returns it, so it can be created inline within
     * the chain arguments.
     */
    private static AbstractLinkedSampleFilter linked(AbstractLinkedSampleFilter node, OrganismInfo organism) {
        node.setOrganismInfo(organism);
        return node;
    }

    /**
     * Names the step with its identifier's label, gives it the model and registers it. It returns
     * the step so that the calls can be written directly as chain arguments.
     */
    private AbstractPipelineNode add(NodeIdentifier id, AbstractPipelineNode node) {
        node.setName(id.getLabel());
        node.setModel(model);
        nodes.put(id, node);
        return node;
    }

    /**
     * Connects the splitter output named after the type to the first step's input, then each
     * step's INCLUDE output to the next step's input, and the last INCLUDE to the collector. A
     * tagging step also sends its SHOW output straight to the collector, so events it marks as
     * shown are gathered even if later steps drop them. For example, steps A, null, B give
     * splitter CN → A, A INCLUDE → B, and B INCLUDE → collector.
     */
    private void chain(List<AbstractPipelineNode> chainNodes, CallDetails.CallType type, AbstractPipelineNode... steps) {
        FilterNode previous = typeSplitter;
        String previousOutput = type.name();
        for (AbstractPipelineNode step : steps) {
            if (step == null) {
                continue;
            }
            chainNodes.add(step);
            graph.connect(previous, previousOutput, step, PipelineFilterNode.INPUT);
            if (step instanceof TaggingPipelineNode) {
                graph.connect(step, TaggingPipelineNode.SHOW, collector, PipelineFilterNode.INPUT);
            }
            previous = step;
            previousOutput = PipelineFilterNode.INCLUDE;
        }
        // If every step was null, this joins the splitter's type output straight to the collector.
        graph.connect(previous, previousOutput, collector, PipelineFilterNode.INPUT);
    }

    private void correlate(NodeIdentifier source, NodeIdentifier target) {
        // The source's passed events go to the target's CORRELATED input rather than its main
        // input, so the target's own chain input stays as chain wired it.
        graph.connect(nodes.get(source), PipelineFilterNode.INCLUDE, nodes.get(target), AbstractCorrelationFilter.CORRELATED);
    }

    public FilterGraph getGraph() {
        return graph;
    }

    public FilterNode getTypeSplitterFilter() {
        return typeSplitter;
    }

    /**
     * The pipeline getters return views that callers cannot change, in chain order, and the views
     * reflect this object's lists.
     */
    public List<AbstractPipelineNode> getCNPipelineNodes() {
        return Collections.unmodifiableList(cnNodes);
    }

    public List<AbstractPipelineNode> getSNPPipelineNodes() {
        return Collections.unmodifiableList(snpNodes);
    }

    public List<AbstractPipelineNode> getSeqVarPipelineNodes() {
        return Collections.unmodifiableList(seqVarNodes);
    }

    public List<AbstractPipelineNode> getSvPipelineNodes() {
        return Collections.unmodifiableList(svNodes);
    }

    /**
     * The identifier of a step of this graph, or null for any other node.
     */
    public NodeIdentifier getNodeIdentifier(FilterNode node) {
        // Steps are compared by reference, so only the exact instance registered here matches; the
        // scan covers at most the 38 identifiers.
        for (Map.Entry<NodeIdentifier, AbstractPipelineNode> entry : nodes.entrySet()) {
            if (entry.getValue() == node) {
                return entry.getKey();
            }
        }
        return null;
    }

    public void setPanelEvaluator(IntPredicate inPanel) {
        // The same predicate goes to all four panel steps, which are always present because only
        // the linked sample steps are optional.
        for (NodeIdentifier id : EnumSet.of(NodeIdentifier.CN_PANEL, NodeIdentifier.SNP_PANEL, NodeIdentifier.SEQVAR_PANEL, NodeIdentifier.SV_PANEL)) {
            ((PanelFilter) nodes.get(id)).setPanelEvaluator(inPanel);
        }
    }

    public void setRegionMatchData(MatchingSampleCountDataManager regionMatchData) {
        // Every step that is an AbstractRegionMatchFilter gets the same manager, whatever chain it
        // belongs to.
        for (AbstractPipelineNode node : nodes.values()) {
            if (node instanceof AbstractRegionMatchFilter) {
                ((AbstractRegionMatchFilter<?>) node).setRegionMatchData(regionMatchData);
            }
        }
    }

    /**
     * @param regionData region lists by name, those of SeqVarZygosityFilterNode.RELEVANT_REGIONS
     *                   among them
     */
    public void setRegionData(Map<String, ValuedGenome<RegionManager.RegionValue>> regionData) {
        ((SeqVarZygosityFilterNode) nodes.get(NodeIdentifier.SEQVAR_ZYGOSITY)).setRegionData(regionData);
        // Linked sample steps get the region data too when they are present; when they are left
        // out, this loop finds none.
        for (AbstractPipelineNode node : nodes.values()) {
            if (node instanceof AbstractLinkedSampleFilter) {
                ((AbstractLinkedSampleFilter) node).setRegionData(regionData);
            }
        }
    }

    /**
     * Hands the filter preferences of the tree to the steps: their settings, which steps are
     * bypassed and which event types are shown.
     */
    public void applyPreferences(PrefTree prefTree) {
        // Preferences are looked up by name. A name a step asks for that the tree lacks leaves
        // that setting of the step as it was.
        Map<String, EventFilterPreference> prefsByName = prefTree.getEventFilterPreferencesByName();
        for (AbstractPipelineNode node : nodes.values()) {
            if (node instanceof PreferenceControlledNode) {
                PreferenceControlledNode controlled = (PreferenceControlledNode) node;
                for (String name : controlled.getPreferenceNames()) {
                    EventFilterPreference<?> pref = prefsByName.get(name);
                    if (pref != null) {
                        controlled.setPreference(name, pref);
                    }
                }
            }
        }
        // Every step's bypass flag is set again on each call. With no bypass preference, or one
        // that is not a BypassPreference, all steps run.
        EventFilterPreference<?> bypass = prefsByName.get(BYPASS_PREFERENCE);
        for (Map.Entry<NodeIdentifier, AbstractPipelineNode> entry : nodes.entrySet()) {
            entry.getValue().setBypassed(bypass instanceof BypassPreference && ((BypassPreference) bypass).isBypassed(entry.getKey()));
        }
        // The new visible types take effect on the next call to filter.
        typeSplitter.visibleTypes = prefTree.getVisibleEventTypes();
    }

    /**
     * @return the model indexes of the shown events, in increasing order
     */
    public List<Integer> filter() {
        // Every model index enters the type splitter, which drops the hidden types.
        List<Integer> all = new ArrayList<>(model.getCount());
        for (int index = 0; index < model.getCount(); index++) {
            all.add(index);
        }
        Map<FilterNode, Map<String, List<Integer>>> inputs = new LinkedHashMap<>();
        inputs.put(typeSplitter, Collections.singletonMap(PipelineFilterNode.INPUT, all));
        // Runs the graph from the splitter's input and takes the collector's INCLUDE list.
        return graph.run(inputs).get(collector).get(PipelineFilterNode.INCLUDE);
    }

    /**
     * True when a panel step that is not bypassed shows only the events of a selected panel.
     */
    public boolean isFilteringByPanel() {
        for (NodeIdentifier id : EnumSet.of(NodeIdentifier.CN_PANEL, NodeIdentifier.SNP_PANEL, NodeIdentifier.SEQVAR_PANEL, NodeIdentifier.SV_PANEL)) {
            AbstractPipelineNode panel = nodes.get(id);
            // mightFilterEvents is asked only of panel steps that run, so a bypassed panel step
            // never counts.
            if (!panel.isBypassed() && panel.mightFilterEvents()) {
                return true;
            }
        }
        return false;
    }
}
