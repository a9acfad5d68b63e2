// Stand-in for Fabric API's server lifecycle events (the host), for building and running without it.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * Fired on the server thread as a server starts and after it has stopped.
 */
public final class ServerLifecycleEvents {
    public static final Event<Consumer<MinecraftServer>> SERVER_STARTING = ServerTickEvents.serverEvent();
    public static final Event<Consumer<MinecraftServer>> SERVER_STOPPED = ServerTickEvents.serverEvent();

    private ServerLifecycleEvents() {
    }
}
