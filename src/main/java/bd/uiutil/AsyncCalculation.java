package bd.uiutil;

/**
 * A calculation whose results arrive after the views that show them are built; those views are
 * given the calculation itself rather than its results.
 */
public interface AsyncCalculation {
}
