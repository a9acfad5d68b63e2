/*
 * Immutable value for one check whose limit differs for a capability, holding the normal and
 * effective limits plus source and detail text.
 */
package fr.renrenix.api.diagnostic;

import java.util.Objects;

/**
 * Active detection adjustments without additional evidence.
 */
public record GuardCheckAdjustment(String check, String capability, double normalLimit, double effectiveLimit,
                                   String source, String detail) {
    public GuardCheckAdjustment {
        check = Objects.requireNonNull(check, "check");
        capability = Objects.requireNonNull(capability, "capability");
        source = Objects.requireNonNull(source, "source");
        detail = Objects.requireNonNull(detail, "detail");
        // NaN and infinite limits are rejected, but the two limits are never compared, so the
        // effective limit may sit above or below the normal one.
        if (!Double.isFinite(normalLimit) || !Double.isFinite(effectiveLimit)) {
            throw new IllegalArgumentException("Guard adjustment limits must be finite");
        }
    }
}
