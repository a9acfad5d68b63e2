/*
 * Immutable snapshot of a player's detection state, combining the monitoring mode, the observation
 * flag, the active limit adjustments and an optional last decision.
 */
package fr.renrenix.api.diagnostic;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Sanitized detection state of a player.
 */
public record GuardInspection(String monitoringMode, boolean observationMode,
                              List<GuardCheckAdjustment> adjustments,
                              Optional<GuardDecisionDiagnostic> lastDecision) {
    public GuardInspection {
        monitoringMode = Objects.requireNonNull(monitoringMode, "monitoringMode");
        // List.copyOf takes an unmodifiable copy, so later edits to the caller's list don't show
        // here, and null elements are rejected.
        adjustments = List.copyOf(Objects.requireNonNull(adjustments, "adjustments"));
        lastDecision = Objects.requireNonNull(lastDecision, "lastDecision");
    }
}
