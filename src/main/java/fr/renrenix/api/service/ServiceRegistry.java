/*
 * Declares registration and lookup of services by typed key, where require turns an empty find
 * result into an exception.
 */
package fr.renrenix.api.service;

import java.util.Optional;
import java.util.Set;

/**
 * Minimal explicit service registry.
 */
public interface ServiceRegistry {

    <T> ServiceRegistration<T> register(ServiceKey<T> key, T service);

    <T> Optional<T> find(ServiceKey<T> key);

    /**
     * Throws IllegalStateException naming the key's id when find returns empty.
     */
    default <T> T require(final ServiceKey<T> key) {
        return find(key).orElseThrow(
                () -> new IllegalStateException(
                        "No Renrenix service is registered for " + key.id()
                )
        );
    }

    boolean isRegistered(ServiceKey<?> key);

    Set<ServiceKey<?>> keys();
}
