/*
 * Process-wide singletons that tie the event bus, service registry and capability service to one
 * running server at a time. Capability operations check the server thread through SERVER_THREADS,
 * and the lifecycle hooks wipe all capability state at start and at stop. A player clear runs at
 * once and is also queued, so the next end-of-tick pass clears that player again before pruning
 * expired grants.
 */
package fr.renrenix.api.internal;

import fr.renrenix.api.capability.CapabilityService;
import fr.renrenix.api.internal.capability.DefaultCapabilityService;
import fr.renrenix.api.internal.event.DefaultEventBus;
import fr.renrenix.api.internal.service.DefaultServiceRegistry;
import fr.renrenix.api.service.RenrenixServices;
import fr.renrenix.api.service.ServiceRegistration;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;

public final class RenrenixRuntime {
    public static final ServerThreadGuard SERVER_THREADS = new ServerThreadGuard();
    public static final DefaultEventBus EVENTS = new DefaultEventBus();
    public static final DefaultServiceRegistry SERVICES = new DefaultServiceRegistry();
    public static final DefaultCapabilityService CAPABILITIES = new DefaultCapabilityService(
            EVENTS, System::nanoTime, DefaultCapabilityService.DEFAULT_MAX_GRANTS_PER_PLAYER,
            SERVER_THREADS::requireServerThread
    );
    /**
     * A concurrent set, so callbacks and the tick loop can add and remove ids without external
     * locking, and a duplicate id collapses to one entry.
     */
    private static final Set<UUID> PENDING_PLAYER_CLEARS = ConcurrentHashMap.newKeySet();
    // Registered once and kept for the lifetime of the runtime.
    private static final ServiceRegistration<CapabilityService> CAPABILITY_REGISTRATION =
            SERVICES.register(RenrenixServices.CAPABILITIES, CAPABILITIES);

    private RenrenixRuntime() {
    }

    /**
     * Leftover state is wiped before binding, and bind throws if an earlier server was never
     * unbound.
     */
    public static void startServer(MinecraftServer server) {
        CAPABILITIES.clearAllForLifecycle();
        PENDING_PLAYER_CLEARS.clear();
        SERVER_THREADS.bind(server);
    }

    public static void queuePlayerClear(MinecraftServer server, UUID playerId) {
        // Stale disconnect/respawn callbacks from an older server are ignored at their source.
        if (!SERVER_THREADS.isAccepting(server)) {
            return;
        }
        CAPABILITIES.clear(playerId);
        PENDING_PLAYER_CLEARS.add(playerId);
    }

    public static void endServerTick(MinecraftServer server) {
        if (!SERVER_THREADS.isAccepting(server)) {
            return;
        }
        // Loops over a snapshot and removes each id before clearing it, so an id re-added during
        // the loop stays queued for the next tick.
        for (UUID playerId : PENDING_PLAYER_CLEARS.toArray(UUID[]::new)) {
            if (PENDING_PLAYER_CLEARS.remove(playerId)) {
                CAPABILITIES.clear(playerId);
            }
        }
        // Pruning is skipped when no player holds capabilities.
        if (CAPABILITIES.playerCount() > 0) {
            CAPABILITIES.pruneExpired();
        }
    }

    public static void finishServer(MinecraftServer server) {
        try {
            // Stopping first makes isAccepting false, so late callbacks are ignored, and the
            // finally unbind lets a later startServer bind again.
            SERVER_THREADS.beginStopping(server);
            CAPABILITIES.clearAllForLifecycle();
            PENDING_PLAYER_CLEARS.clear();
        } finally {
            SERVER_THREADS.unbind(server);
        }
    }
}
