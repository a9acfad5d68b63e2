// Stand-in for Minecraft's server player (the host; intermediary name), for building and running without it.
package net.minecraft;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * A player on a server.
 */
public class class_3222 {
    private final UUID uuid;
    private final MinecraftServer server;

    public class_3222(UUID uuid, MinecraftServer server) {
        this.uuid = uuid;
        this.server = server;
    }

    /**
     * The player's UUID.
     */
    public UUID method_5667() {
        return uuid;
    }

    /**
     * The server the player is on.
     */
    public MinecraftServer method_5682() {
        return server;
    }
}
