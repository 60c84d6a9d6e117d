/*
 * Static helpers that decide what a launcher starts: they load bootstrap properties from the class
 * path and check them against their stored digest, derive per-user folders under user.home, read
 * the current build number and turn either a build's "build" file or the bootstrap properties into
 * a main class plus class path. No state is shared. A version root from getVersionRoot feeds
 * readCurrentBuild and getBuildRoot, and a build root plus getRepoRoot feed findCandidateBuild.
 */
package bootloader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Bootstrap {

    /**
     * Prints only when the system property smartboot.debug equals "true", ignoring case; any other
     * value or no value keeps it silent.
     */
    public static void log ( String message ) {
        if ( Boolean.getBoolean( "smartboot.debug" ) ) {
            System.err.println( message );
        }
    }

    public static Properties loadProperties () {
        // A missing or unreadable resource ends in IllegalStateException, never in an empty set.
        return readResource( "/bootloader/bootstrap.properties" );
    }

    // the digest is made over all other entries as sorted "key=value\n" lines, in UTF-8
    public static void verifyDigest ( Properties properties, DigestAlgorithm algorithm ) {
        final List<String> lines = new ArrayList<>();
        for ( String key : properties.stringPropertyNames() ) {
            // The digest entry is left out so the digest does not have to cover itself.
            if ( !key.equals( "smartboot.digest" ) ) {
                lines.add( key + "=" + properties.getProperty( key ) + "\n" );
            }
        }
        // Natural string order makes the text independent of hash order, e.g. b=2 and a=1 give
        // "a=1\nb=2\n"; parsed values are hashed, not the raw file text.
        lines.sort( null );
        final String digest = algorithm.digest( String.join( "", lines ).getBytes( StandardCharsets.UTF_8 ) );
        // An absent smartboot.digest gives null here, which fails the same way as a wrong digest.
        if ( !digest.equals( properties.getProperty( "smartboot.digest" ) ) ) {
            throw new SecurityException( "Bootstrap properties do not match their digest" );
        }
    }

    public static BuildInfo readBuildInfo ( String resource ) {
        return toBuildInfo( readResource( resource ) );
    }

    public static Path getVersionRoot ( String productKey, String productCompany, String majorVersion ) {
        // E.g. home /h, company co, key app and major 1 give /h/.co/app/1; getRepoRoot puts repo
        // beside it.
        return Path.of( System.getProperty( "user.home" ), "." + productCompany, productKey, majorVersion );
    }

    public static Path getRepoRoot ( String productKey, String productCompany ) {
        return Path.of( System.getProperty( "user.home" ), "." + productCompany, productKey, "repo" );
    }

    public static Path getCurrentBuildFile ( Path versionRoot ) {
        return versionRoot.resolve( "current-build" );
    }

    public static Path getCurrentBuildTempFile ( Path versionRoot ) {
        return versionRoot.resolve( "current-build.tmp" );
    }

    public static Integer readCurrentBuild ( Path versionRoot ) throws IOException {
        final Path file = getCurrentBuildFile( versionRoot );
        // A missing file means no current build and yields null, not an error.
        if ( !Files.exists( file ) ) {
            return null;
        }
        // Trimming accepts a trailing newline, so "3\n" reads as 3; "x" raises IOException quoting
        // the text.
        final String text = Files.readString( file ).trim();
        try {
            return Integer.valueOf( text );
        }
        catch ( NumberFormatException ex ) {
            throw new IOException( "No build number in " + file + ": " + StringUtils.toDisplayString( text ), ex );
        }
    }

    public static Path getBuildRoot ( Path versionRoot, int build ) {
        return versionRoot.resolve( String.valueOf( build ) );
    }

    public static CandidateBuild findCandidateBuild ( Path buildRoot, Path repoRoot, Properties bootstrapProperties ) throws IOException {
        // The main class comes from the bootstrap properties, not the build file; a missing build
        // file throws NoSuchFileException.
        final Properties build = load( Files.newInputStream( buildRoot.resolve( "build" ) ) );
        return new CandidateBuild( toBuildInfo( build ), bootstrapProperties.getProperty( "smartboot.mainClass" ),
                resolve( repoRoot, build.getProperty( "jars", "" ) ) );
    }

    public static LaunchTarget findDefaultTarget ( Properties bootstrapProperties ) {
        return new LaunchTarget( bootstrapProperties.getProperty( "smartboot.mainClass" ),
                resolve( Path.of( "" ), bootstrapProperties.getProperty( "smartboot.classPath", "" ) ) );
    }

    private static List<Path> resolve ( Path root, String entries ) {
        final List<Path> paths = new ArrayList<>();
        // Empty parts are dropped: "a.jar;;b.jar;" gives root/a.jar and root/b.jar.
        for ( String entry : StringUtils.split( entries, ";", false ) ) {
            paths.add( root.resolve( entry ) );
        }
        return paths;
    }

    private static BuildInfo toBuildInfo ( Properties properties ) {
        return new BuildInfo( Integer.parseInt( properties.getProperty( "buildNumber" ).trim() ),
                Boolean.parseBoolean( properties.getProperty( "preview" ) ) );
    }

    private static Properties readResource ( String resource ) {
        final InputStream in = Bootstrap.class.getResourceAsStream( resource );
        if ( in == null ) {
            throw new IllegalStateException( "Resource not found: " + resource );
        }
        try {
            return load( in );
        }
        catch ( IOException ex ) {
            throw new IllegalStateException( "Cannot read " + resource, ex );
        }
    }

    private static Properties load ( InputStream in ) throws IOException {
        // A UTF-8 reader replaces the ISO-8859-1 default of Properties.load(InputStream); closing
        // the reader also closes the stream.
        try ( Reader reader = new InputStreamReader( in, StandardCharsets.UTF_8 ) ) {
            final Properties properties = new Properties();
            properties.load( reader );
            return properties;
        }
    }

}
