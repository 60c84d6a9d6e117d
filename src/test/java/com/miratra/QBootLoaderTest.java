/*
 * Integration tests that start the QBootLoader class in a child JVM whose user.home is a temporary
 * folder and check its output and exit code. Before each test DemoApp is compiled into
 * target/demo. A test may then write current-build and build files under the version root, a repo
 * folder or a shadowing bootstrap.properties before running the child.
 */
package com.miratra;

import bootloader.DigestAlgorithm;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.tools.ToolProvider;

import static org.junit.Assert.*;

public class QBootLoaderTest {

    @Rule
    public final TemporaryFolder home = new TemporaryFolder();

    private Path versionRoot;

    @Before
    public void setUp () {
        versionRoot = home.getRoot().toPath().resolve( ".miratra/demoapp/1" );
        compileDemoApp( "target/demo" );
    }

    @Test
    public void startsInstalledBuildWithArguments () throws Exception {
        assertTrue( run( 0, "hello", "world" ).contains( "target/demo/: hello world" ) );
    }

    @Test
    public void startsNewerOrPreviewCurrentBuild () throws Exception {
        // The ".." lands in the repo folder beside the version root, where jars=b1 resolves.
        compileDemoApp( versionRoot.resolve( "../repo/b1" ).toString() );
        write( "current-build", "1" );
        write( "1/build", "buildNumber=1\njars=b1" );
        // Build 1 without preview is expected to keep the installed target; preview or a higher
        // number switches to repo/b1.
        assertTrue( run( 0 ).contains( "target/demo/" ) );
        write( "1/build", "buildNumber=1\npreview=true\njars=b1" );
        assertTrue( run( 0 ).contains( "repo/b1/" ) );
        write( "1/build", "buildNumber=2\njars=b1" );
        assertTrue( run( 0 ).contains( "repo/b1/" ) );
    }

    @Test
    public void unreadableCurrentBuildIsDeleted () throws Exception {
        // A non-numeric current-build plus a leftover temp file must not stop the launch, and both
        // are expected to be removed.
        write( "current-build", "x" );
        write( "current-build.tmp", "2" );
        assertTrue( run( 0 ).contains( "target/demo/" ) );
        assertEquals( 0, versionRoot.toFile().list().length );
    }

    @Test
    public void refusesWrongDigestAndMissingProperty () throws Exception {
        // Already sorted and newline-terminated, so this matches the text verifyDigest hashes.
        final String lines = "smartboot.mainClass=DemoApp\nsmartboot.majorVersion=1\n";
        final String digest = "smartboot.digest=" + DigestAlgorithm.SHA_1.digest( lines.getBytes() ) + "\n";
        // The home root comes first on the child's class path, so this file shadows the packaged
        // one.
        final Path properties = home.newFolder( "bootloader" ).toPath().resolve( "bootstrap.properties" );
        // The extra entry is outside the digest, so the check fails with exit 1; without it the
        // run is expected to stop at exit 255.
        Files.writeString( properties, lines + digest + "smartboot.productName=Demo" );
        assertTrue( run( 1 ).contains( "SecurityException" ) );
        Files.writeString( properties, lines + digest );
        assertTrue( run( 255 ).contains( "System property 'smartboot.productName' not set." ) );
    }

    @Test
    public void waitsUntilCheckPortIsFree () throws Exception {
        // Port 0 lets the system pick a free loopback port that stays busy until closed.
        final ServerSocket socket = new ServerSocket( 0, 50, InetAddress.getLoopbackAddress() );
        final ProcessBuilder builder = builder();
        builder.environment().put( "QBOOTLOADER_CHECK_PORT", "" + socket.getLocalPort() );
        final Process process = builder.start();
        // The child is expected to keep waiting while the port is taken and to exit 0 once it is
        // freed.
        Thread.sleep( 1500 );
        assertTrue( process.isAlive() );
        socket.close();
        assertEquals( 0, process.waitFor() );
    }

    private void compileDemoApp ( String folder ) {
        assertEquals( 0, ToolProvider.getSystemJavaCompiler().run( null, null, null, "-d", folder, "stubs/DemoApp.java" ) );
    }

    private void write ( String file, String text ) throws Exception {
        Files.createDirectories( versionRoot.resolve( file ).getParent() );
        Files.writeString( versionRoot.resolve( file ), text );
    }

    private String run ( int exitCode, String... args ) throws Exception {
        final Process process = builder( args ).start();
        // Output is read before waitFor so a full pipe cannot stall the child; it doubles as the
        // failure message.
        final String output = new String( process.getInputStream().readAllBytes() );
        assertEquals( output, exitCode, process.waitFor() );
        return output;
    }

    private ProcessBuilder builder ( String... args ) {
        // Same JDK as the test; the ':' separator assumes a Unix-like system.
        final List<String> command = new ArrayList<>( List.of( System.getProperty( "java.home" ) + "/bin/java", "-Duser.home=" + home.getRoot(),
                "-cp", home.getRoot() + ":target/classes:stubs", "com.miratra.QBootLoader" ) );
        command.addAll( List.of( args ) );
        return new ProcessBuilder( command ).redirectErrorStream( true );
    }

}
