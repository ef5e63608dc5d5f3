/*
 * Identifies an aggregate by a file of sample names and loads it through SampleListLoader, which
 * calls readSampleNames on every load. Equality, generated by Lombok, compares only the file, so
 * two identifiers for the same File are one profile. hasType always answers true, because which
 * samples have calls is known only after the file is read and the samples are looked up.
 */
package bd.nexus.view.profileview.selection;

import bd.dbentities.core.DataStore;
import bd.nexus.view.profileview.ProfileEventType;
import bd.nexus.view.profileview.ProfileIdentifierVisitor;
import bd.nexus.view.profileview.loading.AggregateProfileLoader;
import bd.nexus.view.profileview.loading.SampleListLoader;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import legacy.bd.cgh.model.OrganismInfo;

import lombok.EqualsAndHashCode;

/**
 * An aggregate of the samples a text file names, one sample name a line; blank lines and lines
 * starting with # are skipped. The file is read again each time the aggregate is loaded.
 */
@EqualsAndHashCode(callSuper = false)
public class FileProfileIdentifier extends ProfileIdentifier {

    private final File file;

    public FileProfileIdentifier(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public boolean hasType(ProfileEventType type, DataStore store, OrganismInfo organism) {
        return true;
    }

    @Override
    public AggregateProfileLoader getLoader() {
        return new SampleListLoader(this::readSampleNames);
    }

    /**
     * Lines are trimmed before the checks, and distinct keeps the first of each repeated name: the
     * lines " S1 ", "#x", "", "S1" and "S2" give [S1, S2]. A read error is rethrown unchecked, so
     * it surfaces from the loader's load call.
     */
    List<String> readSampleNames() {
        try {
            return Files.readAllLines(file.toPath()).stream()
                    .map(String::trim)
                    .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                    .distinct()
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public <T> T acceptVisitor(ProfileIdentifierVisitor<T> visitor) {
        return visitor.visitFileAggregate(this);
    }
}
