/*
 * Stand-in for the server's data store: one folder of the stand-in's data folder (see
 * StandInServer), read and written by names relative to that folder.
 */
package bd.dbentities.core;

import bd.dataaccess.standin.StandInServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.List;

public class DataStore {

    private final String folder;

    public DataStore(String folder) {
        this.folder = folder;
    }

    /** The folder of the data that this store covers, relative, with / separators ("" = all). */
    public String folder() {
        return folder;
    }

    public DataStore sub(String name) {
        return new DataStore(path(name));
    }

    public boolean exists(String name) {
        return Files.exists(file(name));
    }

    public <T> T read(String name, Type type) {
        return StandInServer.read(path(name), type);
    }

    public void write(String name, Object value) {
        StandInServer.write(path(name), value);
    }

    public List<String> list(String name) {
        return StandInServer.list(path(name));
    }

    public void delete(String name) {
        StandInServer.delete(path(name));
    }

    public java.nio.file.Path file(String name) {
        return StandInServer.file(path(name));
    }

    public byte[] readBytes(String name) {
        try {
            return Files.readAllBytes(file(name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void writeBytes(String name, byte[] bytes) {
        java.nio.file.Path target = file(name);
        try {
            Files.createDirectories(target.getParent());
            Files.write(target, bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public long length(String name) {
        try {
            return Files.size(file(name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String path(String name) {
        if (folder.isEmpty()) {
            return name;
        }
        return name.isEmpty() ? folder : folder + "/" + name;
    }

    @Override
    public String toString() {
        return "DataStore(" + folder + ")";
    }
}
