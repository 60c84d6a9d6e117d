/*
 * Static string helpers for splitting on a literal separator, blank-to-null trimming and quoting
 * text for messages.
 */
package bootloader;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class StringUtils {

    public static List<String> split ( String text, String separator, boolean keepEmpty ) {
        final List<String> parts = new ArrayList<>();
        // Quoting makes the separator literal, so "." is not a regex; limit -1 keeps trailing
        // empty parts, so "a;;b;" splits into a, "", b, "" before filtering.
        for ( String part : text.split( Pattern.quote( separator ), -1 ) ) {
            if ( keepEmpty || !part.isEmpty() ) {
                parts.add( part );
            }
        }
        return parts;
    }

    public static String trimToNull ( String text ) {
        final String trimmed = text == null ? null : text.trim();
        // Both null and "  " give null.
        return trimmed == null || trimmed.isEmpty() ? null : trimmed;
    }

    public static String toDisplayString ( String text ) {
        return text == null ? "<null>" : "\"" + text + "\"";
    }

}
