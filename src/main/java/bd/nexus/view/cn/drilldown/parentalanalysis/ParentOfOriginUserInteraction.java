/*
 * Drives parent of origin for a proband review, and finishProbes must come first. finishProbes
 * stores the calculator and probe colours and shows one dialog warning about parents whose
 * genotypes or B-allele frequencies do not fit. It then starts a background calculation for all
 * CN, SNP and sequence variant calls. Each calculation fires updateStarted before it starts and
 * updateEnded from the worker's later step. Its use step sets each call's parent of origin and
 * colours probes. UPD calls and reset requests go straight to the calculator.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallData;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.cn.preftree.PreferencesWindow;
import bd.nexus.view.preferences.DoubleFilterValue;
import bd.nexus.view.preferences.SimilarCasesQueryPref;
import bd.uiutil.AsyncCalculation;
import bd.uiutil.BdProgresslessWorker;

import java.awt.Component;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;

/**
 * Runs parent of origin for the review of a proband with linked parents: once the probes are
 * loaded it shows the family check and computes every call's parent of origin in the background,
 * then sets it on the calls and colours the informative probes; later edits recompute single
 * calls. Listeners hear when an update starts and ends, on the event thread.
 */
public class ParentOfOriginUserInteraction implements AsyncCalculation {

    /**
     * Owner of the warning dialog when there is no preferences window.
     */
    private final Component parentComponent;
    private final PrefTree prefs;
    private final PreferencesWindow prefWindow;
    /**
     * Copy-on-write, so a listener added while events fire does not disturb the loop.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Null until finishProbes. Every public method checks it and, while it is null, does nothing
     * or reports insufficient data.
     */
    private ParentOfOriginCalculatorWrapper poCalc;
    /**
     * Indexed by chromosome; when it is null, nothing is coloured.
     */
    private ParentOfOriginProbeColors[] probeColors;

    public ParentOfOriginUserInteraction(Component parentComponent, PrefTree prefs, PreferencesWindow prefWindow) {
        this.parentComponent = parentComponent;
        this.prefs = prefs;
        this.prefWindow = prefWindow;
    }

    /**
     * Listeners are kept for the life of this object; there is no way to remove one.
     */
    public void addParentOfOriginUpdateListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Called on the event thread once the probes are loaded. Either result may be null when the
     * sample had nothing to check.
     */
    public void finishProbes(VerifyParentsResult parentalVerification, ParentOfOriginCalculatorWrapper poCalc,
                             SampleCallData data, ParentOfOriginProbeColors[] probeColors) {
        // Set before populating, because populateParentOfOrigin returns at once while poCalc is
        // null.
        this.poCalc = poCalc;
        this.probeColors = probeColors;
        // JOptionPane.showMessageDialog is modal, so the calculation starts only after any warning
        // is dismissed.
        showFamilyCheck(parentalVerification, poCalc == null ? null : poCalc.getBafVerificationResult());
        populateParentOfOrigin(data.getDetailForType(CallDetails.CallType.CN),
                data.getDetailForType(CallDetails.CallType.SNP),
                data.getDetailForType(CallDetails.CallType.SEQVAR));
    }

    /**
     * Recomputes the parent of origin of the given calls in the background (seqVarDetails are
     * the sequence variant calls). A call without an inference loses the one it had. Does nothing
     * before the probes are loaded.
     */
    public void populateParentOfOrigin(List<CallDetails> cnDetails, List<CallDetails> snpDetails, List<CallDetails> seqVarDetails) {
        // Read once, so the worker keeps using this calculator even if finishProbes replaces the
        // field meanwhile.
        final ParentOfOriginCalculatorWrapper calculator = this.poCalc;
        if (calculator == null) {
            return;
        }
        // Copies, so later changes the caller makes to its lists do not reach the worker.
        final List<CallDetails> cn = new ArrayList<>(cnDetails);
        final List<CallDetails> snp = new ArrayList<>(snpDetails);
        final List<CallDetails> seqVar = new ArrayList<>(seqVarDetails);
        // The preference is read here, on the calling thread, not in the worker.
        final double minimumSimilarityScore = getMinimumSimilarityScore();
        fireUpdateStarted();
        new BdProgresslessWorker<Map<CallDetails, ParentOfOriginResult<?>>>() {
            @Override
            protected Map<CallDetails, ParentOfOriginResult<?>> build() {
                return calculator.calculateParentOfOrigin(cn, snp, seqVar, minimumSimilarityScore);
            }

            @Override
            protected void use(Map<CallDetails, ParentOfOriginResult<?>> results) {
                // Results are found by the CallDetails keys, so the calculator's map must be keyed
                // by these same objects.
                apply(cn, results);
                apply(snp, results);
                apply(seqVar, results);
            }

            @Override
            protected void later() {
                fireUpdateEnded();
            }
        }.start();
    }

    /**
     * The parent of origin of a UPD call found by the UPD analysis. The call's probes are coloured
     * when the UPD analysis keeps the call: hUPD always, isoUPD only with a significant ratio.
     */
    public BayesianParentOfOrigin calculateUpdParentOfOrigin(ValuedRegion<Integer> call) {
        if (poCalc == null) {
            return new UpdParentOfOrigin(Inference.INSUFFICIENT_DATA, BigDecimal.ONE, new ProbesSummary(0, 0, 0));
        }
        final ParentOfOriginResult<BayesianParentOfOrigin> result = poCalc.calculateUpdParentOfOrigin(call);
        final BayesianParentOfOrigin parentOfOrigin = result.getParentOfOrigin();
        // Any value whose kind is not iso, non-UPD values included, always gets its probes
        // coloured.
        if (!ParentOfOriginEventType.valueOfSnpValue(call.getValue()).isIso() || parentOfOrigin.isRatioSignificant()) {
            colorProbes(call.getRegion(), result.getProbeInfos());
        }
        return parentOfOrigin;
    }

    /**
     * Clears the probe colours of a call that is changed or removed.
     */
    public void resetParentOfOrigin(CallDetails.CallType callType, Integer callValue, ChromosomeRegion callRegion) {
        if (poCalc != null) {
            poCalc.resetParentOfOrigin(callType, callValue, callRegion);
        }
    }

    /**
     * Probe colours of changed calls are cleared beforehand through resetParentOfOrigin.
     */
    private void apply(List<CallDetails> detailsList, Map<CallDetails, ParentOfOriginResult<?>> results) {
        for (CallDetails details : detailsList) {
            final ParentOfOriginResult<?> result = results.get(details);
            // Always overwrites, so a call absent from the results loses its earlier parent of
            // origin.
            details.setParentOfOrigin(result == null ? null : result.getParentOfOrigin());
            if (result != null) {
                colorProbes(details.region, result.getProbeInfos());
            }
        }
    }

    private void colorProbes(ChromosomeRegion region, List<ProbeInfo> probeInfos) {
        // An empty list leaves the chromosome's colours as they were rather than clearing them.
        if (probeColors != null && !probeInfos.isEmpty()) {
            probeColors[region.chromosome()].setProbeColors(probeInfos);
        }
    }

    /**
     * The region similarity a parent's call needs to count as the proband's call: the previous
     * cases preference when it is enabled, its default otherwise.
     */
    private double getMinimumSimilarityScore() {
        final DoubleFilterValue scoreValue = prefs == null ? null : prefs.getSimilarityScorePrefFilterValue();
        // Null prefs, a disabled filter and a null value all fall back to the default.
        if (scoreValue != null && scoreValue.isEnabled() && scoreValue.getValue() != null) {
            return scoreValue.getValue();
        }
        return SimilarCasesQueryPref.DEFAULT_MINIMUM_SIMILARITY_SCORE;
    }

    /**
     * Warns when a linked parent's genotypes do not fit the proband, or when the parents' B-allele
     * frequencies were not fit for weighing parent of origin.
     */
    private void showFamilyCheck(VerifyParentsResult parentalVerification, LinkedBafResult bafVerification) {
        final List<String> warnings = new ArrayList<>();
        if (parentalVerification != null) {
            for (VerifyParentsResult.ParentCheck check : parentalVerification.getInconsistentParents()) {
                // Example: a relationship named MOTHER reads as mother in the text.
                final String parent = check.relationship.name().toLowerCase();
                warnings.add("The genotypes of the linked " + parent + " are inconsistent with the proband: "
                        + "please check that the right sample is linked as " + parent + ".\n  " + check.describe());
            }
        }
        // Requires details: with no samples requested, the result is unverified yet has no lines,
        // so no warning shows.
        if (bafVerification != null && !bafVerification.isVerified() && !bafVerification.getDetails().isEmpty()) {
            final StringBuilder text = new StringBuilder(
                    "Parent of origin was not weighed from B-allele frequencies, as they do not fit the proband:");
            for (String detail : bafVerification.getDetails()) {
                text.append("\n  ").append(detail);
            }
            warnings.add(text.toString());
        }
        if (!warnings.isEmpty()) {
            // When there is a preferences window, that window picks the dialog's parent.
            final Component parent = prefWindow == null ? parentComponent : prefWindow.parentComponentForPopup(parentComponent);
            // All warnings share one dialog, separated by blank lines.
            JOptionPane.showMessageDialog(parent, String.join("\n\n", warnings), "Family Check", JOptionPane.WARNING_MESSAGE);
        }
    }

    private void fireUpdateStarted() {
        for (Listener listener : listeners) {
            listener.updateStarted();
        }
    }

    private void fireUpdateEnded() {
        for (Listener listener : listeners) {
            listener.updateEnded();
        }
    }

    /**
     * Notified once for each populateParentOfOrigin call that gets past the null check.
     */
    public interface Listener {
        void updateStarted();

        void updateEnded();
    }
}
