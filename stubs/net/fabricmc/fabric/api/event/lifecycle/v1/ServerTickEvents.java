// Stand-in for Fabric API's server tick events (the host), for building and running without it.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * Fired on the server thread at the end of each server tick.
 */
public final class ServerTickEvents {
    public static final Event<Consumer<MinecraftServer>> END_SERVER_TICK = serverEvent();

    private ServerTickEvents() {
    }

    static Event<Consumer<MinecraftServer>> serverEvent() {
        return new Event<>(listeners -> server -> listeners.forEach(listener -> listener.accept(server)));
    }
}
