/*
 * Pads a validation string with a random printable-ASCII suffix of random length. It strips the
 * suffix again by cutting back to DefaultAccessKeyFactory.VALIDATION_STRING_LEN.
 */
package software.pritanor.tcp.security;

import java.security.SecureRandom;

import lombok.NonNull;

import org.apache.commons.lang3.RandomStringUtils;

public final class ValidationStringUtils {

    public static final int SUFFIX_MIN_LEN = 8;

    public static final int SUFFIX_MAX_LEN = 256;

    private static final SecureRandom secureRandom = new SecureRandom();

    private ValidationStringUtils() {
        throw new AssertionError("Non-instantiable Utility class");
    }

    public static String appendSuffix(@NonNull String validationString) {

        // nextInt(249) yields 0 to 248, so the suffix length runs from 8 to 256.
        int count = SUFFIX_MIN_LEN + secureRandom.nextInt(SUFFIX_MAX_LEN - SUFFIX_MIN_LEN + 1);

        // Code points 32 to 126 (end exclusive) are the printable ASCII characters, space
        // included.
        String randomSuffix = RandomStringUtils.random(count, 32, 127,
                false, false, null, secureRandom);

        return validationString + randomSuffix;
    }

    public static String removeSuffix(@NonNull String validationString) {
        // Input shorter than VALIDATION_STRING_LEN makes substring throw
        // StringIndexOutOfBoundsException.
        return validationString.substring(0, DefaultAccessKeyFactory.VALIDATION_STRING_LEN);
    }
}
