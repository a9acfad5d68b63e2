/*
 * Runs the mod end to end through host events. It is initialized once per class with its error
 * output captured. Each test gets a fresh MinecraftServer, bound to the test thread by
 * SERVER_STARTING and stopped by SERVER_STOPPED afterwards. A listener subscribed per test appends
 * every capability change type to changes, so tests can assert the exact ordered sequence of
 * GRANTED, CLEARED, EXPIRED and the rest. The tests cover the startup log and fabric.mod.json,
 * server binding and pruning, build versions, the service registry, the event bus, the capability
 * ledger, weapon reach and destinations.
 */
package fr.renrenix.api;

import static fr.renrenix.api.capability.CapabilityChangeType.CLEARED;
import static fr.renrenix.api.capability.CapabilityChangeType.CONSUMED;
import static fr.renrenix.api.capability.CapabilityChangeType.EXPIRED;
import static fr.renrenix.api.capability.CapabilityChangeType.GRANTED;
import static fr.renrenix.api.capability.CapabilityChangeType.REVOKED;
import static fr.renrenix.api.capability.RenrenixCapabilities.FLIGHT;
import static fr.renrenix.api.capability.RenrenixCapabilities.FLIGHT_SPEED;
import static fr.renrenix.api.capability.RenrenixCapabilities.REACH;
import static fr.renrenix.api.capability.RenrenixCapabilities.TELEPORT;
import static fr.renrenix.api.event.RenrenixEvents.PLAYER_CAPABILITY_CHANGED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.api.capability.ActiveCapability;
import fr.renrenix.api.capability.CapabilityChangeType;
import fr.renrenix.api.capability.CapabilityDestination;
import fr.renrenix.api.capability.CapabilityGrant;
import fr.renrenix.api.capability.CapabilityLease;
import fr.renrenix.api.capability.CapabilityService;
import fr.renrenix.api.capability.CapabilitySource;
import fr.renrenix.api.capability.WeaponReachAuthorization;
import fr.renrenix.api.capability.WeaponReachAuthorization.Scope;
import fr.renrenix.api.capability.WeaponReachAuthorization.WeaponHand;
import fr.renrenix.api.capability.WeaponReachAuthorization.WeaponIdentity;
import fr.renrenix.api.diagnostic.GuardCheckAdjustment;
import fr.renrenix.api.diagnostic.GuardDecisionDiagnostic;
import fr.renrenix.api.diagnostic.GuardDiagnosticService;
import fr.renrenix.api.diagnostic.GuardInspection;
import fr.renrenix.api.event.EventBus;
import fr.renrenix.api.event.EventDispatchResult;
import fr.renrenix.api.event.EventSubscription;
import fr.renrenix.api.event.EventType;
import fr.renrenix.api.internal.RenrenixApiMod;
import fr.renrenix.api.player.PlayerStateService;
import fr.renrenix.api.player.RenrenixPlayerStates;
import fr.renrenix.api.service.RenrenixServices;
import fr.renrenix.api.service.ServiceRegistration;
import fr.renrenix.api.service.ServiceRegistry;
import fr.renrenix.api.version.SemanticVersion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * One test per job of shared/JOBS.md: the mod started once as Fabric Loader would, then a server
 * played through the host stand-ins, and other mods calling RenrenixAPI on its thread.
 */
class RenrenixApiJobsTest {
    /**
     * Filled once in startMod, since the mod is initialized only once for the whole class.
     */
    private static String startLog;

    private MinecraftServer server;
    /**
     * JUnit builds a new instance per test method by default, so this list starts empty in each
     * test.
     */
    private final List<CapabilityChangeType> changes = new ArrayList<>();
    private EventSubscription changeSubscription;

    @BeforeAll
    static void startMod() {
        final PrintStream err = System.err;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is swapped for an autoflushing buffer so the initialization log can be
        // checked later. The finally block restores the original stream even if initialization
        // throws.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            new RenrenixApiMod().onInitialize();
        } finally {
            System.setErr(err);
        }
        startLog = log.toString(StandardCharsets.UTF_8);
    }

    @BeforeEach
    void startServer() {
        server = new MinecraftServer(Thread.currentThread());
        ServerLifecycleEvents.SERVER_STARTING.invoker().accept(server);
        // Subscribed after the server starts, so only changes made during the test body are
        // recorded.
        changeSubscription = RenrenixAPI.events().subscribe(PLAYER_CAPABILITY_CHANGED,
                event -> changes.add(event.change()));
    }

    @AfterEach
    void stopServer() {
        // Closing the subscription first keeps this test's listener from receiving changes made in
        // later tests.
        changeSubscription.close();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().accept(server);
    }

    @Test
    void modStartsFromFabricModJsonAndLogs() throws IOException {
        // getResourceAsStream reads fabric.mod.json from the classpath root; the test checks the
        // mod id and that the main entrypoint names RenrenixApiMod.
        try (InputStream modJson = RenrenixApiMod.class.getResourceAsStream("/fabric.mod.json")) {
            final String json = new String(modJson.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(json.contains("\"id\": \"" + RenrenixAPI.MOD_ID + "\""));
            assertTrue(json.contains("\"main\": [\"" + RenrenixApiMod.class.getName() + "\"]"));
        }
        assertTrue(startLog.contains("Renrenix API " + RenrenixAPI.API_VERSION + " initialized (protocol "
                + RenrenixAPI.PROTOCOL_VERSION + ", no shared packets)"), startLog);
    }

    @Test
    void serverLifecycleBindsClearsPrunesAndUnbinds() throws InterruptedException {
        final CapabilityService capabilities = RenrenixAPI.capabilities();
        final class_3222 player = new class_3222(UUID.randomUUID(), server);
        final UUID id = player.method_5667();
        capabilities.grant(id, FLIGHT, Duration.ofMinutes(1), "test:wings");
        // A query from a common-pool thread throws IllegalStateException, which join wraps in
        // CompletionException.
        final CompletionException offThread = assertThrows(CompletionException.class,
                () -> CompletableFuture.runAsync(() -> capabilities.has(id, FLIGHT)).join());
        assertInstanceOf(IllegalStateException.class, offThread.getCause());

        // A disconnect reported for a different server, with a player of the same id, leaves the
        // grant in place.
        final MinecraftServer other = new MinecraftServer(Thread.currentThread());
        ServerPlayConnectionEvents.DISCONNECT.invoker().accept(new class_3244(new class_3222(id, other)), other);
        assertTrue(capabilities.has(id, FLIGHT));

        // Respawn clears the player's grants, giving the first CLEARED.
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(player, player, false);
        assertFalse(capabilities.has(id, FLIGHT));
        capabilities.grant(id, FLIGHT, Duration.ofMinutes(1), "test:wings");
        // The end-of-tick handler also clears this fresh one-minute grant, recorded as the second
        // CLEARED.
        ServerTickEvents.END_SERVER_TICK.invoker().accept(server);
        assertFalse(capabilities.has(id, FLIGHT));

        capabilities.grant(id, FLIGHT, Duration.ofMinutes(1), "test:wings");
        // A disconnect on the bound server clears the grant at once (third CLEARED); the tick
        // after it records nothing new.
        ServerPlayConnectionEvents.DISCONNECT.invoker().accept(new class_3244(player), server);
        assertFalse(capabilities.has(id, FLIGHT));
        ServerTickEvents.END_SERVER_TICK.invoker().accept(server);

        capabilities.grant(id, FLIGHT, Duration.ofMillis(1), "test:wings");
        // Sleeping 5 ms lets the real clock pass the 1 ms expiry, so the next tick prunes the
        // grant as EXPIRED.
        Thread.sleep(5);
        ServerTickEvents.END_SERVER_TICK.invoker().accept(server);
        // Each GRANTED is followed by what removed it: respawn, tick, disconnect, then expiry.
        assertEquals(List.of(GRANTED, CLEARED, GRANTED, CLEARED, GRANTED, CLEARED, GRANTED, EXPIRED), changes);

        capabilities.grant(id, FLIGHT, Duration.ofMinutes(1), "test:wings");
        // After SERVER_STOPPED, queries throw IllegalStateException, and the grant made just
        // before the stop is not found once the next server starts.
        ServerLifecycleEvents.SERVER_STOPPED.invoker().accept(server);
        assertThrows(IllegalStateException.class, () -> capabilities.has(id, FLIGHT));
        // The field is reassigned so stopServer stops this new server rather than the one already
        // stopped.
        server = new MinecraftServer(Thread.currentThread());
        ServerLifecycleEvents.SERVER_STARTING.invoker().accept(server);
        assertFalse(capabilities.has(id, FLIGHT));
    }

    @Test
    void versionComesFromTheBuild() {
        final SemanticVersion version = RenrenixAPI.version();
        // The constants must equal the system properties given to the test JVM. Integer.getInteger
        // returns null when its property is absent, which fails the comparison.
        assertEquals(System.getProperty("renrenix.apiVersion"), RenrenixAPI.API_VERSION);
        assertEquals(RenrenixAPI.API_VERSION, version.major() + "." + version.minor() + "." + version.patch());
        assertEquals(Integer.getInteger("renrenix.protocolVersion"), RenrenixAPI.PROTOCOL_VERSION);
    }

    @Test
    void otherModsRegisterServicesUnderReservedKeys() {
        final ServiceRegistry services = RenrenixAPI.services();
        // The capability service is itself registered under the reserved CAPABILITIES key, as the
        // same instance RenrenixAPI.capabilities returns.
        assertSame(RenrenixAPI.capabilities(), services.require(RenrenixServices.CAPABILITIES));
        final GuardInspection inspection = new GuardInspection("observe", true,
                List.of(new GuardCheckAdjustment("reach", "renrenix:reach", 3, 6, "test:sword", "weapon")),
                Optional.of(new GuardDecisionDiagnostic(Instant.now(), "reach", 5, 3, 6, "allow",
                        "renrenix:reach", "test:sword", "weapon")));
        // A NaN in place of 5 is refused when the diagnostic is constructed.
        assertThrows(IllegalArgumentException.class, () -> new GuardDecisionDiagnostic(Instant.now(), "reach",
                Double.NaN, 3, 6, "allow", "renrenix:reach", "test:sword", "weapon"));
        // Reports only VANISHED, for any player id.
        final PlayerStateService states = (playerId, state) -> state.equals(RenrenixPlayerStates.VANISHED);
        // Closing each ServiceRegistration at the end of the try block unregisters it, which the
        // isRegistered check after the block relies on.
        try (ServiceRegistration<GuardDiagnosticService> guard =
                     services.register(RenrenixServices.GUARD_DIAGNOSTICS, playerId -> inspection);
             ServiceRegistration<PlayerStateService> ignored =
                     services.register(RenrenixServices.PLAYER_STATES, states)) {
            assertSame(inspection, services.require(RenrenixServices.GUARD_DIAGNOSTICS).inspect(UUID.randomUUID()));
            assertTrue(services.find(RenrenixServices.PLAYER_STATES).orElseThrow()
                    .hasState(UUID.randomUUID(), RenrenixPlayerStates.VANISHED));
            // While both registrations are live, the key set is exactly these three.
            assertEquals(Set.of(RenrenixServices.CAPABILITIES, RenrenixServices.GUARD_DIAGNOSTICS,
                    RenrenixServices.PLAYER_STATES), services.keys());
            // unregister returns true when it removes the service. Afterwards require throws
            // IllegalStateException, and its message names the key id.
            assertTrue(guard.unregister());
            final IllegalStateException absent = assertThrows(IllegalStateException.class,
                    () -> services.require(RenrenixServices.GUARD_DIAGNOSTICS));
            assertTrue(absent.getMessage().contains("renrenix:guard_diagnostics"));
        }
        assertFalse(services.isRegistered(RenrenixServices.PLAYER_STATES));
    }

    @Test
    void eventBusDeliversCountsFailuresAndUnsubscribes() {
        final EventBus events = RenrenixAPI.events();
        final EventType<String> ping = EventType.of("test:ping", String.class);
        final List<String> seen = new ArrayList<>();
        // A throwing listener does not stop delivery: the other listener still receives hello, and
        // the result counts one of each.
        try (EventSubscription failing = events.subscribe(ping, event -> {
            throw new IllegalStateException("listener failure expected by the test");
        }); EventSubscription ignored = events.subscribe(ping, seen::add)) {
            assertEquals(new EventDispatchResult(1, 1), events.publish(ping, "hello"));
            assertEquals(List.of("hello"), seen);
            // unsubscribe returns true and leaves one listener; closing both at the end of the try
            // block brings the count to zero.
            assertTrue(failing.unsubscribe());
            assertEquals(1, events.listenerCount(ping));
        }
        assertEquals(0, events.listenerCount(ping));
        // The id test:ping stays tied to String even with no listeners left, so publishing it with
        // Integer is refused.
        assertThrows(IllegalStateException.class, () -> events.publish(EventType.of("test:ping", Integer.class), 1));
    }

    @Test
    void capabilitiesGrantQueryConsumeAndRevoke() {
        final CapabilityService capabilities = RenrenixAPI.capabilities();
        final UUID player = UUID.randomUUID();
        // Two FLIGHT_SPEED grants from different sources coexist: the boots with value 2 for one
        // minute, the potion with value 1 for two minutes.
        final CapabilityLease boots = capabilities.grant(player,
                CapabilityGrant.valued(FLIGHT_SPEED, Duration.ofMinutes(1), "test:boots", 2));
        capabilities.grant(player, CapabilityGrant.valued(FLIGHT_SPEED, Duration.ofMinutes(2), "test:potion", 1));
        final CapabilityLease portal = capabilities.grant(player, CapabilityGrant.positioned(TELEPORT,
                Duration.ofMinutes(1), "test:portal", 1, spawn(), Map.of("portal", "spawn")));
        assertEquals(3, capabilities.active(player).size());
        // strongest picks the boots grant for its higher value over the potion's longer duration.
        assertEquals(boots.grantId(), capabilities.strongest(player, FLIGHT_SPEED).orElseThrow().grantId());
        // Consuming a valued grant returns empty and leaves the grant in place. Consuming the
        // positioned grant returns it with its metadata and removes it, recorded as CONSUMED.
        assertTrue(capabilities.consume(player, boots.grantId()).isEmpty());
        assertEquals("spawn", capabilities.consume(player, portal.grantId()).orElseThrow().metadata().get("portal"));
        assertFalse(capabilities.has(player, TELEPORT));
        // Revoking by source id removes the one potion grant. Closing the boots lease revokes the
        // other grant, so FLIGHT_SPEED is gone.
        assertEquals(1, capabilities.revokeSource(player, "test:potion"));
        assertTrue(boots.isActive());
        boots.close();
        assertFalse(capabilities.has(player, FLIGHT_SPEED));
        capabilities.grant(player, FLIGHT, Duration.ofMinutes(1), "test:wings");
        // clear and clearAll each return 1 here, with one grant held by one player.
        assertEquals(1, capabilities.clear(player));
        capabilities.grant(player, FLIGHT, Duration.ofMinutes(1), "test:wings");
        assertEquals(1, capabilities.playerCount());
        assertEquals(1, capabilities.clearAll());
        // No event appears for the consume attempt on the boots grant, which removed nothing.
        assertEquals(List.of(GRANTED, GRANTED, GRANTED, CONSUMED, REVOKED, REVOKED, GRANTED, CLEARED, GRANTED,
                CLEARED), changes);
    }

    @Test
    void weaponReachResolvesAnActiveGrantAgainstTheEquippedStack() {
        final WeaponIdentity sword = WeaponReachAuthorization.identify("minecraft:diamond_sword", "{damage:0}");
        final UUID player = UUID.randomUUID();
        // A singleton EQUIPPED_SOURCE grant of value 6, bound to the sword in the main hand with
        // EQUIPPED scope.
        RenrenixAPI.capabilities().grant(player, new CapabilityGrant(REACH, Duration.ofMinutes(1),
                CapabilitySource.singleton(WeaponReachAuthorization.EQUIPPED_SOURCE), 6, null, false,
                WeaponReachAuthorization.metadata(sword, WeaponHand.MAIN_HAND, Scope.EQUIPPED)));
        final ActiveCapability reach = RenrenixAPI.capabilities().strongest(player, REACH).orElseThrow();
        // The resolved maximum distance is the grant's value, 6; the off-hand stack here is null.
        assertEquals(6, WeaponReachAuthorization.resolve(reach, sword, null).orElseThrow().maximumDistance());
        // Changing the component string from damage:0 to damage:1 gives another identity, so
        // nothing resolves.
        assertTrue(WeaponReachAuthorization.resolve(reach,
                WeaponReachAuthorization.identify("minecraft:diamond_sword", "{damage:1}"), null).isEmpty());
    }

    @Test
    void positionedGrantMatchesItsDestination() {
        final UUID player = UUID.randomUUID();
        RenrenixAPI.capabilities().grant(player, CapabilityGrant.positioned(TELEPORT, Duration.ofMinutes(1),
                "test:portal", 1, spawn(), Map.of()));
        final CapabilityDestination destination =
                RenrenixAPI.capabilities().active(player, TELEPORT).get(0).destination();
        // The last argument of the destination built in spawn acts as a distance limit around (0,
        // 64, 0). (1, 65, 1) is about 1.73 away and matches; (2, 64, 2) is about 2.83 away and
        // does not. So the limit is not a per-axis bound of 2.
        assertTrue(destination.matches("minecraft:overworld", 1, 65, 1));
        assertFalse(destination.matches("minecraft:overworld", 2, 64, 2));
        // A different dimension id fails even at the centre point.
        assertFalse(destination.matches("minecraft:the_nether", 0, 64, 0));
    }

    private static CapabilityDestination spawn() {
        return new CapabilityDestination("minecraft:overworld", 0, 64, 0, 2);
    }
}
