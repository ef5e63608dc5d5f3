/*
 * Groups the whole-chromosome calls with the optional arm-level calls.
 */
package bd.domainentities.core;

import scala.Option;

/**
 * The aneusomy calls of a sample (data/aneusomy.json): for whole chromosomes, and, when the
 * processing made them, for the p and q arms.
 */
public class AneusomyCalls {

    private AneusomyGenomeCalls wholeChr;
    private AneusomyGenomeCalls p;
    private AneusomyGenomeCalls q;

    public AneusomyGenomeCalls wholeChr() {
        return wholeChr;
    }

    public Option<AneusomyGenomeCalls> p() {
        // Option.apply gives None when the arm calls are absent, so callers need no null check;
        // wholeChr is returned as it is.
        return Option.apply(p);
    }

    public Option<AneusomyGenomeCalls> q() {
        return Option.apply(q);
    }
}
