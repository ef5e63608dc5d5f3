/*
 * Copies the server's regions directory tree into a new checkpoint directory as a background task,
 * then reports the outcome to the coordinator. setCoordinator must be called before the worker
 * runs, because use and failed call the coordinator without a null check.
 */
package bd.nexus.admin.region;

import bd.dataaccess.standin.StandInServer;
import bd.domainentities.core.NexusUser;
import bd.uiutil.BdProgresslessWorker;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** Keeps a copy of the server's region lists before an update, to restore from. */
public class CheckpointWorker extends BdProgresslessWorker<Void> {
    private final NexusUser user;
    private ResourceUpdateDialog.ResourceUpdateCoordinator coordinator;

    CheckpointWorker(NexusUser user) {
        this.user = user;
    }

    void setCoordinator(ResourceUpdateDialog.ResourceUpdateCoordinator coordinator) {
        this.coordinator = coordinator;
    }

    @Override
    protected Void build() {
        Path regions = StandInServer.file("regions");
        // The user name and the current time in milliseconds give each checkpoint its own
        // directory.
        Path checkpoint = StandInServer.file("checkpoints/" + user.name() + "-" + System.currentTimeMillis() + "/regions");
        try (Stream<Path> files = Files.walk(regions)) {
            // Files.walk yields a directory before its contents and starts with regions itself, so
            // the checkpoint root and every target directory exist before files are copied into
            // them.
            for (Path source : (Iterable<Path>) files::iterator) {
                Path target = checkpoint.resolve(regions.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target);
                }
            }
        } catch (IOException e) {
            // An I/O failure, including a copy onto a target that already exists, is rethrown
            // unchecked so it reaches failed.
            throw new UncheckedIOException(e);
        }
        return null;
    }

    @Override
    protected void use(Void value) {
        coordinator.checkpointSucceeded();
    }

    @Override
    protected void failed(RuntimeException rte) {
        coordinator.checkpointFailed(rte);
    }

    @Override
    protected boolean shouldThrow(RuntimeException rte) {
        return false;
    }
}
