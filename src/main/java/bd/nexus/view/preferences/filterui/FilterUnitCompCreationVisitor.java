/*
 * Builds the on-screen unit component for each node of the filter graph by visitor dispatch. The
 * general pipeline-node and region-match visits first pass the node back into the content-creator
 * visitor to get its settings content, then wrap that content in a FilterUnitComponent or a
 * RegionMatchComponent along with the shared controllers. The per-type overrides take the
 * component returned by the inherited visit method and adjust it: they mark it global or
 * inclusion, or they add a side decorator with an explanatory text. A decorator is added only when
 * the node has more than one linked node in the built-in graph whose pipeline currently has data
 * loaded (or the default) according to the preference tree.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterCoordinationObservers;
import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter;
import bd.nexus.view.cn.drilldown.filter.graph.FilterGraph;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractPipelineNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractRegionMatchFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.ClassificationFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnLinkedSampleFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnWithSnpFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.FilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.PanelFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.PipelineFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarCompoundFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarConsequenceFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarInterestLevelFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarLinkedSampleFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarTypeFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SnpWithSeqVarFilter;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.AbstractNodeVisitor;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.Set;

public class FilterUnitCompCreationVisitor extends AbstractNodeVisitor<FilterUnitComponent>{

	/**
	 * Threshold for side decorators: the neighbour count must be strictly greater than this, so
	 * with 1 a node needs at least two valid neighbours.
	 */
	private static int MIN_NODE_EDGE_FOR_SIDE_DECO = 1;
	
	/**
	 * Visitor that turns a node into its ContentCreator; every component built here gets its
	 * content from it.
	 */
	private FilterContentCreatorVisitor prefActionMaker;
	private NodeBypassController nodeBypassController;
	private NodeInactivationController nodeInactivationController;
	private LockableFilterNodeController nodeLockController;
	private MatchingSampleCountDataManager regionMatchData;
	/**
	 * Passed only to region-match components; default components get nodeBypassController instead.
	 */
	private NodeBypassController bypassIntentController;
	private BuiltinFilter builtinFilter;
	private PrefTree prefTree;
	private ModelFilterCoordinationObservers cursorUpdater;
	
	public FilterUnitCompCreationVisitor(PrefTree prefTree, BuiltinFilter builtinFilter, NodeBypassController bypassController,
			NodeInactivationController nodeInactivationController, LockableFilterNodeController nodeLockController,
			FilterContentCreatorVisitor contentCreatorMaker, MatchingSampleCountDataManager  regionMatchData, 
			NodeBypassController bypassIntentController, ModelFilterCoordinationObservers cursorUpdater){
		super(true);
			
		nodeBypassController = bypassController;
		this.nodeInactivationController = nodeInactivationController;
		this.nodeLockController = nodeLockController;
		this.regionMatchData = regionMatchData;
		this.bypassIntentController = bypassIntentController;
		this.cursorUpdater = cursorUpdater;
		this.builtinFilter = builtinFilter;
		this.prefTree = prefTree;
		this.prefActionMaker = contentCreatorMaker;
	}

	@Override
	public FilterUnitComponent visitAbstractPipelineNode(
			AbstractPipelineNode node) {

		// Double dispatch: the node calls back the matching visit method of the content-creator
		// visitor, which yields the settings content for this exact node type.
		ContentCreator contents = node.accept(prefActionMaker);

		// use a FilterUnitComponent as a default
		FilterUnitComponent unitComp = new FilterUnitComponent(node, contents,
				cursorUpdater, nodeBypassController, nodeInactivationController, nodeLockController);
	
		return unitComp;
	}
	
	@Override
	public FilterUnitComponent visitPanelFilter(PanelFilter node) {
		FilterUnitComponent unitComp = super.visitPanelFilter(node);
		unitComp.setGlobal(true);
		
		return unitComp;
	}

	@Override
	public FilterUnitComponent visitClassificationFilter(ClassificationFilter node) {
		FilterUnitComponent unitComp = super.visitClassificationFilter(node);
		unitComp.setGlobal(true);
		
		return unitComp;
	}

	@Override
	public FilterUnitComponent visitAbstractRegionMatchFilter(
			AbstractRegionMatchFilter<?> node) {

		ContentCreator contents = node.accept(prefActionMaker);

		// Region-match nodes get their own component, which also receives the matching-sample
		// count manager and the bypass-intent controller but not nodeBypassController.
		FilterUnitComponent unitComp = new RegionMatchComponent(node, contents,
				nodeInactivationController, 
				nodeLockController, regionMatchData, bypassIntentController, cursorUpdater);
	
		return unitComp;
	}

	@Override
	public FilterUnitComponent visitCnWithSnpFilter(CnWithSnpFilter node) {
		FilterUnitComponent unitComp = super.visitCnWithSnpFilter(node);
		
		// The two flags mirror the direction checked: outgoing checks pass (false, true), incoming
		// checks pass (true, false).
		if(shouldAddOutgoingSideDeco(node, builtinFilter.getGraph(), prefTree)) {
			unitComp.addSideDecorator(false, true, "CNV events at this stage are used to filter for compound het events in Seq Var filter chain");
		}

		return unitComp;
	}
	
	@Override
	public FilterUnitComponent visitCnLinkedSampleFilter(CnLinkedSampleFilter node) {
		FilterUnitComponent unitComp = super.visitCnLinkedSampleFilter(node);

		if(shouldAddIncomingSideDeco(node, builtinFilter.getGraph(), prefTree)) {
			unitComp.addSideDecorator(true, false, "Filtered SeqVar events are used for this filter");
		}
		
		// The global flag is set after the decorator check, so it is applied whether or not a
		// decorator was added.
		unitComp.setGlobal(true);

		return unitComp;
	}	
	
	@Override
	public FilterUnitComponent visitSnpWithSeqVarFilter(SnpWithSeqVarFilter node) {
		FilterUnitComponent unitComp = super.visitSnpWithSeqVarFilter(node);
		
		if(shouldAddIncomingSideDeco(node, builtinFilter.getGraph(), prefTree)) {
			unitComp.addSideDecorator(true, false, "Uses filtered Seq Var events after the Interest Level stage");
		}

		return unitComp;
	}
	
	@Override
	public FilterUnitComponent visitSeqVarTypeFilter(SeqVarTypeFilter node) {
		FilterUnitComponent unitComp = super.visitSeqVarTypeFilter(node);

		// Type and consequence filters are the only nodes here flagged as inclusion filters.
		unitComp.setInclusion(true);

		return unitComp;
	}

	@Override
	public FilterUnitComponent visitSeqVarConsequenceFilter(SeqVarConsequenceFilter node) {
		FilterUnitComponent unitComp = super.visitSeqVarConsequenceFilter(node);

		unitComp.setInclusion(true);

		return unitComp;
	}

	@Override
	public FilterUnitComponent visitSeqVarInterestLevelFilter(SeqVarInterestLevelFilterNode node) {
		FilterUnitComponent unitComp = super.visitSeqVarInterestLevelFilter(node);
		
		// Same outgoing rule as the CNV-with-SNP stage: the decorator appears only when at least
		// two downstream nodes belong to pipelines with data loaded.
		if(shouldAddOutgoingSideDeco(node, builtinFilter.getGraph(), prefTree)) {
			unitComp.addSideDecorator(false, true, "Variants at this stage are used to filter overlapping Allelic Events");
		}

		return unitComp;
	}

	
	@Override
	public FilterUnitComponent visitSeqVarCompoundFilter(SeqVarCompoundFilter node) {
		FilterUnitComponent unitComp = super.visitSeqVarCompoundFilter(node);

		if(shouldAddIncomingSideDeco(node, builtinFilter.getGraph(), prefTree)) {
			unitComp.addSideDecorator(true, false, "Filtered CNV events are used for this filter");
		}
		
		return unitComp;
	}

	@Override
	public FilterUnitComponent visitSeqVarLinkedSampleFilter(SeqVarLinkedSampleFilter node) {
		FilterUnitComponent unitComp = super.visitSeqVarLinkedSampleFilter(node);
		
		if(shouldAddIncomingSideDeco(node, builtinFilter.getGraph(), prefTree)) {
			unitComp.addSideDecorator(true, false, "Filtered CNV events are used for this filter");
		}
		
		unitComp.setGlobal(true);

		return unitComp;
	}	
	
	/**
	 * Counts the upstream nodes of the given node in the graph, skipping the built-in type
	 * splitter and any node whose pipeline has no loaded data, and returns true when the count
	 * exceeds the threshold. For example, upstream {type splitter, one SeqVar node} gives 1, so
	 * false; adding a CN node while CN data is loaded gives 2, so true.
	 */
	private boolean shouldAddIncomingSideDeco(PipelineFilterNode node, FilterGraph graph, PrefTree prefTree) {
		Set<FilterNode> inputs = graph.getUpstreamNodes(node);
		int validInputCount = 0;

		for(FilterNode input : inputs) {
			// The type splitter feeds many nodes, so it is never counted as an incoming link.
			if(input != builtinFilter.getTypeSplitterFilter() && isAffiliationValid(input, prefTree))
				validInputCount++;
		}

		boolean result = validInputCount > MIN_NODE_EDGE_FOR_SIDE_DECO;

		return result;
	}
	
	/**
	 * Same counting as the incoming check but over downstream nodes, and without excluding the
	 * type splitter.
	 */
	private boolean shouldAddOutgoingSideDeco(PipelineFilterNode node, FilterGraph graph, PrefTree prefTree) {
		Set<FilterNode> outputs = graph.getDownstreamNodes(node);
		int validOutputCount = 0;

		for(FilterNode output : outputs) {
			if(isAffiliationValid(output, prefTree))
				validOutputCount++;
		}

		boolean result = validOutputCount > MIN_NODE_EDGE_FOR_SIDE_DECO;
		
		return result;
	}
	
    /**
     * Decides whether a neighbour counts by looking up which built-in pipeline it belongs to and
     * asking the preference tree whether that data type is loaded or defaulted.
     */
    private boolean isAffiliationValid(FilterNode affiliate, PrefTree prefTree) {
		// Nodes in none of the three pipeline sets count as valid by default.
		boolean result = true;

		// The sets are checked in the order CN, SNP, SeqVar, so a node in more than one set is
		// judged only by the first that contains it.
		if(builtinFilter.getCNPipelineNodes().contains(affiliate)) {
			result = prefTree.hasLoadedCNOrDefault();
		} else if(builtinFilter.getSNPPipelineNodes().contains(affiliate)) {
			result = prefTree.hasLoadedSNPOrDefault();
		} else if(builtinFilter.getSeqVarPipelineNodes().contains(affiliate)) {
			result = prefTree.hasLoadedSNVOrDefault();
		}

		return result;
	}
}
