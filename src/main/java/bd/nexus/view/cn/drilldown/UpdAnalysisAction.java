/*
 * Confirms with the user, then runs a UPD segmentation in a BdProgresslessWorker and stores the
 * calls that pass filtering. The stored calls, together with their parent-of-origin results and
 * the analysis parents, go to the call data controller. Afterwards the parent-of-origin view is
 * refreshed with the sample's non-UPD SNP details, and the surviving calls are listed in a dialog.
 * setUpdAnalysis must be called before the action fires, because the worker and the storing step
 * dereference the analysis, call data and interaction object. After a run completes, the action
 * disables itself.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallData;
import bd.nexus.view.cn.drilldown.lockedit.WorkerStartAndDoneListener;
import bd.nexus.view.cn.drilldown.parentalanalysis.BayesianParentOfOrigin;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOrigin;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginEventType;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginUserInteraction;
import bd.nexus.view.cn.drilldown.parentalanalysis.UpdAnalysis;
import bd.nexus.view.cn.drilldown.parentalanalysis.UpdState;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.I18nNavigationBarLabels;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.SNPSegConstants;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.ui.DialogUtil;
import legacy.bd.util.Pair;

/**
 * Action that runs the UPD analysis and stores the resulting calls.
 */
public class UpdAnalysisAction extends AbstractAction {
    /**
     * Stays null until setUpdAnalysis is called; hasUpdAnalysis reports whether that has happened.
     */
    private UpdAnalysis updAnalysis;
    private boolean updDone;
    private final CallDataController callDataController;
    private SampleCallData callData;
    /**
     * Used twice: to score each segmented call's parent of origin and to repopulate the
     * parent-of-origin model afterwards.
     */
    private ParentOfOriginUserInteraction poui;
    private final WorkerStartAndDoneListener workerListener;

    public UpdAnalysisAction(
            CallDataController callDataController,
            WorkerStartAndDoneListener workerListener) {
        super(I18nNavigationBarLabels.translate("Check for UPD"));
        this.callDataController = callDataController;
        this.workerListener = workerListener;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Assumes the event source is a Component; the resulting window is the parent for every
        // dialog this action shows.
        Window topAncestor = SwingUtilities.getWindowAncestor((Component) actionEvent.getSource());
        String warningMessage
                = "Some existing AOH and Allelic Imbalance events and any associated notes and classifications \n"
                  + "might be deleted and replaced with isoUPD calls.\n"
                  + "Do you want to proceed?";

        // Only YES starts the analysis; NO or closing the dialog leaves all data and the action's
        // state untouched.
        int option = JOptionPane.showConfirmDialog(topAncestor, warningMessage, "Warning",
                JOptionPane.YES_NO_OPTION);
        if (option == JOptionPane.YES_OPTION) {
            runUpdAnalysis(topAncestor);
        }
    }

    public void setUpdAnalysis(
            UpdAnalysis analysis,
            SampleCallData callData,
            ParentOfOriginUserInteraction poui) {
        this.updAnalysis = analysis;
        this.callData = callData;
        this.poui = poui;
    }

    public boolean isUpdDone() {
        return updDone;
    }

    /**
     * Passing true disables the action, but passing false does not re-enable it.
     */
    public void setUpdDone(boolean value) {
        this.updDone = value;
        if (updDone) {
            setEnabled(false);
        }
    }

    boolean hasUpdAnalysis() {
        return updAnalysis != null;
    }

    private void runUpdAnalysis(Window topAncestor) {
        // The start signal is paired with signalWorkerDone in both use and failed, so the listener
        // is released whether the run succeeds or throws. The action is disabled first so a second
        // click cannot start a parallel run.
        workerListener.signalWorkerStart();
        setEnabled(false);

        new BdProgresslessWorker<ValuedRegionList<UpdState>>() {
            @Override
            protected ValuedRegionList<UpdState> build() {
                return updAnalysis.segment();
            }

            @Override
            protected void use(ValuedRegionList<UpdState> calls) {
                // Done is signalled before storing, so the listener is released even if storing
                // the results throws.
                workerListener.signalWorkerDone();
                // Returns only the calls kept by the iso filter, already converted to SNP constant
                // values.
                ValuedRegionList<Integer> filteredCalls = storeUpdResults(calls);

                // Set even when no call survives filtering, so an empty result still disables the
                // action.
                setUpdDone(true);

                if (!filteredCalls.isEmpty()) {
                    StringBuilder message = new StringBuilder();

                    // Present detected UPD calls data in a dialog
                    for (ValuedRegion<Integer> vr : filteredCalls) {
                        message.append(vr.getRegion().toString());
                        message.append(": ");
                        // The stored value is an SNP constant, so it is mapped back to its event
                        // type for a readable label.
                        message.append(ParentOfOriginEventType.valueOfSnpValue(vr.getValue()));
                        message.append("\n");
                    }
                    DialogUtil.displayMessageDialog(topAncestor, "", message.toString(), "UPD Calls");
                } else {
                    JOptionPane.showMessageDialog(topAncestor,
                            "No UPD events were detected.", "UPD Calls", JOptionPane.INFORMATION_MESSAGE);
                }
            }

            @Override
            protected void failed(RuntimeException rte) {
                // Neither updDone nor the enabled state is restored on failure, so the action
                // stays disabled.
                workerListener.signalWorkerDone();
            }
        }.start();
    }

    private ValuedRegionList<Integer> storeUpdResults(ValuedRegionList<UpdState> updStateCalls) {
        // Drop isoUPD calls without a significant parent ratio and convert UpdState values to their SNP values
        Pair<ValuedRegionList<Integer>, List<ParentOfOrigin>> filteredUpdCalls
                = extractNonAutozygousUpdCalls(updStateCalls);
        ValuedRegionList<Integer> filteredUpdSnpValCalls = filteredUpdCalls.first;
        List<ParentOfOrigin> parentOfOrigins = filteredUpdCalls.second;

        // Update the call data model
        callDataController.addUpdCalls(filteredUpdSnpValCalls, parentOfOrigins,
                updAnalysis.getFather(), updAnalysis.getMother() );

        // Refresh the parent of origin model with the remaining non-UPD SNP calls
        List<CallDetails> nonUpdSnpDetails = findNonUpdSnpCallDetails();
        // Only the second argument carries data; the first and third are cleared with empty lists.
        poui.populateParentOfOrigin(Collections.emptyList(), nonUpdSnpDetails,
                Collections.emptyList());

        return filteredUpdSnpValCalls;
    }

    /**
     * For each call, the UpdState is converted to its SNP constant and its parent of origin is
     * computed. The call is kept unless it is an iso event whose parent ratio is not significant.
     * For example, an iso call with an insignificant ratio is dropped, while a non-iso call is
     * always kept. The two returned lists stay index-aligned, one ParentOfOrigin per kept call.
     */
    private Pair<ValuedRegionList<Integer>, List<ParentOfOrigin>> extractNonAutozygousUpdCalls(ValuedRegionList<UpdState> updStateCalls) {
        // The input size is an upper bound on kept calls, so it serves as the capacity.
        ValuedRegionListBuilder<Integer> filteredUpdSnpValBuilder = ValuedRegionLists.create(updStateCalls.getOrganism(), updStateCalls.size());
        List<ParentOfOrigin> parentOfOrigins = new ArrayList<>(updStateCalls.size());
        for (ValuedRegion<UpdState> updStateCall : updStateCalls) {
            ChromosomeRegion callRegion = updStateCall.getRegion();
            int updSnpVal = updStateCall.getValue().snpConstant;
            ValuedRegion<Integer> updSnpValCall = ValuedRegions.create(callRegion, updSnpVal);
            // The parent of origin is computed before filtering, because its ratio decides whether
            // an iso call is kept.
            BayesianParentOfOrigin parentOfOrigin = poui.calculateUpdParentOfOrigin(updSnpValCall);

            ParentOfOriginEventType eventType = ParentOfOriginEventType.valueOfSnpValue(updSnpVal);
            if (!eventType.isIso() || parentOfOrigin.isRatioSignificant()) {
                filteredUpdSnpValBuilder.add(updSnpValCall);
                parentOfOrigins.add(parentOfOrigin);
            }
        }
        return new Pair<>(filteredUpdSnpValBuilder.extract(), parentOfOrigins);
    }

    private List<CallDetails> findNonUpdSnpCallDetails() {
        // Scans every detail row and keeps SNP calls whose value is not a UPD value.
        return IntStream.range(0, callData.getDetailCount())
                .mapToObj(callData::getDetail)
                .filter(d -> d.callType == CallDetails.CallType.SNP && !SNPSegConstants.isUpd(d.value))
                .collect(Collectors.toList());
    }
}
