/*
 * Launches a product build in a new class loader. It can first wait for a loopback port to be
 * free, and it calls Bootstrap.verifyDigest on the bootstrap properties. Product settings come
 * from system properties, or else from those bootstrap properties. The installed "current build"
 * is chosen only if it is newer than this installation or marked preview; otherwise Bootstrap's
 * default target is used. Its jars, plus any prefix class path, form a URLClassLoader whose main
 * method is invoked with the original arguments.
 */
package com.miratra;

import bootloader.BuildInfo;
import bootloader.Bootstrap;
import bootloader.CandidateBuild;
import bootloader.DigestAlgorithm;
import bootloader.FileUtils;
import bootloader.LaunchTarget;
import bootloader.StringUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class QBootLoader {

    public static void main ( String[] args ) {
        // waitForCheckPort returns false only if loopback resolution fails or the port stays busy
        // through every retry, and then nothing is launched.
        if ( !waitForCheckPort() ) {
            return;
        }

        final Properties bootstrapProperties = Bootstrap.loadProperties();
        Bootstrap.verifyDigest( bootstrapProperties, DigestAlgorithm.SHA_1 );

        Bootstrap.log( "QBootLoader debug logging!" );
        Bootstrap.log( "os.arch   : " + System.getProperty( "os.arch" ) );
        Bootstrap.log( "os.name   : " + System.getProperty( "os.name" ) );
        Bootstrap.log( "os.version: " + System.getProperty( "os.version" ) );

        final String buildNumberSys = System.getProperty( "smartboot.buildNumber" );
        // A smartboot.buildNumber system property overrides the /bootloader/build resource. A
        // non-numeric value throws NumberFormatException here, outside the try block below.
        final int buildNumber = buildNumberSys != null ? Integer.parseInt( buildNumberSys ) : Bootstrap.readBuildInfo( "/bootloader/build" ).getBuildNumber();
        Bootstrap.log( "buildNumber: " + buildNumber );

        // Each of these four lookups ends the JVM with exit code -1 if neither source supplies the
        // value.
        final String majorVersion = requireProperty( "smartboot.majorVersion", bootstrapProperties );
        Bootstrap.log( "majorVersion: " + majorVersion );

        final String productName = requireProperty( "smartboot.productName", bootstrapProperties );
        Bootstrap.log( "productName: " + productName );

        final String productKey = requireProperty( "smartboot.productKey", bootstrapProperties );
        Bootstrap.log( "productKey: " + productKey );

        final String productCompany = requireProperty( "smartboot.productCompany", bootstrapProperties );
        Bootstrap.log( "productCompany: " + productCompany );

        try {
            final Path versionRoot = Bootstrap.getVersionRoot( productKey, productCompany, majorVersion );
            Bootstrap.log( "versionRoot: " + versionRoot );
            final Path repoRoot = Bootstrap.getRepoRoot( productKey, productCompany );
            Bootstrap.log( "repoRoot: " + repoRoot );

            // Stays null when the current-build record can't be read, which skips the candidate
            // lookup below.
            Integer currentBuild = null;
            try {
                currentBuild = Bootstrap.readCurrentBuild( versionRoot );
            }
            catch ( IOException ex ) {
                logError( ex );
                // no readable current build: clean up the current-build files of this version
                try {
                    FileUtils.delete( Bootstrap.getCurrentBuildFile( versionRoot ) );
                    FileUtils.delete( Bootstrap.getCurrentBuildTempFile( versionRoot ) );
                }
                catch ( IOException ex1 ) {
                    logError( ex1 );
                }
            }
            Bootstrap.log( "currentBuild: " + currentBuild );

            LaunchTarget launchTarget = null;
            try {
                final Path buildRoot = currentBuild != null ? Bootstrap.getBuildRoot( versionRoot, currentBuild ) : null;
                if ( buildRoot != null ) {
                    final CandidateBuild candidateBuild = Bootstrap.findCandidateBuild( buildRoot, repoRoot, bootstrapProperties );
                    final BuildInfo info = candidateBuild.buildInfo;
                    // The comparison is strict: with an installation at build 120, a non-preview
                    // candidate 120 is ignored and 121 is launched.
                    if ( info.getBuildNumber() > buildNumber || info.isPreview() ) {
                        launchTarget = new LaunchTarget( candidateBuild.mainClass, candidateBuild.jars );
                    }
                    else {
                        Bootstrap.log( "ignoring currentBuild " + currentBuild + " because our installation is at build " + buildNumber );
                    }
                }
            }
            catch ( Exception ex ) {
                logError( ex );
            }

            if ( launchTarget == null ) {
                launchTarget = Bootstrap.findDefaultTarget( bootstrapProperties );
            }

            final String mainClassName = System.getProperty( "smartboot.mainClass", launchTarget.mainClass );
            Bootstrap.log( "main class: " + mainClassName );

            final List<URL> urls = new ArrayList<>();
            // Entries are separated by ";" and each must be an absolute URI. They are added before
            // the target's jars, so they win for classes that the system class loader does not
            // supply.
            final String prefixClassPath = System.getProperty( "smartboot.prefixClassPath" );
            if ( prefixClassPath != null ) {
                for ( String entry : StringUtils.split( prefixClassPath, ";", false ) ) {
                    urls.add( URI.create( entry ).toURL() );
                }
            }
            if ( launchTarget.jars != null ) {
                for ( Path jar : launchTarget.jars ) {
                    Bootstrap.log( "adding jar: " + jar );
                    urls.add( jar.toUri().toURL() );
                }
            }

            // With the system class loader as parent, standard delegation finds its classes before
            // any URL listed here.
            final ClassLoader newClassLoader = new URLClassLoader(
                    urls.toArray( new URL[0] ),
                    ClassLoader.getSystemClassLoader() );
            Class<?> mainClass = newClassLoader.loadClass( mainClassName );
            // getDeclaredMethod needs main declared on that exact class, not inherited. Invoking
            // with a null receiver works because main is static.
            final Method mainMethod = mainClass.getDeclaredMethod( "main", String[].class );
            // Wrapping args in Object[] passes the array as the single String[] parameter instead
            // of spreading it as varargs.
            mainMethod.invoke( null, new Object[] { args } );
        }
        catch ( Exception e ) {
            System.err.println( "Error invoking " + productName );
            logError( e );
            System.exit( -1 );
        }
    }

    private static boolean waitForCheckPort () {
        final InetAddress addr;
        try {
            addr = InetAddress.getByName("127.0.0.1" );
        }
        catch ( UnknownHostException ex ) {
            logError( ex );
            return false;
        }

        final String checkPortEnv = StringUtils.trimToNull( System.getenv( "QBOOTLOADER_CHECK_PORT" ) );
        Bootstrap.log( "QBOOTLOADER_CHECK_PORT=" + StringUtils.toDisplayString( checkPortEnv ) );
        if ( checkPortEnv == null ) {
            return true;
        }

        final int checkPort = Integer.parseInt( checkPortEnv );

        int count = 0;
        // The first 10 failures wait 500 ms and the remaining 25 wait 1000 ms. That is about 30
        // seconds of sleep before giving up, including the sleep after the final attempt.
        while ( count < 35 ) {
            try {
                // Binding and closing at once only tests that the port is free; nothing listens on
                // it afterwards.
                new ServerSocket( checkPort, 50, addr ).close();
                return true;
            }
            catch ( IOException ex ) {
                Bootstrap.log("failed to create server socket at port " + checkPort + ". trying again...");
                try {
                    Thread.sleep( count < 10 ? 500 : 1000 );
                }
                catch ( InterruptedException ex2 ) {
                    logError( ex2 );
                }
                count++;
            }
        }

        System.out.println( "Giving up waiting for socket (QBOOTLOADER_CHECK_PORT environment variable might interfere with already running processes)" );
        return false;
    }

    /**
     * A system property takes precedence over backupProperties. If both are missing, the JVM exits
     * with -1 instead of returning null.
     */
    private static String requireProperty ( String name, Properties backupProperties ) {
        String property = System.getProperty( name );
        if (property == null) {
            property = backupProperties.getProperty( name );
        }
        Bootstrap.log( name + ": " + property );

        if ( property == null ) {
            System.err.println( "System property '" + name + "' not set." );
            System.exit( -1 );
        }

        return property;
    }

    private static void logError ( Exception ex ) {
        ex.printStackTrace();
    }

}
