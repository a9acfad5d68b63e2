package fr.renrenix.api.player;

import fr.renrenix.api.internal.Identifiers;

/**
 * Stable key of a global player state flag.
 */
public record PlayerStateKey(String id) {

    public PlayerStateKey {
        // The stored id is whatever requireValid returns, for every construction path.
        id = Identifiers.requireValid(id, "player state id");
    }

    public static PlayerStateKey of(final String id) {
        return new PlayerStateKey(id);
    }
}
