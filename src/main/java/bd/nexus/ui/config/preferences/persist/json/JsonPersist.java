/*
 * Reads and writes NexusPreferences as pretty-printed UTF-8 JSON in one fixed file under the
 * user's home directory. load never throws: a missing, unreadable, malformed or empty file yields
 * fresh defaults, and the problem is reported on standard error. save creates the folder before
 * writing and turns any I/O failure into a CompletionException that carries the file path.
 */
package bd.nexus.ui.config.preferences.persist.json;

import bd.nexus.ui.config.preferences.NexusPreferences;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import legacy.bd.util.CompletionException;

/**
 * Keeps NexusPreferences as JSON in ~/.nexus/preferences.json.
 */
public class JsonPersist {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public Path getFile() {
        return Paths.get(System.getProperty("user.home"), ".nexus", "preferences.json");
    }

    /** The saved preferences; defaults when nothing was saved or the file cannot be read. */
    public NexusPreferences load() {
        Path file = getFile();
        if (Files.exists(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // Gson returns null for an empty file, so that case also falls through to the
                // defaults below.
                NexusPreferences prefs = GSON.fromJson(in, NexusPreferences.class);
                if (prefs != null) {
                    return prefs;
                }
            } catch (IOException | JsonParseException e) {
                System.err.println("Ignoring unreadable preferences " + file + ": " + e.getMessage());
            }
        }
        return new NexusPreferences();
    }

    public void save(NexusPreferences preferences) {
        Path file = getFile();
        try {
            // Creates the .nexus folder when it is absent; without it, opening the writer would
            // fail on the very first save.
            Files.createDirectories(file.getParent());
            // The writer replaces any earlier contents of the file, so the saved JSON always holds
            // the whole preferences object.
            try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(preferences, out);
            }
        } catch (IOException e) {
            throw new CompletionException(e, "Could not save preferences to " + file + ": " + e.getMessage());
        }
    }
}
