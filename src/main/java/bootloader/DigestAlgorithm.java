/*
 * Names each supported hash by its JDK algorithm name and turns bytes into a hex digest string, as
 * used to check bootstrap properties.
 */
package bootloader;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public enum DigestAlgorithm {

    SHA_1( "SHA-1" );

    private final String algorithmName;

    DigestAlgorithm ( String algorithmName ) {
        this.algorithmName = algorithmName;
    }

    public String digest ( byte[] data ) {
        try {
            // HexFormat.of() gives lowercase hex, 40 characters for SHA-1.
            return HexFormat.of().formatHex( MessageDigest.getInstance( algorithmName ).digest( data ) );
        }
        catch ( NoSuchAlgorithmException ex ) {
            throw new IllegalStateException( ex );
        }
    }

}
