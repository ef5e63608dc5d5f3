/*
 * A value holding one note; a shared Gson turns arrays of notes into JSON and back, reading and
 * writing the fields directly by name.
 */
package bd.domainentities.core;

import java.util.Date;

import com.google.gson.Gson;

/**
 * One note or audit entry on an event. A list of notes is kept in a string as a JSON array of
 * {"author", "time" (epoch ms), "text", "version"}.
 */
public class Note {

    private static final Gson GSON = new Gson();

    private final String author;
    private final long time;
    private final String text;
    private final int version;

    public Note(String author, Date time, String text, int version) {
        this.author = author;
        // Stored as epoch milliseconds; time() builds a new Date on each call, so callers cannot
        // change the note through it.
        this.time = time.getTime();
        this.text = text;
        this.version = version;
    }

    /** The version of notes whose text is plain text rather than HTML. */
    public static int PLAINTEXT_VERSION() {
        return 1;
    }

    /** The notes serialised in that string; none for a null or blank string. */
    public static Note[] parseNotes(String serialized) {
        if (serialized == null || serialized.trim().isEmpty()) {
            return new Note[0];
        }
        // Malformed JSON makes Gson throw its own exception rather than return no notes.
        return GSON.fromJson(serialized, Note[].class);
    }

    /** The notes in the form parseNotes reads. */
    public static String serializeNotes(Note[] notes) {
        // A null array is written as JSON null.
        return GSON.toJson(notes);
    }

    public String author() {
        return author;
    }

    public Date time() {
        return new Date(time);
    }

    public String text() {
        return text;
    }
}
