package bd.nexus;

import bd.domainentities.core.Note;
import bd.domainentities.core.SvData;
import bd.nexus.view.cn.drilldown.NoteElement;
import bd.nexus.view.cn.drilldown.Notes;
import bd.nexus.view.cn.drilldown.PersistenceManager;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.ArrayList;
import java.util.List;

import scala.collection.JavaConversions;

/**
 * Turns the review data of a sample's SV events into the stored form, one SvTuple per event.
 */
public final class SvEventsConverter {

    private SvEventsConverter() {
    }

    public static scala.collection.Iterator<SvData.SvTuple> convert(scala.collection.Iterable<SvEventDetails> svEvents) {
        List<SvData.SvTuple> tuples = new ArrayList<>();
        for (SvEventDetails event : JavaConversions.asJavaIterable(svEvents)) {
            tuples.add(new SvData.SvTuple(
                    event.getUid().toString(),
                    serialize(event.getNotes(), NoteElement.HTML_VERSION),
                    serialize(event.getAudit(), Note.PLAINTEXT_VERSION()),
                    orEmpty(event.getClassification()),
                    orEmpty(event.getPreclassification()),
                    event.isEventMarked(),
                    serialize(event.getVariantInterpretation(), NoteElement.HTML_VERSION)));
        }
        return JavaConversions.asScalaIterator(tuples.iterator());
    }

    private static String serialize(Notes notes, int version) {
        return notes == null || notes.isEmpty() ? "" : Note.serializeNotes(PersistenceManager.convertNotes(notes, version));
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
