/*
 * Keeps the two toggles and the probe plots in a single LR or CN mode. The constructor reads the
 * mode from the Probes track preference. After that, three things can change it: either toggle,
 * whose listener copies the choice to the other toggle and writes it back to the preferences, and
 * the preference tree, whose listener follows a preference loaded elsewhere. Plots are rescaled
 * only after probesLoaded has been called. lockCnMode pins everything to CN for good. The
 * updatingToggles flag stops the toggles' own change events from re-entering while both are being
 * set.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.genomeview.GenomeViewPanel;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.track.TrackPreferenceValue;
import bd.nexus.view.track.PlotTrackState;
import bd.nexus.view.track.ToggleButton;

import java.util.List;

/**
 * The LR / CN switch of the probe plots: log ratios (LR, left) or copy numbers (CN, right). The
 * toggle beside the Probes track and the one of the genome view move together; the choice is kept
 * in the Probes track preference and applies to the sample's and the linked samples' probes. Data
 * that is copy numbers already (OGM) stays in CN.
 */
public class LrCnController {

    /**
     * Key looked up in the map of track preferences by full name; isLrModePreferred needs this
     * entry to be present.
     */
    private static final String PROBES_TRACK = "Probes";
    /**
     * The two states written to the preference tree when the mode changes; they differ in the flag
     * and in the two bounds passed.
     */
    private static final ProbesScatterPanel.ProbesPlotState LR_PLOT_STATE = new ProbesScatterPanel.ProbesPlotState(true, -3.0, 3.0);
    private static final ProbesScatterPanel.ProbesPlotState CN_PLOT_STATE = new ProbesScatterPanel.ProbesPlotState(false, 0.0, 5.0);

    private final PrefTree prefs;
    private final ChromosomeViewPanel chromosomeViewPanel;
    private final GenomeViewPanel genomeViewPanel;
    private final ToggleButton tracksToggle;
    private final ToggleButton genomeToggle;
    private final List<LinkedSampleCreator> linkedSamples;
    /** Held here because the preference tree is told of it only. */
    private final PrefTree.PreferencesListener tracksListener = this::tracksPreferencesChanged;

    /**
     * Until this is true, apply only repaints: there is no scatter data yet, so setCnScaledMode is
     * not called.
     */
    private boolean probesLoaded = false;
    /**
     * Set by lockCnMode and never cleared; from then on an LR click is undone and preference
     * changes are ignored.
     */
    private boolean cnLocked = false;
    /**
     * True only while setToggles runs, so the change events fired by setLeftSelected are dropped
     * in toggled rather than handled as a user choice.
     */
    private boolean updatingToggles = false;

    public LrCnController(PrefTree prefs, ChromosomeViewPanel chromosomeViewPanel, GenomeViewPanel genomeViewPanel,
                          ToggleButton tracksToggle, ToggleButton genomeToggle, List<LinkedSampleCreator> linkedSamples) {
        this.prefs = prefs;
        this.chromosomeViewPanel = chromosomeViewPanel;
        this.genomeViewPanel = genomeViewPanel;
        this.tracksToggle = tracksToggle;
        this.genomeToggle = genomeToggle;
        this.linkedSamples = linkedSamples;
        // The listeners are added only after this, so the initial state causes no apply and no
        // preference write.
        setToggles(isLrModePreferred());
        tracksToggle.addChangeListener(e -> toggled(tracksToggle));
        genomeToggle.addChangeListener(e -> toggled(genomeToggle));
        prefs.addTracksPreferencesListener(tracksListener);
    }

    /** The probes are there now: they are shown in the preferred mode. */
    public void probesLoaded() {
        probesLoaded = true;
        // Reads the toggle, which setToggles keeps equal to the preferred mode except when locked;
        // in that case apply skips the rescale anyway.
        apply(tracksToggle.isLeftSelected());
    }

    /** The data is copy numbers already: CN is shown as it is and the switch stays on CN. */
    public void lockCnMode() {
        cnLocked = true;
        setToggles(false);
        if (probesLoaded) {
            // Locked CN data is drawn unscaled; if the probes arrive later, probesLoaded goes
            // through apply, which skips the rescale because cnLocked is set.
            setCnScaledMode(false);
        }
        // The stored preference is rewritten only if it still says LR; if that write notifies
        // tracksPreferencesChanged, the call is ignored because cnLocked is already set.
        if (isLrModePreferred()) {
            prefs.setProbesPlotState(CN_PLOT_STATE);
        }
        repaintPlots();
    }

    private void toggled(ToggleButton source) {
        // Without this check, each setLeftSelected inside setToggles would recurse into toggled
        // and write the preference again.
        if (updatingToggles) {
            return;
        }
        boolean lr = source.isLeftSelected();
        // An LR click while locked is reverted by setting both toggles back to CN; nothing is
        // applied or stored.
        if (cnLocked && lr) {
            setToggles(false);
            return;
        }
        // Order: mirror to the other toggle, rescale and repaint, then persist. Example: clicking
        // CN on the genome toggle sets the tracks toggle to CN, switches the plots to CN scaling
        // and stores CN_PLOT_STATE.
        setToggles(lr);
        apply(lr);
        prefs.setProbesPlotState(lr ? LR_PLOT_STATE : CN_PLOT_STATE);
    }

    /** The Probes preference may have been loaded from another storage scope. */
    private void tracksPreferencesChanged() {
        boolean lr = isLrModePreferred();
        // Acts only on a real difference, so a preference write made by toggled itself, which
        // already matches the toggles, causes no second apply.
        if (!cnLocked && lr != tracksToggle.isLeftSelected()) {
            setToggles(lr);
            apply(lr);
        }
    }

    private void apply(boolean lr) {
        // The rescale needs loaded, unlocked data, but the repaint below runs in every case.
        if (probesLoaded && !cnLocked) {
            setCnScaledMode(!lr);
        }
        repaintPlots();
    }

    private void setCnScaledMode(boolean cnScaled) {
        // The chromosome view and every linked sample switch together; the genome view is only
        // repainted.
        chromosomeViewPanel.setCnScaledMode(cnScaled);
        for (LinkedSampleCreator linkedSample : linkedSamples) {
            linkedSample.setCnScaledMode(cnScaled);
        }
    }

    private void repaintPlots() {
        chromosomeViewPanel.updateLrMode();
        genomeViewPanel.updateLrMode();
    }

    private void setToggles(boolean lr) {
        // The finally block clears the flag even if a setLeftSelected call throws, so later clicks
        // are not ignored forever.
        updatingToggles = true;
        try {
            tracksToggle.setLeftSelected(lr);
            genomeToggle.setLeftSelected(lr);
        } finally {
            updatingToggles = false;
        }
    }

    private boolean isLrModePreferred() {
        TrackPreferenceValue probes = prefs.getTrackPreferencesByFullName().get(PROBES_TRACK);
        // Any Probes state that is not a PlotTrackState counts as LR.
        return !(probes.getTrackState() instanceof PlotTrackState) || ((PlotTrackState) probes.getTrackState()).lrMode;
    }
}
