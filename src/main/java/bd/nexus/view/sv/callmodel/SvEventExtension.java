/*
 * Holds the review state of one SV event, all of it set at construction. Classification, the mark
 * and the variant interpretation can be replaced later through setters. Notes, audit and
 * pre-classification have no setters and keep the values given to the constructor, and each getter
 * returns the held object itself.
 */
package bd.nexus.view.sv.callmodel;

import bd.nexus.view.cn.drilldown.Notes;

/**
 * The review data kept for an SV event beside the called event: notes, audit log, classification,
 * pre-classification, mark and variant interpretation.
 */
public class SvEventExtension
{
    private Notes notes;
    private Notes audit;
    private String classification;
    private String preclassification;
    private boolean marked;
    private Notes variantInterpretation;

    public SvEventExtension(Notes notes, Notes audit, String classification, String preclassification,
            boolean marked, Notes variantInterpretation)
    {
        this.notes = notes;
        this.audit = audit;
        this.classification = classification;
        this.preclassification = preclassification;
        this.marked = marked;
        this.variantInterpretation = variantInterpretation;
    }

    public Notes getNotes() { return notes; }

    public Notes getAudit() { return audit; }

    public String getClassification() { return classification; }

    public void setClassification(String classification) { this.classification = classification; }

    public String getPreclassification() { return preclassification; }

    public boolean isMarked() { return marked; }

    public void setMarked(boolean marked) { this.marked = marked; }

    public Notes getVariantInterpretation() { return variantInterpretation; }

    public void setVariantInterpretation(Notes variantInterpretation)
    { this.variantInterpretation = variantInterpretation; }
}
