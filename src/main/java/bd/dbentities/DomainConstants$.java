/*
 * A singleton, reached through MODULE$, that returns the fixed factor names "Gender" and "Display
 * Name".
 */
package bd.dbentities;

/**
 * Names of the sample factors that the program itself reads.
 */
public final class DomainConstants$ {

    public static final DomainConstants$ MODULE$ = new DomainConstants$();

    private DomainConstants$() {
    }

    public String SAMPLE_GENDER() {
        return "Gender";
    }

    public String SAMPLE_DISPLAY_NAME() {
        return "Display Name";
    }
}
