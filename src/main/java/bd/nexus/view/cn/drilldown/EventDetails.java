/*
 * Read access to one reviewed event, shared by CN, SNP, sequence-variant and structural-variant
 * events so that code which lists, filters or reports events can treat them alike. The only change
 * it offers is adding a variant interpretation note.
 */
package bd.nexus.view.cn.drilldown;

import bd.dbentities.io.iae.gson.IAEVariant;
import bd.dnacomputation.score.DGVSimilarityResult;
import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.view.cn.drilldown.callmodel.EvidenceScoreModel;
import bd.nexus.view.cn.drilldown.callmodel.LowProbFormatVal;
import bd.nexus.view.cn.drilldown.filter.LinkedInheritanceFilter;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOrigin;

import java.util.EnumSet;
import java.util.Optional;

import legacy.bd.cgh.ChromosomeRegion;

import org.jetbrains.annotations.Nullable;

/**
 * The attributes shared by every kind of reviewed event (CN, SNP, sequence and structural variants).
 */
public interface EventDetails {

    CallDetails.CallType getCallType();

    ChromosomeRegion getRegion();

    int getValue();

    int getCallIndex();

    Notes getNotes();

    Notes getAudit();

    Notes getVariantInterpretation();

    void addVariantInterpretation(String note);

    String getClassification();

    String getPreclassification();

    boolean isEventMarked();

    AcmgInterpretation getAcmgInterpretation();

    /**
     * The score depends on the evidence model passed in, not on the event alone.
     */
    LowProbFormatVal getSapScore(EvidenceScoreModel evidenceScoreModel);

    DGVSimilarityResult getCnvSimilarity();

    Optional<ParentOfOrigin> getParentOfOrigin();

    EnumSet<LinkedInheritanceFilter> getLinkedEventInheritance();

    /**
     * Null for events that carry no sequence variant.
     */
    @Nullable
    IAEVariant getSequenceVariant();
}
