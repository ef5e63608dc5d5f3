/*
 * Unchecked error whose message names both versions, for example "Version 3 is out of date; the
 * stored version is 5".
 */
package bd.domainentities.core;

/**
 * An update was refused because it was made on an older version than the stored one.
 */
public class StaleVersionException extends RuntimeException {

    public StaleVersionException(int version, int storedVersion) {
        super("Version " + version + " is out of date; the stored version is " + storedVersion);
    }
}
