/*
 * Closeable subscription handle whose close calls unsubscribe, enabling try-with-resources.
 */
package fr.renrenix.api.event;

public interface EventSubscription extends AutoCloseable {
    boolean isSubscribed();

    boolean unsubscribe();

    @Override
    default void close() {
        unsubscribe();
    }
}
