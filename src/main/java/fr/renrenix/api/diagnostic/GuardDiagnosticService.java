package fr.renrenix.api.diagnostic;

import java.util.UUID;

/**
 * Privacy-safe read-only diagnostic contract for Renrenix Guard.
 */
@FunctionalInterface
public interface GuardDiagnosticService {
    /**
     * Returns the sanitized detection state of the player with this UUID.
     */
    GuardInspection inspect(UUID playerId);
}
