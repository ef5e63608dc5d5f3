/*
 * Supplies the legend's text. Section titles are constants. Entry labels are looked up per value:
 * HRD scars use their abbreviated display name, CN values use the call value name table, and SNP
 * and UPD values use the allele call value name table. UPD labels gain a parent suffix, two SV
 * types share one combined label, and sequence variant names fall back to the raw string when no
 * event matches.
 */
package bd.nexus.view.cn.drilldown.legend;

import bd.dbentities.SeqVarConstants;
import bd.dbentities.SeqVarEvent;
import bd.nexus.io.bionano.BngType;
import bd.nexus.view.cn.drilldown.elements.sv.SvUiConstants;
import bd.nexus.view.cn.drilldown.hrd.HrdScarType;

import legacy.bd.cgh.model.SNPSegConstants;
import legacy.bd.nexus.data.CallConstants;

import scala.Option;

/**
 * Supplies the section titles and entry labels used in the event legend.
 */
class LegendTextSupplier {

    private static final String HRD_SECTION_TITLE = "Genomic Scars";
    private static final String CN_SECTION_TITLE = "Copy Number events";
    private static final String SNP_SECTION_TITLE = "Allelic events";
    private static final String UPD_SECTION_TITLE = "UPD events";
    private static final String SV_SECTION_TITLE = "Structural Variants";
    private static final String SEQ_VAR_SECTION_TITLE = "Sequence Variants";

    String getHrdSectionTitle() {
        return HRD_SECTION_TITLE;
    }

    String getCnSectionTitle() {
        return CN_SECTION_TITLE;
    }

    String getSnpSectionTitle() {
        return SNP_SECTION_TITLE;
    }

    String getUpdSectionTitle() {
        return UPD_SECTION_TITLE;
    }

    String getSvSectionTitle() {
        return SV_SECTION_TITLE;
    }

    String getSeqVarSectionTitle() {
        return SEQ_VAR_SECTION_TITLE;
    }

    String getHrdLabelText(HrdScarType hrdScarType) {
        return hrdScarType.getAbbrevDisplayName();
    }

    String getCnLabelText(Integer cnCallValue) {
        return CallConstants.getCallValueName(cnCallValue);
    }

    String getSnpLabelText(Integer snpCallValue) {
        return SNPSegConstants.getAlleleCallValueName(snpCallValue);
    }

    /**
     * Appends " Mother" for values 5 and 7 and " Father" for 4 and 6; any other value keeps the
     * bare allele name. For example, 5 gives the allele name for 5 followed by " Mother". A null
     * value throws NullPointerException when unboxed for the comparisons.
     */
    String getUpdLabelText(Integer updCallValue) {
        String labelText = SNPSegConstants.getAlleleCallValueName(updCallValue);
        boolean isMother = (updCallValue == 5) || (updCallValue == 7);
        boolean isFather = (updCallValue == 4) || (updCallValue == 6);
        if (isMother) {
            labelText = labelText + " Mother";
        } else if (isFather) {
            labelText = labelText + " Father";
        }
        return labelText;
    }

    /**
     * Intrachromosomal fusions and interchromosomal translocations both get the single label
     * "Fusion or Translocation". Every other type uses its label from SvUiConstants.
     */
    String getSvLabelText(BngType svEventType) {
        return (svEventType == BngType.INTRACHR_FUSION || svEventType == BngType.INTERCHR_TRANSLOCATION) ?
                "Fusion or Translocation" : SvUiConstants.getBngTypeLabel(svEventType);
    }

    /**
     * If the name matches a known event, the label is that event's name(); otherwise the input
     * string is shown unchanged.
     */
    String getSeqVarLabelText(String seqVarEventName) {
        String labelText;
        Option<SeqVarEvent> optSeqVarEvent = SeqVarConstants.getSeqVarEvent(seqVarEventName);
        if(optSeqVarEvent.isDefined()) {
            labelText = optSeqVarEvent.get().name();
        } else {
            labelText = seqVarEventName;
        }
        return labelText;
    }

}
