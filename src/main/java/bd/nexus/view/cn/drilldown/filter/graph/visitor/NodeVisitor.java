/*
 * A visitor over the node types of the filter graph. Each node's accept calls the one visit method
 * for its class and returns what the visitor returns, so an implementation computes a result of
 * type T per node without type checks. There are methods for the abstract base types as well as
 * for the concrete filters. A node reaches the method its own accept names:
 * SeqVarZygosityFilterNode reaches visitSeqVarZygosityFilter, and SvVcfFilterTagFilterNode reaches
 * its own method rather than visitVcfFilterTagFilterNode. Adding a node type means adding a method
 * here, which every implementation must then provide.
 */
package bd.nexus.view.cn.drilldown.filter.graph.visitor;

import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractCallDetailsFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractCorrelationFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractDetailsFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractLinkedSampleFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractPipelineNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractRegionMatchFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractSampleFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractSvDetailsFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.ClassificationFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.ClinVarClassificationFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnConfScoreFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnEventFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnLinkedSampleFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnSizeFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnVcfFilterTagFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnWithSnpFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.EventOverlapFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.PanelFilter;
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
import bd.nexus.view.cn.drilldown.filter.graph.node.SvSizeFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SvVafFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SvVcfFilterTagFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.VcfFilterTagFilterNode;

/**
 * T is the result of each visit; a visitor that only acts on nodes can use Void and return null.
 */
public interface NodeVisitor<T> {

    /**
     * Base-type methods are reached only by nodes whose accept calls them; a subclass with its own
     * accept bypasses them, so any shared handling must be forwarded by the implementation.
     */
    T visitAbstractFilterNode(AbstractFilterNode node);

    T visitAbstractSampleFilterNode(AbstractSampleFilterNode node);

    T visitAbstractPipelineNode(AbstractPipelineNode node);

    T visitAbstractCallDetailsFilterNode(AbstractCallDetailsFilterNode node);

    T visitAbstractSvDetailsFilterNode(AbstractSvDetailsFilterNode node);

    T visitAbstractCorrelationFilter(AbstractCorrelationFilter node);

    /**
     * SnpWithCnFilter and SnpWithSeqVarFilter extend EventOverlapFilter, but their accept methods
     * call visitSnpWithCnFilter and visitSnpWithSeqVarFilter, so this method is not reached for
     * them.
     */
    T visitEventOverlapFilter(EventOverlapFilter node);

    /**
     * The wildcard lets one method serve region-match filters of any type argument.
     */
    T visitAbstractRegionMatchFilter(AbstractRegionMatchFilter<?> node);

    T visitPanelFilter(PanelFilter node);

    T visitClassificationFilter(ClassificationFilter node);

    T visitCnEventFilter(CnEventFilter node);

    T visitCnSizeFilter(CnSizeFilter node);

    T visitCnConfScoreFilter(CnConfScoreFilterNode node);

    T visitCnWithSnpFilter(CnWithSnpFilter node);

    T visitSnpEventFilter(SnpEventFilter node);

    T visitSnpSizeFilter(SnpSizeFilter node);

    T visitSnpWithCnFilter(SnpWithCnFilter node);

    T visitSnpWithSeqVarFilter(SnpWithSeqVarFilter node);

    T visitAbstractLinkedSampleFilter(AbstractLinkedSampleFilter node);

    T visitCnLinkedSampleFilter(CnLinkedSampleFilter node);

    T visitSeqVarLinkedSampleFilter(SeqVarLinkedSampleFilter node);

    T visitSeqVarTypeFilter(SeqVarTypeFilter node);

    T visitSeqVarConsequenceFilter(SeqVarConsequenceFilter node);

    /**
     * The method name drops the Node suffix of the class; SeqVarZygosityFilterNode.accept calls
     * this method.
     */
    T visitSeqVarZygosityFilter(SeqVarZygosityFilterNode node);

    T visitSeqVarFrequencyFilter(SeqVarFrequencyFilter node);

    T visitSeqVarInterestLevelFilter(SeqVarInterestLevelFilterNode node);

    T visitSeqVarPredictorFilter(SeqVarPredictorFilter node);

    T visitSeqVarCompoundFilter(SeqVarCompoundFilter node);

    /**
     * The method name shortens Quality to Qual and drops the Node suffix.
     */
    T visitSeqVarPopFreqAndQualFilter(SeqVarPopFreqAndQualityFilterNode node);

    T visitClinVarClassificationFilter(ClinVarClassificationFilter node);

    /**
     * The wildcard lets one method serve details filters of any details type.
     */
    T visitAbstractDetailsFilterNode(AbstractDetailsFilterNode<?> node);

    /**
     * VcfFilterTagFilterNode.accept calls this method, but SvVcfFilterTagFilterNode overrides
     * accept to call visitSvVcfFilterTagFilterNode instead, so this method does not see SV tag
     * filters.
     */
    T visitVcfFilterTagFilterNode(VcfFilterTagFilterNode<?> node);

    T visitCnVcfFilterTagFilterNode(CnVcfFilterTagFilterNode node);

    T visitSvVcfFilterTagFilterNode(SvVcfFilterTagFilterNode node);

    T visitSvQualityFilter(SvQualityFilter node);

    T visitSvPcntBngFilter(SvPcntBngFilter node);

    /**
     * Unlike most of the methods around it, this name keeps the Node suffix of SvEventFilterNode.
     */
    T visitSvEventFilterNode(SvEventFilterNode node);

    T visitSvSizeFilter(SvSizeFilter node);

    T visitSvVafFilter(SvVafFilter node);
}
