/*
 * Immutable pair of a main class name and the class path entries to load it from.
 */
package bootloader;

import java.nio.file.Path;
import java.util.List;

public class LaunchTarget {

    public final String mainClass;
    public final List<Path> jars;

    public LaunchTarget ( String mainClass, List<Path> jars ) {
        this.mainClass = mainClass;
        this.jars = jars;
    }

}
