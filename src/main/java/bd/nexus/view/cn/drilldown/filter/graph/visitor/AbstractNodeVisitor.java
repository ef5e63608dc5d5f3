/*
 * Gives a default for every NodeVisitor method, so a concrete visitor overrides only the node
 * kinds it cares about. With callsParentVisitor false, any method not overridden returns null.
 * With it true, each method forwards the node to the method for a more general node kind, and the
 * chain climbs until it meets an overridden method or reaches visitAbstractFilterNode, which
 * returns null. The forwarding thus encodes a hierarchy: overriding visitAbstractPipelineNode with
 * the flag true catches every node except those entering at visitAbstractSampleFilterNode or
 * visitAbstractFilterNode.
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

public class AbstractNodeVisitor<T> implements NodeVisitor<T> {
    /**
     * Fixed at construction; decides for every method below whether an unhandled node is passed up
     * to its more general visit method or answered with null.
     */
    private final boolean callsParentVisitor;
    /**
     * Pass true when an override of a general method should also cover the more specific node
     * kinds beneath it; pass false when only exactly overridden methods should produce results.
     */
    public AbstractNodeVisitor(boolean callsParentVisitor) {
        this.callsParentVisitor = callsParentVisitor;
    }

    /**
     * Top of every forwarding chain; nothing delegates further, so without an override here any
     * chain that is not intercepted ends in null.
     */
    @Override
    public T visitAbstractFilterNode(AbstractFilterNode node) {
        return null;
    }

    /**
     * One level below the top: forwards to visitAbstractFilterNode.
     */
    @Override
    public T visitAbstractSampleFilterNode(AbstractSampleFilterNode node) {
        if(callsParentVisitor) {
            return visitAbstractFilterNode(node);
        }
        return null;
    }

    /**
     * Every chain except the top two passes through here, which makes this the usual place to
     * catch all pipeline nodes at once.
     */
    @Override
    public T visitAbstractPipelineNode(AbstractPipelineNode node) {
        if(callsParentVisitor) {
            return visitAbstractSampleFilterNode(node);
        }
        return null;
    }

    /**
     * Call-details nodes join the generic details level, so visitSnpSizeFilter, for example, runs
     * call details, details, pipeline, sample filter, then filter node.
     */
    @Override
    public T visitAbstractCallDetailsFilterNode(AbstractCallDetailsFilterNode node) {
        if(callsParentVisitor) {
            return visitAbstractDetailsFilterNode(node);
        }
        return null;
    }
    /**
     * SV-details nodes share the same details level as call-details nodes, so one override of
     * visitAbstractDetailsFilterNode covers both families.
     */
    @Override
    public T visitAbstractSvDetailsFilterNode(AbstractSvDetailsFilterNode node) {
        if(callsParentVisitor) {
            return visitAbstractDetailsFilterNode(node);
        }
        return null;
    }

    /**
     * Correlation filters skip the details level and go straight to the pipeline method.
     */
    @Override
    public T visitAbstractCorrelationFilter(AbstractCorrelationFilter node) {
        if(callsParentVisitor) {
            return visitAbstractPipelineNode(node);
        }
        return null;
    }

    /**
     * Middle step for the three overlap filters, CnWithSnp, SnpWithCn and SnpWithSeqVar, which
     * forward here before reaching the correlation level.
     */
    @Override
    public T visitEventOverlapFilter(EventOverlapFilter node) {
        if(callsParentVisitor) {
            return visitAbstractCorrelationFilter(node);
        }
        return null;
    }

    /**
     * Region-match filters, whatever their details type, are treated as details nodes.
     */
    @Override
    public T visitAbstractRegionMatchFilter(AbstractRegionMatchFilter<?> node) {
        if(callsParentVisitor) {
            return visitAbstractDetailsFilterNode(node);
        }
        return null;
    }

    /**
     * Panel and classification filters sit directly under the pipeline level, as does the ClinVar
     * classification filter further down.
     */
    @Override
    public T visitPanelFilter(PanelFilter node) {
        if(callsParentVisitor){
            return visitAbstractPipelineNode(node);
        }
        return null;
    }

    @Override
    public T visitClassificationFilter(ClassificationFilter node) {
        if(callsParentVisitor){
            return visitAbstractPipelineNode(node);
        }
        return null;
    }

    /**
     * The CN event, size and confidence-score filters, the SNP event and size filters, and the
     * SeqVar zygosity and frequency filters all enter at the call-details level.
     */
    @Override
    public T visitCnEventFilter(CnEventFilter node) {
        if(callsParentVisitor){
            return visitAbstractCallDetailsFilterNode(node);
        }
        return null;
    }

    @Override
    public T visitCnSizeFilter(CnSizeFilter node) {
        if(callsParentVisitor){
            return visitAbstractCallDetailsFilterNode(node);
        }
        return null;
    }

    @Override
    public T visitCnConfScoreFilter(CnConfScoreFilterNode node) {
        if(callsParentVisitor){
            return visitAbstractCallDetailsFilterNode(node);
        }
        return null;
    }

    @Override
    public T visitCnWithSnpFilter(CnWithSnpFilter node) {
        if(callsParentVisitor) {
            return visitEventOverlapFilter(node);
        }
        return null;
    }

    @Override
    public T visitSnpEventFilter(SnpEventFilter node) {
        if(callsParentVisitor){
            return visitAbstractCallDetailsFilterNode(node);
        }
        return null;
    }

    @Override
    public T visitSnpSizeFilter(SnpSizeFilter node) {
        if(callsParentVisitor){
            return visitAbstractCallDetailsFilterNode(node);
        }
        return null;
    }

    @Override
    public T visitSnpWithCnFilter(SnpWithCnFilter node) {
        if(callsParentVisitor) {
            return visitEventOverlapFilter(node);
        }
        return null;
    }

    @Override
    public T visitSnpWithSeqVarFilter(SnpWithSeqVarFilter node) {
        if(callsParentVisitor) {
            return visitEventOverlapFilter(node);
        }
        return null;
    }

    /**
     * Linked-sample filters forward to visitSeqVarCompoundFilter rather than to a base-class
     * method, so a visitor overriding visitSeqVarCompoundFilter also receives CnLinkedSampleFilter
     * and SeqVarLinkedSampleFilter nodes when the flag is true.
     */
    @Override
    public T visitAbstractLinkedSampleFilter(AbstractLinkedSampleFilter node) {
        if(callsParentVisitor){
            return visitSeqVarCompoundFilter(node);
        }
        return null;
    }

    @Override
    public T visitCnLinkedSampleFilter(CnLinkedSampleFilter node) {
        if(callsParentVisitor) {
            return visitAbstractLinkedSampleFilter(node);
        }
        return null;
    }

    @Override
    public T visitSeqVarLinkedSampleFilter(SeqVarLinkedSampleFilter node) {
        if(callsParentVisitor) {
            return visitAbstractLinkedSampleFilter(node);
        }
        return null;
    }

    /**
     * The SeqVar type, consequence, interest-level, predictor and population-frequency filters
     * bypass the details levels and forward straight to visitAbstractPipelineNode.
     */
    @Override
    public T visitSeqVarTypeFilter(SeqVarTypeFilter node) {
        if(callsParentVisitor){
            return visitAbstractPipelineNode(node);
        }
        return null;
    }

    @Override
    public T visitSeqVarConsequenceFilter(SeqVarConsequenceFilter node) {
        if(callsParentVisitor) {
            return visitAbstractPipelineNode(node);
        }
        return null;
    }

    @Override
    public T visitSeqVarZygosityFilter(SeqVarZygosityFilterNode node) {
        if(callsParentVisitor) {
            return visitAbstractCallDetailsFilterNode(node);
        }
        return null;
    }

    @Override
    public T visitSeqVarFrequencyFilter(SeqVarFrequencyFilter node) {
        if(callsParentVisitor) {
            return visitAbstractCallDetailsFilterNode(node);
        }
        return null;
    }

    @Override
    public T visitSeqVarInterestLevelFilter(SeqVarInterestLevelFilterNode node) {
        if(callsParentVisitor) {
            return visitAbstractPipelineNode(node);
        }
        return null;
    }

    @Override
    public T visitSeqVarPredictorFilter(SeqVarPredictorFilter node) {
        if(callsParentVisitor) {
            return visitAbstractPipelineNode(node);
        }
        return null;
    }

    /**
     * Reached directly for SeqVarCompoundFilter and, through visitAbstractLinkedSampleFilter, for
     * both linked-sample filters; continues to the correlation level.
     */
    @Override
    public T visitSeqVarCompoundFilter(SeqVarCompoundFilter node) {
        if(callsParentVisitor) {
            return visitAbstractCorrelationFilter(node);
        }
        return null;
    }

    @Override
    public T visitSeqVarPopFreqAndQualFilter(SeqVarPopFreqAndQualityFilterNode node) {
        if(callsParentVisitor) {
            return visitAbstractPipelineNode(node);
        }
        return null;
    }

    @Override
    public T visitClinVarClassificationFilter(ClinVarClassificationFilter node) {
        if(callsParentVisitor){
            return visitAbstractPipelineNode(node);
        }
        return null;
    }

    /**
     * Collects the call-details, SV-details, region-match and VCF filter-tag chains before handing
     * them to the pipeline level.
     */
    @Override
    public T visitAbstractDetailsFilterNode(AbstractDetailsFilterNode<?> node) {
        if(callsParentVisitor){
            return visitAbstractPipelineNode(node);
        }
        return null;
    }

    /**
     * Generic over its details type; the CN and SV filter-tag methods both forward here, so one
     * override covers both.
     */
    @Override
    public T visitVcfFilterTagFilterNode(VcfFilterTagFilterNode<?> node) {
        if(callsParentVisitor){
            return visitAbstractDetailsFilterNode(node);
        }
        return null;
    }

    @Override
    public T visitCnVcfFilterTagFilterNode(CnVcfFilterTagFilterNode node) {
        if(callsParentVisitor){
            return visitVcfFilterTagFilterNode(node);
        }
        return null;
    }

    @Override
    public T visitSvVcfFilterTagFilterNode(SvVcfFilterTagFilterNode node) {
        if(callsParentVisitor){
            return visitVcfFilterTagFilterNode(node);
        }
        return null;
    }

    /**
     * The five SV filter methods from here down each forward to visitAbstractSvDetailsFilterNode.
     */
    @Override
    public T visitSvQualityFilter(SvQualityFilter node) {
        if(callsParentVisitor){
            return visitAbstractSvDetailsFilterNode(node);
        }
        return null;
    }

    @Override
    public T visitSvPcntBngFilter(SvPcntBngFilter node) {
        if(callsParentVisitor){
            return visitAbstractSvDetailsFilterNode(node);
        }
        return null;
    }

    @Override
    public T visitSvEventFilterNode(SvEventFilterNode node) {
        if(callsParentVisitor){
            return visitAbstractSvDetailsFilterNode(node);
        }
        return null;
    }

    @Override
    public T visitSvSizeFilter(SvSizeFilter node) {
        if(callsParentVisitor){
            return visitAbstractSvDetailsFilterNode(node);
        }
        return null;
    }

    /**
     * Like every method here, returns null when the flag is false, even if a more general method
     * is overridden.
     */
    @Override
    public T visitSvVafFilter(SvVafFilter node) {
        if(callsParentVisitor){
            return visitAbstractSvDetailsFilterNode(node);
        }
        return null;
    }
}
