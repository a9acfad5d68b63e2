package fr.renrenix.api.version;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A MAJOR.MINOR.PATCH version of non-negative integers.
 */
public record SemanticVersion(int major, int minor, int patch) {

    /**
     * Each part is 0 or a number without leading zeros, as semantic versioning writes it.
     */
    private static final Pattern PATTERN =
            Pattern.compile("(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)");

    public SemanticVersion {
        if (major < 0 || minor < 0 || patch < 0) {
            throw new IllegalArgumentException("Version numbers must not be negative");
        }
    }

    /**
     * A part too large for an int fails with NumberFormatException, an IllegalArgumentException.
     */
    public static SemanticVersion parse(final String value) {
        Objects.requireNonNull(value, "value");
        final Matcher matcher = PATTERN.matcher(value);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid semantic version: " + value);
        }
        return new SemanticVersion(
                Integer.parseInt(matcher.group(1)),
                Integer.parseInt(matcher.group(2)),
                Integer.parseInt(matcher.group(3))
        );
    }
}
