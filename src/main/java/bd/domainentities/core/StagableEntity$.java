/*
 * Singleton reached through MODULE$ that supplies the attribute name recording who holds an
 * entity's stage.
 */
package bd.domainentities.core;

public final class StagableEntity$ {
    public static final StagableEntity$ MODULE$ = new StagableEntity$();

    private StagableEntity$() {
    }

    /** The attribute naming the user who holds the stage of an entity. */
    public String STAGED_BY() {
        return "Staged By";
    }
}
