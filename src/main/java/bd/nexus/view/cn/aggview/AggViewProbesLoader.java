/*
 * Loads probe data for the aggregate view's samples in the background for a probe display mode.
 * For a zoom inside one chromosome, load starts right away; for a wider zoom it first sums each
 * sample's probe stream sizes on a worker and asks the user to confirm when an estimate exceeds
 * free heap, and after one accepted check later wide loads skip it. The load worker loads one
 * chunk per sample, publishes it to process(), which applies it and then runs the registered
 * listeners, and at the end may show a dialog naming samples without data for the mode. The two
 * warning flags persist across calls to load.
 */
package bd.nexus.view.cn.aggview;

import bd.nexus.NexusMainFrame;
import bd.uiutil.BdProgresslessWorker;

import java.awt.Container;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.framework.ProgressDone;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.util.HtmlUtil;

public class AggViewProbesLoader {

    private final OrganismInfo organismInfo;
    private final JComponent parentComp;

    /**
     * Runnables run from process() after each batch of published chunks, so listeners see data as
     * it arrives rather than only at the end.
     */
    private final List<Runnable> dataChunkLoadedListeners = new ArrayList<>();
    /**
     * Modes whose missing-probes dialog has already been shown; while a mode is in the set,
     * compute() collects no sample names for it.
     */
    private final Set<AggViewDisplayMode> sampleProbesWarningShown
            = EnumSet.noneOf(AggViewDisplayMode.class);
    /**
     * Becomes true once a multi-chromosome size check passes or is accepted; from then on load
     * skips the check and loads directly.
     */
    private boolean multiChromosomeLoadWarningShown = false;

    /**
     * Single-chromosome zooms load directly; any other zoom goes through the memory check first,
     * and cancelling that check leaves the flag false so the next wide load asks again.
     */
    public void load(AggViewDisplayMode mode, double zoomLow, double zoomHigh,
             Collection<AggViewSample> avSamples, ProgressDone progress) {

        if (isZoomOneChromosome(zoomLow, zoomHigh) || multiChromosomeLoadWarningShown) {
            beginLoadingProbesAtZoom(mode, avSamples, zoomLow, zoomHigh, progress);
        } else {
            checkProbeDataSpaceThenLoad(parentComp, avSamples,
                    () -> beginLoadingProbesAtZoom(mode, avSamples, zoomLow, zoomHigh, progress));
        }
    }

    private void beginLoadingProbesAtZoom(final AggViewDisplayMode displayMode,
                     final Collection<AggViewSample> avSamples, final double low,
                     final double high, ProgressDone progress) {

        // The worker's final result is the list of display names of samples lacking probes, and
        // its published values are the loaded chunks.
        BdSwingxWorker<ArrayList<String>, AggViewProbesDataManager.PublishChunk> worker
                = new BdSwingxWorker<ArrayList<String>, AggViewProbesDataManager.PublishChunk>() {

            @Override
            protected ArrayList<String> compute(ProgressDone progress) {

                double progressVal = 0;
                ArrayList<String> result = new ArrayList<>(avSamples.size());

                for (AggViewSample avSample : avSamples) {

                    // Warn if any samples lack probes for this track.
                    if (!sampleProbesWarningShown.contains(displayMode)
                            && !sampleHasProbesForMode(avSample, displayMode)) {
                        result.add(avSample.sample.getDisplayName());
                    }

                    // The one-chromosome test is recomputed for each sample with the same bounds,
                    // so all samples in one run take the same branch.
                    if (isZoomOneChromosome(low, high)) {
                        loadSingleChromosome(avSample, progress);
                    } else {
                        loadAllChromosomes(avSample, progress);
                    }

                    // Each sample adds 1/n of progress: with 4 samples progress goes 0.25, 0.5,
                    // 0.75, 1.0; with no samples the loop never runs, so nothing is divided by
                    // zero.
                    progressVal += 1.0 / avSamples.size();
                    progress.setProgress(progressVal);
                }

                return result;
            }

            // Runs with whatever chunks have been published since the last call; null chunks are
            // skipped, but listeners are notified once per call even then.
            protected void process(List<AggViewProbesDataManager.PublishChunk> chunks) {

                for (AggViewProbesDataManager.PublishChunk chunk : chunks) {
                    if (chunk != null) {
                        chunk.processChunk();
                    }
                }

                notifyDataChunkLoaded();
            }

            protected void finishUp(boolean cancelled) {

                Container container = parentComp.getTopLevelAncestor();

                List<String> withoutProbes; // List of samples lacking probe data.

                // Determine which samples do not have probes.
                if (displayMode == AggViewDisplayMode.MOVING_AVERAGES) {
                    // For moving averages the list is rebuilt from MovAvgSamplesManager instead of
                    // using the names compute() gathered, so the per-mode warning flag does not
                    // filter it.
                    withoutProbes = findMovAvgSamplesWithoutProbes();
                } else {
                    withoutProbes = bdGet();
                }

                // Nothing is shown when every sample has data or when the parent component has no
                // top-level ancestor to own the dialog.
                if (!withoutProbes.isEmpty() && container != null) {

                    String content = "<h4>There is no " + displayMode.getDisplayName()
                            + " data for the following samples:</h4>";

                    content += HtmlUtil.getHtmlList(withoutProbes);
                    content = HtmlUtil.wrap(content);

                    JEditorPane pane = new JEditorPane("text/html", HtmlUtil.wrap(content));
                    pane.setEditable(false);
                    JScrollPane scroll = new JScrollPane(pane);

                    JOptionPane.showMessageDialog(
                            container, scroll, "Missing Probes",
                            JOptionPane.INFORMATION_MESSAGE, NexusMainFrame.ICON
                    );

                    // The mode is only marked as warned after the dialog has actually appeared.
                    sampleProbesWarningShown.add(displayMode);
                }
            }

            private void loadSingleChromosome(AggViewSample avSample, ProgressDone progress) {

                if (!progress.isCancelled()) {
                    AggViewProbesDataManager probesData = avSample.getProbesData();
                    // The chromosome is picked from the midpoint of the zoom: low=100, high=300
                    // looks up position 200.
                    double middle = (low + high) / 2;
                    ChromosomeInfo chrInfo
                            = probesData.organismInfo.getChromosomeFromGenomePosition(middle);
                    int chrIndex = probesData.organismInfo.getChromosomeIndex(chrInfo.name);

                    progress.setText("Loading " + avSample.sample.getDisplayName()
                                    + " " + chrInfo.name
                    );

                    // A load happens only when loadedChr is neither -1 nor already the requested
                    // chromosome; loadedChr is updated before loading.
                    if (probesData.loadedChr != -1
                            && probesData.loadedChr != chrIndex) {

                        probesData.loadedChr = chrIndex;

                        AggViewProbesDataManager.PublishChunk loadedChunk = probesData.loadProbesSingleChr(
                                                                    chrIndex,
                                                                    avSample.getCallProfileOrNull()
                        );

                        // Rechecking cancellation after the load means a chunk finished after
                        // cancelling is dropped instead of being published.
                        if (!progress.isCancelled()) {
                            publish(loadedChunk); // Will invoke process() on the EDT.
                        }
                    }
                }
            }

            private void loadAllChromosomes(AggViewSample avSample, ProgressDone progress) {

                if (!progress.isCancelled()) {
                    AggViewProbesDataManager probesData = avSample.getProbesData();
                    progress.setText("Loading " + avSample.sample.getDisplayName());

                    // Loads all chromosomes only when loadedChr is not -1; unlike the
                    // single-chromosome path, loadedChr is left unchanged here.
                    if (probesData.loadedChr != -1) {

                        AggViewProbesDataManager.PublishChunk loadedChunk = probesData.loadProbesAllChr();

                        if (!progress.isCancelled()) {
                            publish(loadedChunk); // Will invoke process() on the EDT.
                        }
                    }
                }
            }

            private List<String> findMovAvgSamplesWithoutProbes() {
                return avSamples.stream()
                        .filter(avSample -> !MovAvgSamplesManager.sampleHasProbes(avSample))
                        .map(avSample -> avSample.sample.getDisplayName())
                        .collect(Collectors.toList());
            }
        };

        worker.start(false, progress);
    }

    /**
     * Sums the sizes of each sample's "probes" and "snp-probes" streams in the background, then
     * either runs loader or does nothing, depending on confirmLoad.
     */
    private void checkProbeDataSpaceThenLoad(final JComponent parentComp,
                             final Collection<AggViewSample> avSamples, final Runnable loader) {

        BdProgresslessWorker<Long> w = new BdProgresslessWorker<Long>() {

            @Override
            protected Long build() {

                long result = 0;

                for (AggViewSample s : avSamples) {
                    long sampleProbeSizeBytes = s.sample.dnaData().probesStreamSize("probes");
                    long sampleSnpProbeSizeByte = s.sample.dnaData().probesStreamSize("snp-probes");

                    result += (sampleProbeSizeBytes + sampleSnpProbeSizeByte);
                }

                return result;
            }

            @Override
            protected void use(Long value) {
                // loader runs only when confirmed, and the flag is set at the same moment, so a
                // declined check is asked again next time.
                if (confirmLoad(value)) {
                    multiChromosomeLoadWarningShown = true;
                    loader.run();
                }
            }

            private boolean confirmLoad(long allProbesFileSize) {

                if (estimateRequiredBytes(allProbesFileSize) > getProbesSizeThreshold()) {
                    return showProbesSizeConfirmation() == JOptionPane.OK_OPTION;
                }

                return true;
            }

            private double estimateRequiredBytes(long actualProbeBytes) {
                // Scales the stream size by a fixed 2.75: 400 MB of probe streams gives an
                // estimate of 1100 MB.
                return actualProbeBytes * 2.75;
            }

            private long getProbesSizeThreshold() {
                // Runtime.freeMemory is the free part of the heap currently allocated, not
                // counting room the heap could still grow into, so the threshold can differ
                // between calls.
                return Runtime.getRuntime().freeMemory();
            }

            private int showProbesSizeConfirmation() {
                Container container = parentComp.getTopLevelAncestor();

                if (container != null) {
                    return JOptionPane.showConfirmDialog(
                            container,
                            "Showing probes while viewing multiple chromosomes\n" +
                                    "will load probes for all chromosomes.\n" +
                                    "Your VIA does not seem to have enough memory allocated.\n" +
                                    "Loading all probes may cause the software to slow down significantly.",
                            "Probes data too large",
                            JOptionPane.OK_CANCEL_OPTION
                    );
                } else {
                    // Without a top-level window no dialog can be shown, and this counts as
                    // Cancel, so nothing loads.
                    return JOptionPane.CANCEL_OPTION;
                }
            }
        }; // End of progress-less worker;

        w.start();
    }

    void addDataChunkLoadedListener(Runnable r) {
        dataChunkLoadedListeners.add(r);
    }

    private void notifyDataChunkLoaded() {
        for (Runnable r : dataChunkLoadedListeners) {
            r.run();
        }
    }

    /**
     * Any mode not listed counts as having no probes, so every sample would be named as missing
     * data.
     */
    private boolean sampleHasProbesForMode(AggViewSample avSample, AggViewDisplayMode mode) {
        switch (mode) {
            case CNPROBES:
            case MOVING_AVERAGES:
                return avSample.sample.dnaData().hasProbes();
            case ZYGOSITYPROBES:
                return avSample.sample.dnaData().hasSNPProbes();
            default:
                return false;
        }
    }

    /**
     * Compares chromosome names at the two ends of the zoom, so only a range with both ends in the
     * same chromosome counts as one.
     */
    private boolean isZoomOneChromosome(double low, double high) {
        ChromosomeInfo lowChr = organismInfo.getChromosomeFromGenomePosition(low);
        ChromosomeInfo highChr = organismInfo.getChromosomeFromGenomePosition(high);
        return lowChr.name.equals(highChr.name);
    }

    public AggViewProbesLoader(OrganismInfo organismInfo, JComponent parentComp) {
        this.organismInfo = organismInfo;
        this.parentComp = parentComp;
    }
}
