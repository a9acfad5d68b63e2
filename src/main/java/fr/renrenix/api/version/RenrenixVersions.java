/*
 * Reads the bundled renrenix-api.properties resource once, at class initialization. It exposes the
 * API version string, the parsed semantic version and the protocol number as constants. A missing
 * resource, a missing or blank value, or a bad number throws IllegalStateException, which fails
 * initialization of the class.
 */
package fr.renrenix.api.version;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class RenrenixVersions {

    /**
     * Declared first because static initializers run in text order, and the constants below read
     * VALUES.
     */
    private static final Properties VALUES = loadValues();

    public static final String API_VERSION = requireValue("apiVersion");
    public static final SemanticVersion API = SemanticVersion.parse(API_VERSION);
    public static final int PROTOCOL_VERSION = parseProtocolVersion();

    private RenrenixVersions() {
    }

    private static Properties loadValues() {
        try (InputStream stream = RenrenixVersions.class.getResourceAsStream(
                "/renrenix-api.properties"
        )) {
            // getResourceAsStream returns null when the resource is not on the class path.
            if (stream == null) {
                throw new IllegalStateException("Missing generated renrenix-api.properties");
            }
            final Properties values = new Properties();
            values.load(stream);
            return values;
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to load Renrenix API version properties", exception);
        }
    }

    private static String requireValue(final String key) {
        final String value = VALUES.getProperty(key);
        // A blank value counts as missing, so a key holding only spaces also throws.
        if (value == null || value.isBlank()) {
            throw new IllegalStateException("Missing Renrenix API version value: " + key);
        }
        return value;
    }

    private static int parseProtocolVersion() {
        try {
            // For example, "12" gives 12, "-1" fails the check below, and "1.0" throws
            // NumberFormatException, which is rethrown as IllegalStateException.
            final int value = Integer.parseInt(requireValue("protocolVersion"));
            if (value < 0) {
                throw new IllegalStateException("Protocol version must not be negative");
            }
            return value;
        } catch (NumberFormatException exception) {
            throw new IllegalStateException("Invalid Renrenix protocol version", exception);
        }
    }
}
