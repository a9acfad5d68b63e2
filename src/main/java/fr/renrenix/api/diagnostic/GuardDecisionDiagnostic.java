/*
 * Immutable record of one detection decision: when it happened, which check ran, the observed
 * value against the normal and effective limits, and the decision, capability, source and detail
 * strings.
 */
package fr.renrenix.api.diagnostic;

import java.time.Instant;
import java.util.Objects;

/**
 * The latest detection decision without additional evidence.
 */
public record GuardDecisionDiagnostic(Instant timestamp, String check, double observed, double normalLimit,
                                      double effectiveLimit, String decision, String capability, String source,
                                      String detail) {
    public GuardDecisionDiagnostic {
        timestamp = Objects.requireNonNull(timestamp, "timestamp");
        check = Objects.requireNonNull(check, "check");
        decision = Objects.requireNonNull(decision, "decision");
        capability = Objects.requireNonNull(capability, "capability");
        source = Objects.requireNonNull(source, "source");
        detail = Objects.requireNonNull(detail, "detail");
        // All three numbers must be finite, so NaN or infinity in any of them fails construction,
        // and every string and the timestamp must be non-null.
        if (!Double.isFinite(observed) || !Double.isFinite(normalLimit) || !Double.isFinite(effectiveLimit)) {
            throw new IllegalArgumentException("Guard diagnostic values must be finite");
        }
    }
}
