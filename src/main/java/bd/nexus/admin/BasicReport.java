/*
 * Holds the name of a report kind; toString returns that name, so Swing lists and combo boxes
 * holding these objects show it.
 */
package bd.nexus.admin;

/**
 * A report kind of a sample type, known to the user by its name.
 */
public class BasicReport {

    private String name;

    public BasicReport(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
