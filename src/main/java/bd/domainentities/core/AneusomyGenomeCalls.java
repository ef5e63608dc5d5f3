/*
 * Keeps the calls in a Java map and hands them to Scala code as a Scala map keyed by chromosome
 * name.
 */
package bd.domainentities.core;

import java.util.Map;

import scala.collection.JavaConversions;

/**
 * Aneusomy calls by chromosome name; a chromosome without a call has no entry.
 */
public class AneusomyGenomeCalls {

    private Map<String, AneusomyCall> calls;

    public scala.collection.Map<String, AneusomyCall> chrMap() {
        return JavaConversions.mapAsScalaMap(calls);
    }
}
