package bd.nexus;

import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.uiutil.filechooser.BdAdvancedFileChooser;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import legacy.bd.framework.ProgressDone;
import legacy.bd.ui.BdSwingxWorker;

import scala.Option;

/**
 * Saves one locked sample's detailed events table to a file the user chooses.
 */
class SingleDetailEventsExporter implements DetailEventsExporter {

    private static final String FILE_EXTENSION = ".txt";

    private final JComponent component;
    private final Component workerOwner;
    private final Project project;

    SingleDetailEventsExporter(JComponent component, Component workerOwner, Project project) {
        this.component = component;
        this.workerOwner = workerOwner;
        this.project = project;
    }

    void exportDetailedEvent(String sampleName) {
        new BdSwingxWorker<Sample, Object>(workerOwner, false) {
            @Override
            protected Sample compute(ProgressDone progress) {
                Option<Sample> sample = project.existingSample(sampleName);
                return sample.isDefined() ? sample.get() : null;
            }

            @Override
            protected void finishUp(boolean cancelled) {
                if (cancelled) {
                    return;
                }
                Sample sample = bdGet();
                if (sample == null) {
                    showError(new SampleNotFoundException(sampleName).getMessage());
                } else {
                    exportDetailedEvents(Collections.singletonList(sample));
                }
            }
        }.start(false);
    }

    @Override
    public void exportDetailedEvents(List<Sample> lockedSamples) {
        for (Sample sample : lockedSamples) {
            BdAdvancedFileChooser chooser = BdAdvancedFileChooser.buildDefaultBDSaveDialog(
                    "Export Detailed Events Table", sample.getDisplayName() + FILE_EXTENSION, false);
            File targetFile = chooser.selectOutputFile(component);
            if (targetFile == null) {
                return;
            }
            try {
                writeDetailedEventsTableToFile(sample, targetFile);
            } catch (SampleNotFoundException | IOException e) {
                showError(e.getMessage());
            }
        }
    }

    private void showError(String message) {
        JOptionPane.showMessageDialog(component, message, "Export Detailed Events Table", JOptionPane.ERROR_MESSAGE);
    }
}
