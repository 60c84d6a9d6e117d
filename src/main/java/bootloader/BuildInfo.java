/*
 * Immutable pair of a build number and its preview flag, parsed by Bootstrap from a build file or
 * resource.
 */
package bootloader;

public class BuildInfo {

    private final int buildNumber;
    private final boolean preview;

    public BuildInfo ( int buildNumber, boolean preview ) {
        this.buildNumber = buildNumber;
        this.preview = preview;
    }

    public int getBuildNumber () {
        return buildNumber;
    }

    public boolean isPreview () {
        return preview;
    }

}
