/*
 * Deletes a file if present; an absent file is no error, a non-empty directory throws.
 */
package bootloader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileUtils {

    public static void delete ( Path file ) throws IOException {
        Files.deleteIfExists( file );
    }

}
