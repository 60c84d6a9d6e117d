/*
 * Immutable result of reading a build folder: its build info, the main class to run and the
 * resolved jar paths.
 */
package bootloader;

import java.nio.file.Path;
import java.util.List;

public class CandidateBuild {

    public final BuildInfo buildInfo;
    public final String mainClass;
    public final List<Path> jars;

    public CandidateBuild ( BuildInfo buildInfo, String mainClass, List<Path> jars ) {
        this.buildInfo = buildInfo;
        this.mainClass = mainClass;
        this.jars = jars;
    }

}
