/*
 * Single shared instance holding the fixed set of kind names that structural and sequence variants
 * share. ScriptHeaderCreator reads it to give each of these names both a shared bare word and a
 * SEQVAR_-prefixed word.
 */
package bd.nexus.eventautomaticclassification.dsl.impl.keyword;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import scala.collection.JavaConversions;
import scala.collection.Set;

/**
 * The event kind words that more than one event type has: a structural variant and a sequence
 * variant can both be a deletion, say. The bare word matches the kind in either type.
 */
public final class MultiEventKindType$ {
    public static final MultiEventKindType$ MODULE$ = new MultiEventKindType$();

    /**
     * The set is unmodifiable and keeps insertion order. It is exposed as a Scala set for callers
     * that use Scala collections.
     */
    private final Set<String> names = JavaConversions.asScalaSet(Collections.unmodifiableSet(
            new LinkedHashSet<>(Arrays.asList("Insertion", "Deletion", "Duplication", "Inversion"))));

    private MultiEventKindType$() {
    }

    public Set<String> MULTI_EVENT_KIND_TYPE_NAMES() {
        return names;
    }
}
