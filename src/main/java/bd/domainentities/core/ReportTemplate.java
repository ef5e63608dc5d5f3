/*
 * An immutable value passed in for storing; whether template is null tells the receiver whether
 * this is a new upload or a template already stored.
 */
package bd.domainentities.core;

import java.io.File;
import java.util.UUID;

import scala.collection.Seq;

/**
 * A Word report template as the sample type editor hands it over for storing: its id, name, the
 * template file (null for a template already stored) and the tags found in it.
 */
public final class ReportTemplate {
    private final UUID id;
    private final String name;
    private final File template;
    /**
     * Tags are held as given, without copying, so tags() returns the caller's own Seq.
     */
    private final Seq<String> tags;

    public ReportTemplate(UUID id, String name, File template, Seq<String> tags) {
        this.id = id;
        this.name = name;
        this.template = template;
        this.tags = tags;
    }

    public UUID id() {
        return id;
    }

    public String name() {
        return name;
    }

    /** The new template file; null for a template already stored. */
    public File template() {
        return template;
    }

    public Seq<String> tags() {
        return tags;
    }
}
