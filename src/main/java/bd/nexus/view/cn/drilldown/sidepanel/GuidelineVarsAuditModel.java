/*
 * Holds one sample's guideline audit notes: loadAudits reads them from the sample, addAudit
 * appends an audit element, and getAudits returns that same Notes object, so entries added later
 * show up in it.
 */
package bd.nexus.view.cn.drilldown.sidepanel;

import bd.domainentities.core.Sample;
import bd.nexus.view.cn.drilldown.NoteElement;
import bd.nexus.view.cn.drilldown.Notes;

/**
 * The audit log of a sample's guideline variants: what was loaded and marked, by whom and when.
 */
public class GuidelineVarsAuditModel {

    private final Notes audits;

    public GuidelineVarsAuditModel(Notes audits) {
        this.audits = audits;
    }

    public static Notes loadAudits(Sample sample) {
        return Notes.transformFromEntityArrayAudit(sample.loadGuidelineAuditLog());
    }

    void addAudit(String text) {
        audits.add(NoteElement.createAuditElement(text));
    }

    Notes getAudits() {
        return audits;
    }
}
