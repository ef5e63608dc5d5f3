/*
 * A type whose instances report a name through name(), and nothing more.
 */
package bd.domainentities.core;

public interface BdJsonEntity {
    String name();
}
