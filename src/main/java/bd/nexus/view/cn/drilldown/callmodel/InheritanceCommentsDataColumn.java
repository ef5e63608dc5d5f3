/*
 * A string column showing each call's linked-event inheritance labels joined by ', '. It also
 * listens to the table model and recomputes those labels when a single non-SV row changes.
 * Recalculation goes to the copy-number or sequence-variant linked filter calculator according to
 * the row's call type. The calculator receives the row's detail, the configured inheritance
 * options and the model's organism. The cell text is read from that same detail's
 * linkedEventInheritance field.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SimilarCasesOptions;
import bd.nexus.view.cn.drilldown.filter.LinkedCNFilterCalculator;
import bd.nexus.view.cn.drilldown.filter.LinkedInheritanceFilter;
import bd.nexus.view.cn.drilldown.filter.LinkedSeqVarFilterCalculator;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;

import org.apache.commons.lang3.StringUtils;

public class InheritanceCommentsDataColumn extends DataColumn<String> {
    private SampleCallModel callModel;
    private SimilarCasesOptions similarCasesOptions;

    private LinkedCNFilterCalculator linkedCNFilterCalculator;
    private LinkedSeqVarFilterCalculator linkedSeqVarFilterCalculator;
    private EnumSet<LinkedInheritanceFilter> inheritanceOptions;

    /**
     * The given TableColumn receives the name as both its identifier and its header.
     */
    public InheritanceCommentsDataColumn(
        String name,
        TableColumn col,
        SampleCallModel sampleCallModel,
        SimilarCasesOptions similarCasesOptions,
        LinkedCNFilterCalculator linkedCNFilterCalculator,
        LinkedSeqVarFilterCalculator linkedSeqVarFilterCalculator,
        EnumSet<LinkedInheritanceFilter> inheritanceOptions
    ) {
        super(col, String.class, name);
        this.callModel = sampleCallModel;
        this.similarCasesOptions = similarCasesOptions;
        this.linkedCNFilterCalculator = linkedCNFilterCalculator;
        this.linkedSeqVarFilterCalculator = linkedSeqVarFilterCalculator;
        this.inheritanceOptions = inheritanceOptions;

        // Set identifier and header
        col.setIdentifier(name);
        col.setHeaderValue(name);
    }

    @Override
    public String getValueAt(int row) {
        CallDetails det = callModel.getDetail(row);
        // StringUtils.join returns null for a null input and '' for an empty one, so a call
        // without linked events shows an empty or null cell.
        return StringUtils.join(det.linkedEventInheritance, ", ");
    }

    @Override
    public String getValueAt(SvEventDetails svDetails) {
        // Structural variants have no inheritance comment, so their cell is always null.
        return null;
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        // Get row that is being updated
        int rowIndex = e.getFirstRow();
        // Only single-row events are handled. Header or structure events (first row -1) and
        // multi-row updates such as full refreshes are ignored.
        if (e == null || rowIndex < 0 || rowIndex != e.getLastRow())
            return;

        // If type is delete then return
        if (e.getType() == TableModelEvent.DELETE)
            return;

        // If this is a structural variant then return early.
        if (callModel.isSvEvent(rowIndex))
            return;

        // Get CallDetails for row.
        CallDetails det = callModel.getDetail(rowIndex);
        runInheritanceCalculation(det);
    }

    private void runInheritanceCalculation(CallDetails details) {
        // The calculators take a list, so the single detail is wrapped in one.
        final List<CallDetails> detailsList = new ArrayList<>(Collections.singletonList(details));

        // For a copy-number call, a missing CN calculator means nothing is recalculated.
        if (details.callType == CallDetails.CallType.CN) {
            if (linkedCNFilterCalculator == null)
                return;
            Double minimumSimilarityPref = similarCasesOptions.getSimilarityParams().minimumSimilarityScore;
            // Uses a minimum similarity score of 0.75 when the similar-cases preference is unset.
            double minimumSimilarityScore = minimumSimilarityPref == null ? 0.75 : minimumSimilarityPref;
            linkedCNFilterCalculator.calculate(detailsList, minimumSimilarityScore, inheritanceOptions, callModel.organism);
        }

        // For a sequence-variant call, a missing sequence-variant calculator means nothing is
        // recalculated. Other call types match neither branch and are left unchanged.
        if (details.callType == CallDetails.CallType.SEQVAR) {
            if (linkedSeqVarFilterCalculator == null)
                return;
            linkedSeqVarFilterCalculator.calculate(detailsList, inheritanceOptions, callModel.organism);
        }

    }
}
