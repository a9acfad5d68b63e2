// Stand-in for Fabric API's play connection events (the host), for building and running without it.
package net.fabricmc.fabric.api.networking.v1;

import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

/**
 * Fired on the server thread when a player's play connection closes.
 */
public final class ServerPlayConnectionEvents {
    public static final Event<BiConsumer<class_3244, MinecraftServer>> DISCONNECT = new Event<>(
            listeners -> (handler, server) -> listeners.forEach(listener -> listener.accept(handler, server)));

    private ServerPlayConnectionEvents() {
    }
}
