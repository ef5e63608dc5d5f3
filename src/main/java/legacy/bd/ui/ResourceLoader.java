/*
 * Looks up class-path resources through this class's own class loader.
 */
package legacy.bd.ui;

import java.net.URL;

public class ResourceLoader {

    /** The URL of a resource at the root of the class path, or null if there is none. */
    public static URL url(String name) {
        // Names use slashes and no leading slash, as ClassLoader.getResource expects.
        return ResourceLoader.class.getClassLoader().getResource(name);
    }
}
