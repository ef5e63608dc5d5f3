package bd.nexus;

import bd.common.util.BdExecutorUtils;
import bd.domainentities.core.Sample;
import bd.uiutil.filechooser.BdAdvancedFileChooser;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import legacy.bd.nexus.ui.ProgressMonitor;
import legacy.bd.ui.DialogUtil;
import legacy.bd.util.HtmlUtil;

/**
 * This exporter allows users to start an export that creates an individual text file
 * for each selected sample's detailed events.
 */
public class MultipleDetailEventsExporter implements DetailEventsExporter {
    /**
     * Set by each call to exportDetailedEvents and read later by the background worker, both to
     * check file names and to build each target path.
     */
    private String outputDirectory;
    private final JComponent component;
    private final String FILE_EXTENSION = ".txt";

    MultipleDetailEventsExporter(JComponent component) {
        this.component = component;
    }
    private String selectOutputDirectory(){
        // select a directory
        final BdAdvancedFileChooser exportChooser =
                BdAdvancedFileChooser.buildDefaultBDSaveDialog("Directory where to export detailed event tables","", false);

        exportChooser.setMultiSelectionEnabled(false);
        exportChooser.setAcceptAllFileFilterUsed(false);
        exportChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        File outputDirectoryFile = exportChooser.selectFile(component);

        if (outputDirectoryFile != null) {
            return outputDirectoryFile.getAbsolutePath();
        }

        return null;
    }

    @Override
    public void exportDetailedEvents(List<Sample> lockedSamples) {

        // get the directory we will write files to
        outputDirectory = selectOutputDirectory();
        // Null means the chooser was dismissed, so nothing is exported and no progress monitor is
        // shown.
        if (outputDirectory == null) {
            return;
        }

        // set up the progress monitor shown while the worker runs
        final ProgressMonitor progressMonitor =
                new ProgressMonitor(component, "", "", 0, 100);

        progressMonitor.setTitle("Exporting Detailed Events Progress");
        progressMonitor.setModal(true);
        // Zero delays make the monitor pop up at once instead of waiting to judge how long the
        // export will take.
        progressMonitor.setMillisToPopup(0);
        progressMonitor.setMillisToDecideToPopup(0);

        // worker class to perform the export as it runs
        class ExportWorker extends SwingWorker<List<String>, String> {
            /**
             * This method runs on a background thread;
             * no maintenance on GUI state here
             * @return A list of messages describing the samples that failed or were renamed
             */
            @Override
            protected List<String> doInBackground() {
                double currentCount = 0.0;
                List<String> failedSamples = new ArrayList<>();

                for ( Sample lockedSample : lockedSamples) {
                    // the user wants to stop this export
                    if (isCancelled()) {
                        break;
                    }

                    // get the sample's display name and make sure it's a valid file name
                    // if not, we save as the sample ID and document that
                    String sampleDisplayName = lockedSample.getDisplayName();
                    String fileName;
                    if (isValidFileName(sampleDisplayName)) {
                        fileName = sampleDisplayName;
                    } else {
                        // The sample ID replaces a display name the file system rejects. The note
                        // goes into the failure list, so the error dialog appears at the end even
                        // if the write succeeds.
                        fileName = lockedSample.name();
                        failedSamples.add("Attempting to save " + sampleDisplayName + " as " + fileName);
                    }

                    File targetFile = new File(outputDirectory, fileName + FILE_EXTENSION);

                    try {
                        writeDetailedEventsTableToFile(lockedSample, targetFile);
                    } catch (SampleNotFoundException | IOException  e) {
                        failedSamples.add(e.getMessage());
                    }

                    currentCount++;
                    // currentCount is a double so the division is not integer division. For
                    // example, with 3 samples, after the first one (1 / 3) * 100 = 33.3 truncates
                    // to 33. An empty list never enters the loop, so there is no division by zero.
                    int percentage = (int) ((currentCount / lockedSamples.size()) * 100);
                    setProgress(percentage);
                }

                return failedSamples;

            }

            /**
             * This method is called on completion of the swing worker task.
             * This method can access the GUI state
             */
            @Override
            protected void done() {
                progressMonitor.close();

                try {
                    // the user clicked stop
                    if (!isCancelled()) {
                        List<String> failedSamples = get();

                        if (!(failedSamples.isEmpty())) {
                            // error message to tell which samples failed, and how
                            showFailedSamplesDialog(get());

                        } else {
                            JOptionPane.showMessageDialog(component,
                                    "Detailed events have been successfully exported.");
                        }
                    }
                } catch (InterruptedException e) {
                    // should not occur, get is only called after doInBackground completed
                    throw new RuntimeException(e);
                } catch (ExecutionException e) {
                    // Rethrows a failure raised inside doInBackground on the event thread.
                    throw BdExecutorUtils.unwrapExecutionException(e);
                }
            }

            private boolean isValidFileName(String name) {
                try {
                    // The name is valid when the default file system accepts it as a path element;
                    // only InvalidPathException counts as invalid.
                    Paths.get(outputDirectory, name, FILE_EXTENSION);
                    return true;
                } catch (InvalidPathException ipe) {
                    return false;
                }
            }

        }

        ExportWorker worker = new ExportWorker();
        worker.addPropertyChangeListener(evt -> {
            // when instructed to start, set progress monitor
            if ("state".equals(evt.getPropertyName()) && worker.getState() == SwingWorker.StateValue.STARTED) {
                // This reads the first sample, so it assumes lockedSamples holds at least one
                // entry.
                updateProgressMonitor(progressMonitor, 0, 0, lockedSamples.size(),
                        "Exporting " + lockedSamples.get(0).getDisplayName());
            }
            // notification from worker that it is finished (it may have been canceled)
            else if (worker.getState() == SwingWorker.StateValue.DONE) {
                progressMonitor.close();
            }
            // worker is still running; update the display to show where it is
            else if ("progress".equals(evt.getPropertyName())) {
                int progress = (Integer) evt.getNewValue();
                // This turns the percentage back into a count of finished samples, which is also
                // the index of the sample now being written. With 3 samples, 33 gives ceil(0.99) =
                // 1 and 100 gives 3, which equals the size and shows the completion note.
                int currentSample = (int) Math.ceil((progress / 100.0) * lockedSamples.size());
                String sampleNote;
                if (currentSample == lockedSamples.size()) {
                    sampleNote = "Export Completed";
                } else {
                    sampleNote = lockedSamples.get(currentSample).getDisplayName();
                }
                updateProgressMonitor(progressMonitor, progress, currentSample, lockedSamples.size(), sampleNote);
            }
            // The monitor's cancel button is only noticed when a property change arrives. The
            // worker then stops before its next sample.
            if (progressMonitor.isCanceled()) {
                worker.cancel(true);
            }
        });
        worker.execute();
    }

    private void updateProgressMonitor(ProgressMonitor progressMonitor, int progress,
            int currentSample, int totalSamples, String sampleName) {
        // The note is wrapped as HTML so the <br> shows as a line break.
        String message = HtmlUtil.wrap("Completed " + currentSample + "/" + totalSamples
                + "<br>" + sampleName);
        progressMonitor.setNote(message);
        progressMonitor.setProgress(progress);
    }

    private void showFailedSamplesDialog(List<String> failedSamples) {
        String title = "Error";
        String message = "Failed to export the following samples";
        String output = String.join("\n", failedSamples);
        DialogUtil.displayMessageDialog(SwingUtilities.getWindowAncestor(component), message, output, title);
    }
}
