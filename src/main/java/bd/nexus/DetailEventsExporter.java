/*
 * Declares bulk export of locked samples and supplies a shared writer that copies one sample's
 * stored detailed events bytes to a file.
 */
package bd.nexus;

import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * Exports the detailed events table kept with each locked sample when it was locked.
 */
interface DetailEventsExporter {

    void exportDetailedEvents(List<Sample> lockedSamples);

    default void writeDetailedEventsTableToFile(Sample sample, File targetFile) throws SampleNotFoundException, IOException {
        // A missing sample is reported before the stored export is checked, so callers can tell
        // the two failures apart by exception type.
        if (!sample.exists()) {
            throw new SampleNotFoundException(sample.getDisplayName());
        }
        DNASampleData dnaData = sample.dnaData();
        if (!dnaData.hasLockedExport()) {
            throw new IOException("No detailed events table is stored for " + sample.getDisplayName() + ".");
        }
        // Files.write with no options creates the file or truncates an existing one.
        Files.write(targetFile.toPath(), dnaData.retrieveLockedExport());
    }
}
