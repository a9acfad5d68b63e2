/*
 * Mod entry point that wires the server lifecycle, tick, disconnect and respawn callbacks into
 * RenrenixRuntime and then logs the API and protocol versions. Start binds the runtime to the
 * server, each tick flushes queued player clears, and stop unbinds it.
 */
package fr.renrenix.api.internal;

import fr.renrenix.api.version.RenrenixVersions;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RenrenixApiMod implements ModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("renrenix-api");

    @Override
    public void onInitialize() {
        ServerLifecycleEvents.SERVER_STARTING.register(RenrenixRuntime::startServer);
        ServerTickEvents.END_SERVER_TICK.register(RenrenixRuntime::endServerTick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                RenrenixRuntime.queuePlayerClear(server, handler.field_14140.method_5667()));
        // A respawn queues a clear just as a disconnect does, taking both the server and the id
        // from the new player object, not the old one.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) ->
                RenrenixRuntime.queuePlayerClear(newPlayer.method_5682(), newPlayer.method_5667()));
        ServerLifecycleEvents.SERVER_STOPPED.register(RenrenixRuntime::finishServer);
        LOGGER.info("Renrenix API {} initialized (protocol {}, no shared packets)",
                RenrenixVersions.API_VERSION, RenrenixVersions.PROTOCOL_VERSION);
    }
}
