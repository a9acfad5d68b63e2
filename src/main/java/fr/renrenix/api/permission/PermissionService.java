package fr.renrenix.api.permission;

import java.util.UUID;

/**
 * Permission checks for players.
 */
public interface PermissionService {

    /**
     * Whether the player has the permission.
     */
    boolean has(UUID playerId, String permission);

    /**
     * Whether the permission is explicitly granted to the player.
     */
    boolean hasExplicit(UUID playerId, String permission);
}
