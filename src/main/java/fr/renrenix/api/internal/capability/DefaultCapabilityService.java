/*
 * Keeps a per-player ledger of timed capability grants in memory and reports every change as a
 * player-capability event. Each public call checks the owning thread, reads the clock once, and
 * does its work inside one atomic map update for that player. That update first drops expired
 * grants, then applies the call's own change, and collects the changes in a list. The list is
 * published only after the map update returns, through a per-thread queue, so a listener that
 * calls back into the service has its events delivered after the current batch. Handing out a
 * grant returns a lease that can later revoke the grant it created.
 */
package fr.renrenix.api.internal.capability;

import fr.renrenix.api.capability.ActiveCapability;
import fr.renrenix.api.capability.CapabilityCapacityException;
import fr.renrenix.api.capability.CapabilityChangeType;
import fr.renrenix.api.capability.CapabilityDestination;
import fr.renrenix.api.capability.CapabilityGrant;
import fr.renrenix.api.capability.CapabilityKey;
import fr.renrenix.api.capability.CapabilityLease;
import fr.renrenix.api.capability.CapabilityService;
import fr.renrenix.api.capability.CapabilitySource;
import fr.renrenix.api.capability.PlayerCapabilityChangedEvent;
import fr.renrenix.api.event.RenrenixEvents;
import fr.renrenix.api.event.EventBus;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

/// Default thread-confined capability ledger.
///
/// Grants are stored per player in internally-owned records. Read/query and mutation methods run the
/// configured thread check first. Query methods prune expired grants before returning. Durations are
/// measured in nanoseconds from an injected monotonic clock. Event listeners are invoked synchronously;
/// a thread-local dispatch queue defers changes raised while an event is being published until the
/// current batch drains.
public final class DefaultCapabilityService implements CapabilityService {
    /// Default live-grant capacity for one player.
    public static final int DEFAULT_MAX_GRANTS_PER_PLAYER = 64;

    /**
     * Gives query results a stable order: by capability, then by source id, then by source
     * instance, and finally by grant id when the other keys tie.
     */
    private static final Comparator<ActiveCapability> VIEW_ORDER = Comparator
            .comparing(ActiveCapability::capability)
            .thenComparing(view -> view.source().id())
            .thenComparing(view -> view.source().instanceId())
            .thenComparing(ActiveCapability::grantId);

    /**
     * Holds one entry per player that has at least one stored grant. Each update that would leave
     * a player with no grants returns null, which removes the entry, so playerCount() counts only
     * those players.
     */
    private final ConcurrentMap<UUID, PlayerState> players = new ConcurrentHashMap<>();
    private final EventBus events;
    private final LongSupplier nanoClock;
    private final int maxGrantsPerPlayer;
    private final Runnable threadCheck;
    /**
     * Each thread gets its own queue, created on first use and removed again once a batch has been
     * fully delivered.
     */
    private final ThreadLocal<DispatchQueue> dispatchQueue = ThreadLocal.withInitial(DispatchQueue::new);

    /**
     * Uses System.nanoTime, a limit of 64 grants per player, and a thread check that does nothing.
     */
    public DefaultCapabilityService(EventBus events) {
        this(events, System::nanoTime, DEFAULT_MAX_GRANTS_PER_PLAYER, () -> {});
    }

    /// Constructor with an injectable clock, per-player capacity and owning-thread assertion.
    public DefaultCapabilityService(
            EventBus events,
            LongSupplier nanoClock,
            int maxGrantsPerPlayer,
            Runnable threadCheck) {
        this.events = Objects.requireNonNull(events, "events");
        this.nanoClock = Objects.requireNonNull(nanoClock, "nanoClock");
        this.threadCheck = Objects.requireNonNull(threadCheck, "threadCheck");
        // A limit below one would reject every grant, so the constructor refuses it.
        if (maxGrantsPerPlayer < 1) {
            throw new IllegalArgumentException("maxGrantsPerPlayer must be positive");
        }
        this.maxGrantsPerPlayer = maxGrantsPerPlayer;
    }

    @Override
    public CapabilityLease grant(UUID playerId, CapabilityGrant grant) {
        requireThread();
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(grant, "grant");

        // Expiry is an absolute reading on the injected clock. For example, with now = 1_000 and a
        // 5 ms duration, expiresAt = 5_001_000.
        long now = nanoClock.getAsLong();
        long expiresAt = now + grant.duration().toNanos();
        List<PendingChange> changes = new ArrayList<>();
        // The map lambda cannot assign to local variables, so these holders carry its results out
        // of the update.
        AtomicReference<StoredGrant> effective = new AtomicReference<>();
        AtomicBoolean created = new AtomicBoolean();
        AtomicBoolean capacityRejected = new AtomicBoolean();
        players.compute(playerId, (ignored, existingState) -> {
            PlayerState state = existingState == null ? new PlayerState() : existingState;
            // Pruning first means that expired grants neither count toward the limit nor block a
            // new grant as dominating.
            pruneLocked(playerId, state, now, changes);

            // Merging applies only to grants with no destination. Grants that have a destination
            // are always stored as new entries.
            if (grant.destination() == null) {
                // A grant is comparable only if it has the same capability and source, the same
                // single-use flag, and no destination.
                List<StoredGrant> comparable = state.grants.values().stream()
                        .filter(candidate -> candidate.destination() == null
                                && candidate.singleUse() == grant.singleUse())
                        .filter(candidate -> candidate.capability().equals(grant.capability()))
                        .filter(candidate -> candidate.source().equals(grant.source()))
                        .toList();

                // An existing grant dominates when its value is at least as large and its
                // remaining time at least as long. In that case nothing is stored and the caller
                // gets a non-owning lease on the existing grant. For example, an existing grant of
                // 2.0 with 10 s left absorbs a new request of 1.0 for 5 s. A request equal in both
                // value and time also resolves to the existing grant, so no duplicate is stored.
                Optional<StoredGrant> dominating = comparable.stream()
                        .filter(candidate -> dominates(
                                candidate.value(),
                                candidate.expiresAtNanos(),
                                grant.value(),
                                expiresAt,
                                now))
                        .findFirst();
                if (dominating.isPresent()) {
                    effective.set(dominating.get());
                    return state;
                }

                // A new grant replaces each comparable grant it dominates, and each replaced grant
                // is reported as REPLACED. For example, a request of 3.0 for 20 s removes an
                // existing grant of 2.0 with 10 s left.
                for (StoredGrant candidate : comparable) {
                    if (dominates(grant.value(), expiresAt, candidate.value(), candidate.expiresAtNanos(), now)) {
                        state.grants.remove(candidate.id());
                        changes.add(change(CapabilityChangeType.REPLACED, playerId, candidate, now));
                    }
                }
            }

            // The limit is checked after pruning and replacement, so removed grants free their
            // slots first. A grant that was absorbed by a dominating grant returned earlier and
            // never reaches this check.
            if (state.grants.size() >= maxGrantsPerPlayer) {
                capacityRejected.set(true);
                return state.isEmpty() ? null : state;
            }

            StoredGrant stored = new StoredGrant(
                    UUID.randomUUID(),
                    grant.capability(),
                    grant.source(),
                    grant.value(),
                    grant.destination(),
                    grant.singleUse(),
                    grant.metadata(),
                    expiresAt);
            state.grants.put(stored.id(), stored);
            effective.set(stored);
            created.set(true);
            return state;
        });
        // The GRANTED event is added after the map update, so it follows any EXPIRED or REPLACED
        // events from the same call.
        if (created.get()) {
            changes.add(change(
                    CapabilityChangeType.GRANTED,
                    playerId,
                    Objects.requireNonNull(effective.get(), "effective grant"),
                    now));
        }
        // Changes are published before the capacity exception is thrown, so expirations found
        // during a rejected grant are still reported.
        publish(changes);
        if (capacityRejected.get()) {
            throw new CapabilityCapacityException(playerId, maxGrantsPerPlayer);
        }
        StoredGrant stored = Objects.requireNonNull(effective.get(), "effective grant");
        // When the grant was absorbed by an existing one, the lease points at that grant with
        // ownsGrant false, so revoking through the lease leaves the grant in place.
        return new Lease(this, playerId, stored.id(), stored.capability(), created.get());
    }

    @Override
    public boolean has(UUID playerId, CapabilityKey capability) {
        // Goes through the same path as the query methods, so checking a capability also prunes
        // expired grants and publishes their events.
        return !active(playerId, capability).isEmpty();
    }

    @Override
    public List<ActiveCapability> active(UUID playerId) {
        return activeMatching(playerId, ignored -> true);
    }

    @Override
    public List<ActiveCapability> active(UUID playerId, CapabilityKey capability) {
        Objects.requireNonNull(capability, "capability");
        return activeMatching(playerId, stored -> stored.capability().equals(capability));
    }

    @Override
    public Optional<ActiveCapability> strongest(UUID playerId, CapabilityKey capability) {
        // Picks the highest value. When values tie, it picks the grant with the longest remaining
        // time.
        return active(playerId, capability).stream()
                .max(Comparator
                        .comparingDouble(ActiveCapability::value)
                        .thenComparing(ActiveCapability::remaining));
    }

    @Override
    public boolean revoke(UUID playerId, UUID grantId) {
        // Any grant can be revoked, whatever its single-use flag.
        return removeExact(playerId, grantId, false).isPresent();
    }

    @Override
    public Optional<ActiveCapability> consume(UUID playerId, UUID grantId) {
        // Removes the grant only if it is single-use. For a grant that is not single-use, it
        // returns empty and leaves the grant stored.
        return removeExact(playerId, grantId, true);
    }

    @Override
    public int revokeSource(UUID playerId, String source) {
        Objects.requireNonNull(source, "source");
        // The result is discarded. The call only runs whatever checks that factory applies to the
        // id before anything is removed.
        CapabilitySource.singleton(source);
        // Matches by source id alone, so every instance of that source is revoked.
        return removeMatching(
                playerId,
                stored -> stored.source().id().equals(source),
                CapabilityChangeType.REVOKED);
    }

    @Override
    public int revokeSource(UUID playerId, CapabilitySource source) {
        Objects.requireNonNull(source, "source");
        // Matches the whole source value, including its instance, unlike the overload that takes a
        // string id.
        return removeMatching(
                playerId,
                stored -> stored.source().equals(source),
                CapabilityChangeType.REVOKED);
    }

    @Override
    public int clear(UUID playerId) {
        requireThread();
        return clearInternal(playerId);
    }

    /**
     * Does not prune first, so grants that have already expired are reported as CLEARED rather
     * than EXPIRED. The count equals the number of grants removed.
     */
    private int clearInternal(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        long now = nanoClock.getAsLong();
        List<PendingChange> changes = new ArrayList<>();
        players.computeIfPresent(playerId, (ignored, state) -> {
            state.grants.values().forEach(stored ->
                    changes.add(change(CapabilityChangeType.CLEARED, playerId, stored, now)));
            state.grants.clear();
            return null;
        });
        publish(changes);
        return changes.size();
    }

    @Override
    public int clearAll() {
        requireThread();
        return clearAllInternal();
    }

    /// Lifecycle cleanup that skips the ordinary owning-thread check.
    public int clearAllForLifecycle() {
        return clearAllInternal();
    }

    private int clearAllInternal() {
        int removed = 0;
        // Iterates over a copy of the keys because each clear removes its player's entry from the
        // map.
        for (UUID playerId : List.copyOf(players.keySet())) {
            removed += clearInternal(playerId);
        }
        return removed;
    }

    @Override
    public int pruneExpired() {
        requireThread();
        // With no players there is nothing to prune, so the clock is not read.
        if (players.isEmpty()) {
            return 0;
        }
        long now = nanoClock.getAsLong();
        List<PendingChange> changes = new ArrayList<>();
        // Every player is updated separately against the same time reading, and all expirations
        // are published together as one batch at the end.
        for (UUID playerId : List.copyOf(players.keySet())) {
            players.computeIfPresent(playerId, (ignored, state) -> {
                pruneLocked(playerId, state, now, changes);
                return state.isEmpty() ? null : state;
            });
        }
        publish(changes);
        return changes.size();
    }

    @Override
    public int playerCount() {
        requireThread();
        return players.size();
    }

    /**
     * Shared by all the active queries. It prunes expired grants, takes a snapshot of matching
     * views with remaining time measured at now, and sorts it by VIEW_ORDER. An unknown player
     * gives an empty list.
     */
    private List<ActiveCapability> activeMatching(UUID playerId, Predicate<StoredGrant> predicate) {
        requireThread();
        Objects.requireNonNull(playerId, "playerId");
        long now = nanoClock.getAsLong();
        List<PendingChange> changes = new ArrayList<>();
        AtomicReference<List<ActiveCapability>> result = new AtomicReference<>(List.of());
        players.computeIfPresent(playerId, (ignored, state) -> {
            pruneLocked(playerId, state, now, changes);
            result.set(state.grants.values().stream()
                    .filter(predicate)
                    .map(stored -> stored.view(playerId, now))
                    .sorted(VIEW_ORDER)
                    .toList());
            return state.isEmpty() ? null : state;
        });
        publish(changes);
        return result.get();
    }

    /**
     * Shared by revoke and consume. A grant that expired before this call has already been pruned,
     * so it reports EXPIRED and the method returns empty.
     */
    private Optional<ActiveCapability> removeExact(UUID playerId, UUID grantId, boolean requireSingleUse) {
        requireThread();
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(grantId, "grantId");
        long now = nanoClock.getAsLong();
        List<PendingChange> changes = new ArrayList<>();
        AtomicReference<ActiveCapability> removed = new AtomicReference<>();
        players.computeIfPresent(playerId, (ignored, state) -> {
            pruneLocked(playerId, state, now, changes);
            StoredGrant candidate = state.grants.get(grantId);
            if (candidate != null && (!requireSingleUse || candidate.singleUse())) {
                state.grants.remove(grantId);
                removed.set(candidate.view(playerId, now));
                changes.add(change(
                        requireSingleUse ? CapabilityChangeType.CONSUMED : CapabilityChangeType.REVOKED,
                        playerId,
                        candidate,
                        now));
            }
            return state.isEmpty() ? null : state;
        });
        publish(changes);
        return Optional.ofNullable(removed.get());
    }

    private int removeMatching(
            UUID playerId,
            Predicate<StoredGrant> predicate,
            CapabilityChangeType changeType) {
        requireThread();
        Objects.requireNonNull(playerId, "playerId");
        long now = nanoClock.getAsLong();
        List<PendingChange> changes = new ArrayList<>();
        players.computeIfPresent(playerId, (ignored, state) -> {
            pruneLocked(playerId, state, now, changes);
            Iterator<StoredGrant> iterator = state.grants.values().iterator();
            while (iterator.hasNext()) {
                StoredGrant stored = iterator.next();
                if (predicate.test(stored)) {
                    iterator.remove();
                    changes.add(change(changeType, playerId, stored, now));
                }
            }
            return state.isEmpty() ? null : state;
        });
        publish(changes);
        // Counts only changes of the requested type, so expirations pruned during the same call
        // are published but not counted.
        return (int) changes.stream()
                .filter(change -> change.type() == changeType)
                .count();
    }

    /**
     * Runs a full active() query, so it also checks the thread, prunes expired grants and
     * publishes events.
     */
    private boolean isActive(UUID playerId, UUID grantId) {
        return active(playerId).stream().anyMatch(view -> view.grantId().equals(grantId));
    }

    private void requireThread() {
        threadCheck.run();
    }

    /**
     * Remaining time is clamped at zero. Two expired deadlines therefore count as equal, and only
     * the values decide.
     */
    private static boolean dominates(
            double leftValue,
            long leftExpiry,
            double rightValue,
            long rightExpiry,
            long now) {
        return leftValue >= rightValue
                && remainingNanos(leftExpiry, now) >= remainingNanos(rightExpiry, now);
    }

    /**
     * Must run inside a map update for that player. Each expired grant is removed and reported as
     * EXPIRED, in the map's insertion order.
     */
    private static void pruneLocked(
            UUID playerId,
            PlayerState state,
            long now,
            List<PendingChange> changes) {
        Iterator<StoredGrant> iterator = state.grants.values().iterator();
        while (iterator.hasNext()) {
            StoredGrant stored = iterator.next();
            if (stored.expired(now)) {
                iterator.remove();
                changes.add(change(CapabilityChangeType.EXPIRED, playerId, stored, now));
            }
        }
    }

    private static PendingChange change(
            CapabilityChangeType type,
            UUID playerId,
            StoredGrant stored,
            long now) {
        return new PendingChange(type, stored.view(playerId, now));
    }

    private void publish(List<PendingChange> changes) {
        if (changes.isEmpty()) {
            return;
        }
        // If publish is already running on this thread, for example inside a listener, the new
        // changes are only queued. The outer loop then delivers them after everything queued
        // before them.
        DispatchQueue dispatch = dispatchQueue.get();
        dispatch.pending.addAll(changes);
        if (dispatch.active) {
            return;
        }
        dispatch.active = true;
        try {
            PendingChange change;
            // Events are delivered one at a time, first in, first out, including changes added by
            // listeners while the loop runs.
            while ((change = dispatch.pending.pollFirst()) != null) {
                events.publish(
                        RenrenixEvents.PLAYER_CAPABILITY_CHANGED,
                        new PlayerCapabilityChangedEvent(change.type(), change.grant()));
            }
        } finally {
            dispatch.pending.clear();
            dispatch.active = false;
            dispatchQueue.remove();
        }
    }

    /**
     * Subtracting before comparing keeps the arithmetic correct even if the clock wraps past the
     * long range, as System.nanoTime readings may.
     */
    private static long remainingNanos(long expiresAt, long now) {
        long remaining = expiresAt - now;
        return remaining > 0L ? remaining : 0L;
    }

    private static final class PlayerState {
        /**
         * Keeps grants in insertion order, which fixes the order of events when grants are pruned,
         * revoked or cleared.
         */
        private final Map<UUID, StoredGrant> grants = new LinkedHashMap<>();

        private boolean isEmpty() {
            return grants.isEmpty();
        }
    }

    private record StoredGrant(
            UUID id,
            CapabilityKey capability,
            CapabilitySource source,
            double value,
            CapabilityDestination destination,
            boolean singleUse,
            Map<String, String> metadata,
            long expiresAtNanos) {
        private StoredGrant {
            // Map.copyOf stores an unmodifiable copy and throws if the map or any of its keys or
            // values is null.
            metadata = Map.copyOf(metadata);
        }

        private boolean expired(long now) {
            // A grant counts as expired once its deadline has arrived, including a deadline
            // exactly equal to now. A zero-length grant is stored and then expires at the next
            // prune.
            return expiresAtNanos - now <= 0L;
        }

        private ActiveCapability view(UUID playerId, long now) {
            return new ActiveCapability(
                    id,
                    playerId,
                    capability,
                    source,
                    value,
                    destination,
                    singleUse,
                    Duration.ofNanos(remainingNanos(expiresAtNanos, now)),
                    metadata);
        }
    }

    /**
     * Holds the event type together with the grant's view as it was when the change happened, so
     * an event still shows the grant after it has been removed.
     */
    private record PendingChange(CapabilityChangeType type, ActiveCapability grant) {
    }

    private static final class DispatchQueue {
        private final ArrayDeque<PendingChange> pending = new ArrayDeque<>();
        private boolean active;
    }

    private static final class Lease implements CapabilityLease {
        private final DefaultCapabilityService service;
        private final UUID playerId;
        private final UUID grantId;
        private final CapabilityKey capability;
        /**
         * True only when this lease's grant call created the grant. A lease that resolved to an
         * existing dominating grant does not own it.
         */
        private final boolean ownsGrant;
        /**
         * Once closed, the handle stays closed. It is closed by revoke(), including when it does
         * not own the grant.
         */
        private final AtomicBoolean open = new AtomicBoolean(true);

        private Lease(
                DefaultCapabilityService service,
                UUID playerId,
                UUID grantId,
                CapabilityKey capability,
                boolean ownsGrant) {
            this.service = service;
            this.playerId = playerId;
            this.grantId = grantId;
            this.capability = capability;
            this.ownsGrant = ownsGrant;
        }

        @Override
        public UUID grantId() {
            return grantId;
        }

        @Override
        public UUID playerId() {
            return playerId;
        }

        @Override
        public CapabilityKey capability() {
            return capability;
        }

        @Override
        public boolean ownsGrant() {
            return ownsGrant;
        }

        @Override
        public boolean isActive() {
            // After the handle is closed, this is false without querying the service. While the
            // handle is open, it checks the live grants, which also prunes expired ones.
            return open.get() && service.isActive(playerId, grantId);
        }

        @Override
        public boolean revoke() {
            if (!open.get()) {
                return false;
            }
            // A non-owning handle only closes itself, so the shared grant it points at stays in
            // place for its creator.
            if (!ownsGrant) {
                open.compareAndSet(true, false);
                return false;
            }
            boolean revoked = service.revoke(playerId, grantId);
            // The handle closes even when the grant had already expired or been removed.
            open.set(false);
            return revoked;
        }
    }
}
