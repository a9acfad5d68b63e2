package fr.renrenix.api.service;

/**
 * Handle returned by explicit service registration.
 */
public interface ServiceRegistration<T> extends AutoCloseable {

    ServiceKey<T> key();

    T service();

    boolean isRegistered();

    /**
     * Removes only this exact service instance.
     */
    boolean unregister();

    /**
     * Lets a registration be used in try-with-resources; the unregister result is discarded and no
     * checked exception is thrown.
     */
    @Override
    default void close() {
        unregister();
    }
}
