/*
 * The no-argument constructor and the plain String and List fields let a reflection-based reader
 * fill the object; the accessors turn them into a UUID and a Scala list.
 */
package bd.domainentities.core;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import scala.collection.JavaConversions;
import scala.collection.Seq;

/**
 * A report template as a sample type document lists it: id, display name and tags. The template
 * file itself is fetched with SampleType.streamReportTemplate(id).
 */
public final class ReportTemplateFromDB {
    private String id;
    private String displayName;
    /**
     * Starts empty, so an entry read without tags yields an empty list instead of null.
     */
    private List<String> tags = new ArrayList<>();

    ReportTemplateFromDB() {
    }

    ReportTemplateFromDB(UUID id, String displayName, List<String> tags) {
        this.id = id.toString();
        this.displayName = displayName;
        this.tags = new ArrayList<>(tags);
    }

    public UUID id() {
        // Parsed on each call; an id that is not UUID text makes UUID.fromString throw
        // IllegalArgumentException.
        return UUID.fromString(id);
    }

    public String displayName() {
        return displayName;
    }

    public Seq<String> tags() {
        return JavaConversions.asScalaBuffer(tags).toList();
    }
}
