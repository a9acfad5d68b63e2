package fr.renrenix.api.service;

import fr.renrenix.api.internal.Identifiers;

import java.util.Objects;

/**
 * Namespaced service id paired with the interface its service must implement.
 */
public record ServiceKey<T>(String id, Class<T> type) {

    /**
     * The id is validated here. Record equality compares both the id and the type.
     */
    public ServiceKey {
        id = Identifiers.requireValid(id, "service id");
        type = Objects.requireNonNull(type, "type");
    }

    public static <T> ServiceKey<T> of(final String id, final Class<T> type) {
        return new ServiceKey<>(id, type);
    }
}
