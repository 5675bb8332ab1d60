/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Reversible encoding of stored secrets; encoded values carry the prefix "d@f*g:". */
public class Encrypters {
    private static final String PREFIX = "d@f*g:";

    public static String encode(String value) {
        if (value == null || value.startsWith(PREFIX)) {
            return value;
        }
        return PREFIX + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String value) {
        if (value == null || !value.startsWith(PREFIX)) {
            return value;
        }
        return new String(Base64.getDecoder().decode(value.substring(PREFIX.length())), StandardCharsets.UTF_8);
    }
}
