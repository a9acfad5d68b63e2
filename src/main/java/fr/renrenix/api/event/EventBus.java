/*
 * Contract for typed subscribe and publish, where publish reports delivered and failed listener
 * counts.
 */
package fr.renrenix.api.event;

import java.util.function.Consumer;

public interface EventBus {
    <E> EventSubscription subscribe(EventType<E> type, Consumer<? super E> listener);

    <E> EventDispatchResult publish(EventType<E> type, E event);

    int listenerCount(EventType<?> type);
}
