/*
 * Writes the selected samples to one gzip-compressed JSON file that has a top-level version string
 * and a samples array with one entry per processed sample. exportSamples checks processing state
 * with dialogs, asks for the target file, then starts a SwingWorker. The worker loads each sample
 * through loadCallData, converts it with createEventsArray and appends it to a single shared
 * JsonWriter, so samples are written one at a time rather than collected first. The worker's
 * percent progress is turned into notes on a modal ProgressMonitor by a property listener, and
 * cancelling the monitor cancels the worker. done() then shows either the error text the worker
 * returned or a success message.
 */
package bd.nexus.export;

import bd.common.util.BdExecutorUtils;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SimpleOrganismInfo;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallData;
import bd.nexus.view.cn.drilldown.dataloading.LoadSampleDataFutures;
import bd.nexus.view.cn.drilldown.dataloading.LoaderThreadPool;
import bd.nexus.view.cn.drilldown.dataloading.SampleVGLoader;
import bd.nexus.view.cn.drilldown.dataloading.SampleVGs;
import bd.nexus.view.sv.callmodel.SvSampleCallData;
import bd.uiutil.filechooser.BdAdvancedFileChooser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.ProgressMonitor;
import legacy.bd.util.CompletionException;
import legacy.bd.util.HtmlUtil;

import lombok.Value;

/**
 * This class is used to export events of selected samples to JSON format
 */
public class JsonExporter {

    /**
     * Written as the value of the top-level "version" key, ahead of the samples array.
     */
    private static final String VERSION = "3.0";

    /**
     * Title shared by both dialogs about unprocessed samples.
     */
    private static final String DIALOG_TITLE = "Unprocessed Samples Detected";


    /**
     * Returns the absolute path of the single file chosen in a save dialog, and createJsonWriter
     * opens that path directly; returns null when the dialog yields no file, which ends the export
     * silently.
     */
    private static String selectOutputDirectory(JComponent component) {
        BdAdvancedFileChooser exportChooser = BdAdvancedFileChooser
                .buildDefaultBDSaveDialog("Select destination directory for exported samples", "sample-event-export.json.gz", false);
        exportChooser.setMultiSelectionEnabled(false);
        exportChooser.setAcceptAllFileFilterUsed(false);

        // Only .gz files are listed, because the all-files filter is turned off just above.
        FileNameExtensionFilter filter = new FileNameExtensionFilter("GZip JSON", "gz");
        exportChooser.setFileFilter(filter);
        File outputDirectoryFile = exportChooser.selectOutputFile(component);

        if (outputDirectoryFile != null) {
            return outputDirectoryFile.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * Steps run in a fixed order: processing check, target file choice, monitor creation, then the
     * background worker. The method returns as soon as the worker starts, so the export finishes
     * asynchronously.
     */
    public static void exportSamples(final List<Sample> samples, final JComponent component){
        if (!shouldSamplesBeExported(samples, component)) {
            return;
        }

        final String outputDirectory = selectOutputDirectory(component);
        if (outputDirectory == null) return;

        // Created before the worker so that both the listener and done() can close it.
        final ProgressMonitor progressMonitor = createProgressMonitor(component);

        SwingWorker<String, Void> worker = new SwingWorker<String, Void>() {

            @Override
            protected String doInBackground() {
                // Declared outside the try so the finally block can close it on both the success
                // and error paths.
                JsonWriter jsonWriter = null;
                // Set only after a sample's call data has loaded, so errors from that point on can
                // name the sample.
                String currentSampleName = null;
                try {
                    // HTML escaping is off so characters such as <, > and & appear literally in
                    // names and gene lists.
                    Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
                    jsonWriter = createJsonWriter(gson, outputDirectory);
                    // The envelope is opened by hand so that each sample can be streamed into the
                    // open array as its own element.
                    jsonWriter.beginObject();
                    jsonWriter.name("version");
                    jsonWriter.value(VERSION);
                    jsonWriter.name("samples");
                    jsonWriter.beginArray();
                    jsonWriter.flush();
                    // A double, so the division below is floating point; it also counts skipped
                    // unprocessed samples, so progress can still reach 100.
                    double currentCount = 0;
                    for (Sample sample : samples) {
                        ++currentCount;
                        DNASampleData dnaData = sample.dnaData();
                        // Unprocessed samples are skipped without notice because the user was
                        // already told in shouldSamplesBeExported.
                        if (!dnaData.isProcessed()) continue;
                        SampleCallData data = loadCallData(sample);
                        currentSampleName = sample.getDisplayName();
                        Events events = createEventsArray(data);
                        String percentAOH = dnaData.getAttributeVal(DNASampleData.PERCENT_AOH());
                        // An empty value is kept as an empty string; otherwise it is reformatted
                        // to three decimals, e.g. "12.3456" becomes "12.346" and "0.5" becomes
                        // "0.500". Text that cannot be parsed throws, and the catch below turns it
                        // into the returned message.
                        if (!percentAOH.isEmpty()) {
                            float f = Float.parseFloat(percentAOH);
                            DecimalFormat df = new DecimalFormat("#0.000");
                            percentAOH = df.format(f);
                        }
                        String estimatedGender = dnaData.getAttributeValue(DNASampleData.ESTIMATED_GENDER());
                        SampleInfoForExport sampleInfo = new SampleInfoForExport(currentSampleName, estimatedGender, percentAOH, events);
                        // Appends this sample as the next element of the open samples array; event
                        // lists left null are omitted by Gson's default settings.
                        gson.toJson(sampleInfo, SampleInfoForExport.class, jsonWriter);
                        jsonWriter.flush();
                        // Example: with 4 samples, after the third one (3/4)*100 gives 75.
                        int percentage = (int) ((currentCount / samples.size()) * 100);
                        setProgress(percentage);
                        // Cancellation is checked only after a sample has been written, and the
                        // loop then falls through to close the array and object.
                        if (isCancelled()) break;
                    }
                    jsonWriter.endArray();
                    jsonWriter.endObject();
                    // A null result means success to done().
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (currentSampleName != null) {
                        return "Error exporting sample '" + currentSampleName + "': " + e.getMessage();
                    }
                    return e.getMessage();
                } finally {
                    // Closing the writer also closes the gzip stream, which completes the
                    // compressed file.
                    if (jsonWriter != null) {
                        try {
                            jsonWriter.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            protected void done() {
                progressMonitor.close();
                try {
                    // A cancelled worker's get() would throw CancellationException, so no dialog
                    // is shown after a cancel.
                    if (!isCancelled()) {
                        String error = get();
                        if (error != null) {
                            JOptionPane.showMessageDialog(component, error);
                        } else {
                            JOptionPane.showMessageDialog(component, "Samples have been successfully exported.");
                        }
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                } catch (ExecutionException e) {
                    throw BdExecutorUtils.unwrapExecutionException(e);
                }
            }
        };

        // Maps worker events to the monitor: the STARTED state shows the first sample, DONE closes
        // the monitor, and a progress change recomputes the count and note.
        worker.addPropertyChangeListener(evt -> {
            if ("state".equals(evt.getPropertyName()) && worker.getState() == SwingWorker.StateValue.STARTED) {
                updateProgressMonitor(progressMonitor, 0, 0, samples.size(), "Exporting " + samples.get(0).getDisplayName());
            } else if (worker.getState() == SwingWorker.StateValue.DONE) {
                progressMonitor.close();
            } else if ("progress".equals(evt.getPropertyName())) {
                int progress = (int) evt.getNewValue();

                // Converts the percentage back into a sample count. With 3 samples, progress 33
                // gives ceil(0.99) = 1, so the note names samples.get(1); progress 100 gives 3,
                // which equals the size and shows "Export Completed".
                int currentSample = (int) Math.ceil((progress / 100.0) * samples.size());
                String sampleNote = currentSample == samples.size() ? "Export Completed" : samples.get(currentSample).getDisplayName();
                updateProgressMonitor(progressMonitor, progress, currentSample, samples.size(), sampleNote);
            }

            // Runs on every property change, so pressing the monitor's cancel takes effect at the
            // next event.
            if (progressMonitor.isCanceled()) {
                worker.cancel(true);
            }
        });

        worker.execute();
    }

    /**
     * Returns true with no dialog when all samples are processed, and an empty list counts as all
     * processed. When none are processed it shows an information dialog and returns false. In a
     * mixed selection it returns true only if the user picks "Continue".
     */
    private static boolean shouldSamplesBeExported(List<Sample> selectedSamples, JComponent component) {
        if (selectedSamples.stream().allMatch(sample ->  sample.dnaData().isProcessed())) {
            return true;
        } else if (selectedSamples.stream().noneMatch(sample ->  sample.dnaData().isProcessed())) {
            JOptionPane.showMessageDialog(component, "Only processed samples can be exported. None of the samples selected are processed.", DIALOG_TITLE, JOptionPane.INFORMATION_MESSAGE);
            return false;
        } else {
            int retval = warnBeforeExporting(component);
            return retval == 0;
        }
    }

    /**
     * Returns the chosen option index: 0 for "Continue", 1 for "Cancel", or
     * JOptionPane.CLOSED_OPTION (-1) if the dialog is closed, which the caller treats as a
     * refusal.
     */
    private static int warnBeforeExporting(JComponent component) {
        String[] options = new String[] { "Continue", "Cancel" };
        return JOptionPane.showOptionDialog(SwingUtilities.getWindowAncestor(component),
                "Some of the selected samples are unprocessed and will be excluded from export. Continue?",
                DIALOG_TITLE,
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[0]);
    }

    /**
     * Blocks the calling worker thread while it loads one sample. The sample's type must already
     * be loaded, or a CompletionException is thrown. Loads are submitted to the shared pool, the
     * four process calls then run in order, and the resulting SampleVGs feed both SampleCallData
     * and SvSampleCallData.
     */
    private static SampleCallData loadCallData(Sample sample) {
        DNASampleData dnaData = sample.dnaData();
        SampleTypeModel stm = SampleTypeModel.getLoadedSampleType(sample.sampleType());
        if (stm == null) {
            throw new CompletionException("Sample type " + sample.sampleType() + " is not loaded. Please try again.");
        }
        OrganismInfo org = SimpleOrganismInfo.getOrganismInfo(dnaData.getOrganism(), dnaData.getBuild());

        SampleVGLoader vgLoader = new SampleVGLoader(sample, new ArrayList<>(),
                null, org, Logger.getLogger("Sample Json Export: " + sample.name()) );
        LoadSampleDataFutures futures = new LoadSampleDataFutures(sample, new ArrayList<>());
        LoaderThreadPool loaderPool = new LoaderThreadPool(BdExecutorUtils.threadPool);
        // Submission has to come first because the process calls below read their results from
        // these futures, which is why they can throw InterruptedException or ExecutionException.
        futures.submitAll(loaderPool, stm, org);
        try {
            vgLoader.processCnData(futures);
            vgLoader.processSnpData(futures);
            vgLoader.processSeqVarData(futures, new IAEVariant.ValuedRegionComparator());
            vgLoader.processSvData(futures);
        } catch (InterruptedException | ExecutionException e) {
            // Wrapped so the failure reaches doInBackground's catch and appears as the returned
            // error text.
            throw new CompletionException("Could not load sample: " + e.getMessage());
        }

        // Called only after all four process calls have consumed the futures.
        SampleVGs sampleVGs = vgLoader.load();
        SampleCallData result = new SampleCallData(sample, org, sampleVGs);
        SvSampleCallData svSampleCallData = new SvSampleCallData(sampleVGs);
        result.build(svSampleCallData);

        return result;
    }

    private static ProgressMonitor createProgressMonitor(JComponent component) {
        // The 0–100 range matches the worker's percentage, and the zero delays make the dialog
        // appear at once.
        ProgressMonitor progressMonitor =  new ProgressMonitor(component, "", "", 0, 100);
        progressMonitor.setTitle("Exporting All Events Progress");
        progressMonitor.setModal(true);
        progressMonitor.setMillisToPopup(0);
        progressMonitor.setMillisToDecideToPopup(0);

        return progressMonitor;
    }

    private static void updateProgressMonitor(ProgressMonitor progressMonitor, int progress, int currentSample, int totalSamples, String sampleName) {
        // Produces a two-line HTML note, e.g. "Completed 2/5" above the sample name.
        String message = HtmlUtil.wrap("Completed " + currentSample + "/" + totalSamples + "<br>" + sampleName);
        progressMonitor.setNote(message);
        progressMonitor.setProgress(progress);
    }

    private static JsonWriter createJsonWriter(Gson gson, String outputDirectory) throws IOException {
        // The chosen path is opened as the output file itself; by default Files.newOutputStream
        // creates the file or truncates an existing one.
        OutputStream outputStream = Files.newOutputStream(Paths.get(outputDirectory));
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
        return gson.newJsonWriter(new OutputStreamWriter(gzipOutputStream));
    }

    /**
     * Runs SampleCallDataExporter once, then copies each of the four lists only when it is
     * non-empty. Empty categories stay null, so Gson leaves them out of that sample's events
     * object.
     */
    private static Events createEventsArray(SampleCallData callData) {
        Events events = new Events();
        SampleCallDataExporter callDataExporter = new SampleCallDataExporter(callData);
        callDataExporter.processEventsForExport();

        if (!callDataExporter.getCnvEvents().isEmpty()) events.cnvEvents = callDataExporter.getCnvEvents();
        if (!callDataExporter.getSnpEvents().isEmpty()) events.snpEvents = callDataExporter.getSnpEvents();
        if (!callDataExporter.getSeqvarEvents().isEmpty()) events.seqVarEvents = callDataExporter.getSeqvarEvents();
        if (!callDataExporter.getSvEvents().isEmpty()) events.svEvents = callDataExporter.getSvEvents();

        return events;
    }

    @Value
    private static class SampleInfoForExport {
        String sampleName;
        String estimatedGender;
        String percentAoh;
        Events events;
    }

    /**
     * Every list starts as null and is set only by createEventsArray.
     */
    private static class Events {
        List<ExportedEvent> cnvEvents = null;
        List<ExportedEvent> snpEvents = null;
        List<ExportedEvent> seqVarEvents = null;
        List<ExportedSvEvent> svEvents = null;
    }
}
