/*
 * A TreeSet of NoteElement, so entries stay ordered newest first and exact duplicates (same time,
 * author and text) collapse into one. The factories wrap stored Note arrays, tagging every entry
 * with the version of its list, and toString joins the readable text.
 */
package bd.nexus.view.cn.drilldown;

import bd.common.util.StringUtil;
import bd.domainentities.core.Note;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * The notes, variant interpretations or audit entries of one event, newest first.
 */
public class Notes extends TreeSet<NoteElement> {

    public Notes() {
    }

    public static Notes transformFromEntityArrayNotes(Note[] notes) {
        return fromEntities(notes, NoteElement.HTML_VERSION);
    }

    public static Notes transformFromEntityArrayVariantInterp(Note[] notes) {
        return fromEntities(notes, NoteElement.HTML_VERSION);
    }

    public static Notes transformFromEntityArrayAudit(Note[] notes) {
        return fromEntities(notes, Note.PLAINTEXT_VERSION());
    }

    private static Notes fromEntities(Note[] notes, int version) {
        Notes result = new Notes();
        // Entities equal in time, author and text are added only once.
        Arrays.stream(notes).map(n -> NoteElement.fromEntity(n, version)).forEach(result::add);
        return result;
    }

    /** The text of the entries, newest first, as the table shows it. */
    @Override
    public String toString() {
        // Plain-text entries are kept as they are; the others are HTML, so tags are stripped and
        // the result trimmed. Empty texts are skipped so no stray separators appear. Example:
        // plain entries "b" (newer) and "a" give "b; a".
        return stream()
                .map(e -> e.version == Note.PLAINTEXT_VERSION() ? e.note : StringUtil.stripHtmlTags(e.note).trim())
                .filter(text -> !text.isEmpty())
                .collect(Collectors.joining("; "));
    }
}
