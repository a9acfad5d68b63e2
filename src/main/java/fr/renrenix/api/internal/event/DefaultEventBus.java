/*
 * Routes typed events to listeners grouped by string id, and keeps each id bound to one event
 * class. subscribe wraps each listener in a casting adapter and adds it to the bucket for its id.
 * publish checks the event's class, then runs every listener in that bucket and counts the
 * successes and failures. Each Subscription handle removes its adapter from the same bucket it was
 * added to.
 */
package fr.renrenix.api.internal.event;

import fr.renrenix.api.event.RenrenixEvents;
import fr.renrenix.api.event.EventBus;
import fr.renrenix.api.event.EventDispatchResult;
import fr.renrenix.api.event.EventSubscription;
import fr.renrenix.api.event.EventType;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultEventBus implements EventBus {

    private static final Logger LOGGER = LoggerFactory.getLogger("renrenix-api/events");

    /**
     * Holds the first class seen for each id. verifyType fills this map and rejects any later type
     * that reuses the id with a different class.
     */
    private final Map<String, Class<?>> eventClasses = new ConcurrentHashMap<>();
    /**
     * Holds one copy-on-write bucket per id. A bucket is created on first subscribe and is never
     * removed from this map, so a Subscription can keep a direct reference to it.
     */
    private final Map<String, CopyOnWriteArrayList<Consumer<Object>>> listeners = new ConcurrentHashMap<>();

    public DefaultEventBus() {
        // Binds the built-in capability event id to its class up front.
        verifyType(RenrenixEvents.PLAYER_CAPABILITY_CHANGED);
    }

    @Override
    public <E> EventSubscription subscribe(final EventType<E> type, final Consumer<? super E> listener) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(listener, "listener");
        // Binding the id here means that subscribing before any publish already reserves the id
        // for this class.
        verifyType(type);

        // The adapter casts each object back to E, and publish checks isInstance first. Each call
        // creates a new lambda, so each handle stays distinct even when the same listener is
        // subscribed twice.
        final Consumer<Object> erased = event -> listener.accept(type.eventClass().cast(event));
        // computeIfAbsent creates the bucket atomically, so concurrent first subscribers to one id
        // share a single list.
        final CopyOnWriteArrayList<Consumer<Object>> bucket = listeners.computeIfAbsent(
                type.id(), ignored -> new CopyOnWriteArrayList<>()
        );
        bucket.add(erased);
        return new Subscription(bucket, erased);
    }

    @Override
    public <E> EventDispatchResult publish(final EventType<E> type, final E event) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(event, "event");
        verifyType(type);
        // Rejects an object of the wrong class that reaches publish through a raw or unchecked
        // call. Without this check it would fail later, inside a listener's cast.
        if (!type.eventClass().isInstance(event)) {
            throw new IllegalArgumentException(
                    "Event for " + type.id() + " must be a " + type.eventClass().getName()
            );
        }

        final CopyOnWriteArrayList<Consumer<Object>> bucket = listeners.get(type.id());
        // With no bucket or an empty bucket, nothing is delivered and the result is 0 delivered, 0
        // failed.
        if (bucket == null || bucket.isEmpty()) {
            return new EventDispatchResult(0, 0);
        }

        int delivered = 0;
        int failed = 0;
        // Iterates over a snapshot of the list, so listeners added or removed during dispatch do
        // not change this round.
        for (final Consumer<Object> listener : bucket) {
            try {
                listener.accept(event);
                delivered++;
            } catch (RuntimeException exception) {
                failed++;
                LOGGER.error("Renrenix event listener failed for {}", type.id(), exception);
            }
        }
        return new EventDispatchResult(delivered, failed);
    }

    @Override
    public int listenerCount(final EventType<?> type) {
        Objects.requireNonNull(type, "type");
        // Also binds the id, so asking for a count with a mismatched class throws, just as
        // subscribe and publish do.
        verifyType(type);
        final CopyOnWriteArrayList<Consumer<Object>> bucket = listeners.get(type.id());
        return bucket == null ? 0 : bucket.size();
    }

    private void verifyType(final EventType<?> type) {
        // putIfAbsent lets the first binding win atomically, and repeating it with the same class
        // does nothing. For example, if an id is bound to class A, a later type with that id and
        // class B throws.
        final Class<?> existing = eventClasses.putIfAbsent(type.id(), type.eventClass());
        if (existing != null && !existing.equals(type.eventClass())) {
            throw new IllegalStateException(
                    "Event id " + type.id() + " is already associated with " + existing.getName()
            );
        }
    }

    private static final class Subscription implements EventSubscription {

        private final CopyOnWriteArrayList<Consumer<Object>> listeners;
        private final Consumer<Object> listener;

        private final AtomicBoolean subscribed = new AtomicBoolean(true);

        private Subscription(
                final CopyOnWriteArrayList<Consumer<Object>> listeners,
                final Consumer<Object> listener
        ) {
            this.listeners = listeners;
            this.listener = listener;
        }

        @Override
        public boolean isSubscribed() {
            // Returns true only while this handle has not been unsubscribed and its adapter is
            // still in the bucket.
            return subscribed.get() && listeners.contains(listener);
        }

        @Override
        public boolean unsubscribe() {
            // The flag flips first, so only the first call can remove the adapter; later calls
            // return false without touching the list.
            return subscribed.compareAndSet(true, false) && listeners.remove(listener);
        }
    }
}
