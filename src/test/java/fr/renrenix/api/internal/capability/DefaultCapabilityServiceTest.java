/*
 * Checks the capability ledger on its own. The service is built over its own event bus, a clock
 * that returns whatever nanos[0] holds, and a capacity of three grants. A listener records each
 * change as its type plus the capability, so tests move the clock by writing the array and then
 * compare the recorded strings in order.
 */
package fr.renrenix.api.internal.capability;

import static fr.renrenix.api.capability.RenrenixCapabilities.DASH;
import static fr.renrenix.api.capability.RenrenixCapabilities.FLIGHT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.api.capability.CapabilityCapacityException;
import fr.renrenix.api.capability.CapabilityChangeType;
import fr.renrenix.api.capability.CapabilityDestination;
import fr.renrenix.api.capability.CapabilityGrant;
import fr.renrenix.api.capability.CapabilityLease;
import fr.renrenix.api.capability.CapabilitySource;
import fr.renrenix.api.event.RenrenixEvents;
import fr.renrenix.api.internal.event.DefaultEventBus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The ledger's rules, with a clock the test moves and a capacity of three grants.
 */
class DefaultCapabilityServiceTest {
    private static final UUID PLAYER = UUID.randomUUID();

    private final DefaultEventBus events = new DefaultEventBus();
    private final long[] nanos = {0};
    private final DefaultCapabilityService service = new DefaultCapabilityService(events, () -> nanos[0], 3, () -> {});
    private final List<String> changes = new ArrayList<>();

    DefaultCapabilityServiceTest() {
        events.subscribe(RenrenixEvents.PLAYER_CAPABILITY_CHANGED,
                event -> changes.add(event.change() + " " + event.grant().capability()));
    }

    /**
     * Every grant made here is a valued FLIGHT grant for PLAYER, so grants differ only in source,
     * value and duration.
     */
    private CapabilityLease grant(final CapabilitySource source, final double value, final long seconds) {
        return service.grant(PLAYER, CapabilityGrant.valued(FLIGHT, Duration.ofSeconds(seconds), source, value));
    }

    @Test
    void dominanceReusesReplacesOrKeepsBoth() {
        final CapabilitySource wings = CapabilitySource.singleton("test:wings");
        final CapabilityLease first = grant(wings, 2, 60);
        // An identical grant from the same source reuses the existing grant id. The returned lease
        // does not own it, so closing it leaves the first grant active and records no event.
        final CapabilityLease repeated = grant(wings, 2, 60);
        assertEquals(first.grantId(), repeated.grantId());
        assertFalse(repeated.ownsGrant());
        repeated.close();
        assertTrue(first.isActive());

        // A higher value from the same singleton source replaces the first grant, recorded as
        // REPLACED then GRANTED. A lower value with a longer duration replaces neither grant, so
        // both remain.
        final CapabilityLease stronger = grant(wings, 3, 60);
        assertFalse(first.isActive());
        grant(wings, 1, 120);
        assertTrue(stronger.isActive());
        assertEquals(2, service.active(PLAYER, FLIGHT).size());
        assertEquals(List.of("GRANTED renrenix:flight", "REPLACED renrenix:flight", "GRANTED renrenix:flight",
                "GRANTED renrenix:flight"), changes);
    }

    @Test
    void expiredGrantsFreeCapacityThenFullPlayersAreRefused() {
        grant(CapabilitySource.singleton("test:a"), 1, 1);
        grant(CapabilitySource.singleton("test:b"), 1, 60);
        grant(CapabilitySource.singleton("test:c"), 1, 60);
        // At exactly one second test:a has expired; the next grant prunes it (EXPIRED) before
        // adding test:d, leaving the player at three.
        nanos[0] = Duration.ofSeconds(1).toNanos();
        grant(CapabilitySource.singleton("test:d"), 1, 60);
        // A fourth live grant exceeds the capacity and throws CapabilityCapacityException without
        // recording an event.
        assertThrows(CapabilityCapacityException.class, () -> grant(CapabilitySource.singleton("test:e"), 1, 60));
        assertEquals(List.of("GRANTED renrenix:flight", "GRANTED renrenix:flight", "GRANTED renrenix:flight",
                "EXPIRED renrenix:flight", "GRANTED renrenix:flight"), changes);
        assertEquals(3, service.active(PLAYER).size());
    }

    @Test
    void grantsExpireOnTheInjectedClock() {
        final UUID other = UUID.randomUUID();
        grant(CapabilitySource.singleton("test:wings"), 1, 1);
        service.grant(other, DASH, Duration.ofSeconds(2), "test:boots");
        // One nanosecond before expiry, 1 ns remains; at exactly one second the grant counts as
        // expired, and pruneExpired returns 1.
        nanos[0] = Duration.ofSeconds(1).toNanos() - 1;
        assertEquals(1, service.active(PLAYER).get(0).remaining().toNanos());
        nanos[0]++;
        assertEquals(1, service.pruneExpired());
        // PLAYER is no longer counted once its last grant is pruned, while the other player keeps
        // its two-second DASH.
        assertEquals(1, service.playerCount());
        assertTrue(service.has(other, DASH));
    }

    @Test
    void consumeRemovesSingleUseGrantsOnly() {
        final CapabilityLease reusable = grant(CapabilitySource.singleton("test:wings"), 1, 60);
        final CapabilityLease positioned = service.grant(PLAYER, CapabilityGrant.positioned(DASH,
                Duration.ofSeconds(60), "test:portal", 1, new CapabilityDestination("minecraft:overworld", 0, 0, 0, 1),
                Map.of()));
        // A plain valued grant is not consumable and stays active; the positioned grant is
        // consumed once, and the second attempt finds nothing.
        assertTrue(service.consume(PLAYER, reusable.grantId()).isEmpty());
        assertTrue(reusable.isActive());
        assertTrue(service.consume(PLAYER, positioned.grantId()).isPresent());
        assertTrue(service.consume(PLAYER, positioned.grantId()).isEmpty());
    }

    @Test
    void revokeSourceMatchesTheWholeSourceOrOnlyItsId() {
        // Two instance sources with the same id are distinct. Revoking by the first source removes
        // only its grant, while revoking by id removes the other instance and the singleton.
        final CapabilitySource first = CapabilitySource.instance("test:spell");
        grant(first, 1, 60);
        grant(CapabilitySource.instance("test:spell"), 1, 60);
        grant(CapabilitySource.singleton("test:spell"), 1, 60);
        assertEquals(1, service.revokeSource(PLAYER, first));
        assertEquals(2, service.revokeSource(PLAYER, "test:spell"));
        assertEquals(0, service.playerCount());
    }

    @Test
    void changesRaisedByListenersFollowTheCurrentBatch() {
        // This listener grants DASH while the REPLACED change is being dispatched.
        events.subscribe(RenrenixEvents.PLAYER_CAPABILITY_CHANGED, event -> {
            if (event.change() == CapabilityChangeType.REPLACED) {
                service.grant(PLAYER, DASH, Duration.ofSeconds(60), "test:boots");
            }
        });
        final List<String> seenLast = new ArrayList<>();
        events.subscribe(RenrenixEvents.PLAYER_CAPABILITY_CHANGED,
                event -> seenLast.add(event.change() + " " + event.grant().capability()));
        // seenLast, subscribed after that listener, still sees GRANTED flight before GRANTED dash:
        // a change raised inside a listener is delivered after the current batch.
        grant(CapabilitySource.singleton("test:wings"), 1, 60);
        grant(CapabilitySource.singleton("test:wings"), 2, 60);
        assertEquals(List.of("GRANTED renrenix:flight", "REPLACED renrenix:flight", "GRANTED renrenix:flight",
                "GRANTED renrenix:dash"), seenLast);
    }
}
