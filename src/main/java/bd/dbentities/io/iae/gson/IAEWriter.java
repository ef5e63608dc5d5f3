/*
 * Streams positions into a gzip-compressed JSON array. beginPositions opens the file and the
 * array, writePosition serializes one position at a time so the whole set never sits in memory,
 * endPositions closes the array, and close finishes the stream. The calls must come in that order;
 * ensureClosed suits a finally block.
 */
package bd.dbentities.io.iae.gson;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;

/**
 * Writes positions one by one into a file as a gzip-compressed JSON array, the form in which a
 * sample's sequence variants are stored.
 */
public class IAEWriter {

    private Gson gson;
    private JsonWriter writer;

    public void beginPositions(Path file, IAEExclusionStrategy exclusionStrategy) throws IOException {
        // The exclusion strategy decides which fields Gson leaves out of every position written.
        gson = new GsonBuilder().setExclusionStrategies(exclusionStrategy).create();
        writer = gson.newJsonWriter(new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(file)),
                StandardCharsets.UTF_8));
        writer.beginArray();
    }

    public void writePosition(IAEPosition position) throws IOException {
        gson.toJson(position, IAEPosition.class, writer);
    }

    public void endPositions() throws IOException {
        writer.endArray();
    }

    public void close() throws IOException {
        JsonWriter open = writer;
        // Cleared before closing so that ensureClosed does not close again after a close that
        // threw.
        writer = null;
        open.close();
    }

    /** Closes the file unless close() already did. */
    public void ensureClosed() throws IOException {
        if (writer != null) {
            close();
        }
    }
}
