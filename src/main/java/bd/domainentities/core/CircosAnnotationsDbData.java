/*
 * Wraps the Scala sequence of a sample's circos annotations; DNASampleData reads and writes it as
 * a list of entries.
 */
package bd.domainentities.core;

import scala.collection.Seq;

/**
 * The circos plot annotations of a sample, as stored with its DNA data.
 */
public class CircosAnnotationsDbData {

    private final Seq<CircosAnnotEntry> annotations;

    public CircosAnnotationsDbData(Seq<CircosAnnotEntry> annotations) {
        this.annotations = annotations;
    }

    public Seq<CircosAnnotEntry> annotations() {
        return annotations;
    }
}
