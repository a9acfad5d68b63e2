package fr.renrenix.api.player;

import java.util.UUID;

/**
 * Reads global player state flags.
 */
@FunctionalInterface
public interface PlayerStateService {

    /**
     * Whether the player's state flag is currently enabled.
     */
    boolean hasState(UUID playerId, PlayerStateKey state);
}
