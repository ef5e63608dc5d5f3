/*
 * Immutable value for one entry, with factories that stamp the current user and clock, and a
 * conversion from stored Note entities. Null user or text becomes an empty string, so equality,
 * hashing and ordering never meet null. The version field records whether the text is HTML; it
 * takes no part in equality or order, so two entries differing only in version count as one.
 */
package bd.nexus.view.cn.drilldown;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Note;

import java.util.Comparator;
import java.util.Objects;

/**
 * One entry of an event's notes, variant interpretation or audit log: who wrote it, when (epoch
 * ms) and the text. Notes and interpretations are HTML, audit entries plain text.
 */
public class NoteElement implements Comparable<NoteElement> {

    /**
     * Given to notes and interpretations; audit entries take Note.PLAINTEXT_VERSION() instead.
     */
    public static final int HTML_VERSION = 2;

    /**
     * Later timestamp first, then user and text ascending as tie-breakers. Compare is 0 exactly
     * when equals holds, which matters because a TreeSet drops entries that compare as 0. Example:
     * times 2000 and 1000 sort 2000 first; two entries at 1000 by "ann" and "bob" sort "ann"
     * first.
     */
    private static final Comparator<NoteElement> NEWEST_FIRST = Comparator
            .comparingLong((NoteElement e) -> e.timestamp).reversed()
            .thenComparing(e -> e.userId)
            .thenComparing(e -> e.note);

    public final String userId;
    public final long timestamp;
    public final String note;
    public final int version;

    public NoteElement(String userId, long timestamp, String note, int version) {
        // Null becomes empty so the comparator's thenComparing and equals never see null.
        this.userId = userId == null ? "" : userId;
        this.timestamp = timestamp;
        this.note = note == null ? "" : note;
        this.version = version;
    }

    public static NoteElement createNoteElement(String note) {
        return new NoteElement(currentUser(), System.currentTimeMillis(), note, HTML_VERSION);
    }

    public static NoteElement createVariantInterpretationElement(String note) {
        return new NoteElement(currentUser(), System.currentTimeMillis(), note, HTML_VERSION);
    }

    public static NoteElement createAuditElement(String audit) {
        return new NoteElement(currentUser(), System.currentTimeMillis(), audit, Note.PLAINTEXT_VERSION());
    }

    static NoteElement fromEntity(Note note, int version) {
        // The version comes from the caller, which knows which list the entity belongs to.
        return new NoteElement(note.author(), note.time().getTime(), note.text(), version);
    }

    private static String currentUser() {
        NexusUser user = NexusUser.user();
        // When no user is logged in, the author is empty.
        return user == null ? "" : user.name();
    }

    @Override
    public int compareTo(NoteElement other) {
        return NEWEST_FIRST.compare(this, other);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NoteElement)) return false;
        NoteElement other = (NoteElement) o;
        // Version is left out, in step with compareTo and hashCode.
        return timestamp == other.timestamp && userId.equals(other.userId) && note.equals(other.note);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, timestamp, note);
    }

    @Override
    public String toString() {
        return note;
    }
}
