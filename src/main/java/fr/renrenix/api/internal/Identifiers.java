package fr.renrenix.api.internal;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Checks namespaced ids such as "renrenix:flight": a namespace of a-z, 0-9, '_', '-' and '.', a
 * colon, then a path of the same characters and '/'.
 */
public final class Identifiers {
    private static final Pattern ID_PATTERN = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    private Identifiers() {
    }

    public static String requireValid(String value, String name) {
        Objects.requireNonNull(value, name);
        if (!ID_PATTERN.matcher(value).matches()) {
            throw new IllegalArgumentException("Invalid " + name + ": " + value);
        }
        return value;
    }
}
