/*
 * Swing action that lets a user pick a .bam file for one sample, checks it and stores it on a
 * worker thread, and reports the outcome in a message dialog. The constructor fixes the enabled
 * state once, from the loaded sample type and the sample's state. actionPerformed asks before
 * replacing a stored file and then opens the chooser. upload runs a worker whose build step
 * produces an UploadResult and whose use step shows it and calls the subclass's finished hook. A
 * processed sample is also sent for a read-depth calculation after a successful store.
 */
package bd.nexus.upload;

import bd.dbentities.core.Task;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeModel;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.filechooser.BdAdvancedFileChooser;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import htsjdk.samtools.seekablestream.SeekableFileStream;

import scala.util.Try;

/**
 * Uploads a BAM file for one sample: the file (with its index) is stored with the sample's data,
 * and a processed sample is sent for its read depth to be computed. Enabled only for samples that
 * can be changed: not imported, locked, under review, loading or pending.
 */
public abstract class BAMUploadAction extends AbstractAction {

    private static final String TITLE = "Upload BAM";

    private final Sample sample;
    private final Project project;
    private final String user;
    private final String host;
    private final Component parent;

    public BAMUploadAction(Sample sample, Project project, String user, String host, Component parent) {
        super("Upload BAM...");
        this.sample = sample;
        this.project = project;
        this.user = user;
        this.host = host;
        this.parent = parent;
        // The enabled state is computed only here; a sample type that is not loaded (null)
        // disables the action outright.
        SampleTypeModel st = SampleTypeModel.getLoadedSampleType(sample.sampleType());
        setEnabled(st != null && !st.isExternal() && !sample.isLocked() && !sample.isUnderReview()
                && sample.dnaData().shouldProcess());
    }

    /** Runs on the event thread once the upload has ended; success tells whether the file was stored. */
    protected abstract void finished(boolean success);

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only a sample that already has a stored BAM is asked about replacement; any answer but
        // Yes, including closing the dialog, cancels before the chooser opens.
        if (sample.dnaData().bamData().fileDbURI().isDefined()
                && JOptionPane.showConfirmDialog(parent, "Sample " + sample.getDisplayName()
                        + " has a BAM file already. Replace it?", TITLE, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        BdAdvancedFileChooser chooser = new BdAdvancedFileChooser();
        chooser.setDialogTitle("BAM file of " + sample.getDisplayName());
        // Dropping the accept-all filter leaves only the .bam filter in the chooser.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(new FileNameExtensionFilter("BAM files (*.bam)", "bam"));
        File bam = chooser.selectFile(parent);
        // Nothing happens when the chooser returns no file.
        if (bam != null) {
            upload(bam);
        }
    }

    private void upload(File bam) {
        new BdProgresslessWorker<UploadResult>() {
            @Override
            protected UploadResult build() {
                // bamProblem yields an empty string for a usable file; a failure to open or read
                // the stream is turned into its message, so both kinds of problem end in the same
                // refusal below.
                String problem;
                try (SeekableFileStream stream = new SeekableFileStream(bam)) {
                    problem = SampleDataLoader.bamProblem(stream);
                } catch (IOException e) {
                    problem = e.getMessage();
                }
                if (!problem.isEmpty()) {
                    return new UploadResult(false, problem);
                }
                // The file is stored inside the project's sample transaction for this user and
                // host. The IOException is wrapped because the lambda cannot throw checked
                // exceptions; any failure comes back as a failed Try rather than as a thrown
                // exception.
                Try<Boolean> stored = project.transactSample(sample, () -> {
                    try {
                        SampleDataLoader.storeBamFile(sample, bam);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    return true;
                }, user, host);
                if (stored.isFailure()) {
                    return new UploadResult(false, "The BAM file was not stored: " + stored.failed().get().getMessage());
                }
                String message = "The BAM file of " + sample.getDisplayName() + " was stored.";
                // Only an already processed sample is resubmitted. When the request is refused,
                // the first refusal message replaces the read-depth note, and the result still
                // counts as a success because the file was stored.
                if (sample.dnaData().isProcessed()) {
                    List<String> refused = DNASampleData.process(project, project.owner().get(),
                            Collections.singletonList(sample), Task.CALCULATE_READ_DEPTH());
                    message += refused.isEmpty() ? "\nIts read depth will be computed." : "\n" + refused.get(0);
                }
                return new UploadResult(true, message);
            }

            @Override
            protected void use(UploadResult result) {
                // An error icon is shown for a check or store failure, an information icon
                // otherwise, and the dialog comes up before finished is called.
                JOptionPane.showMessageDialog(parent, result.message, TITLE,
                        result.success ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
                finished(result.success);
            }
        }.start();
    }

    /**
     * Carries the outcome from the worker's build step to its use step: whether the file was
     * stored and the text to show.
     */
    private static final class UploadResult {
        private final boolean success;
        private final String message;

        private UploadResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }
}
