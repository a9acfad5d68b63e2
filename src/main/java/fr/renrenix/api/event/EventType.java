/*
 * Typed event key pairing a validated id with its payload class; record equality makes matching id
 * and class the same type.
 */
package fr.renrenix.api.event;

import fr.renrenix.api.internal.Identifiers;

import java.util.Objects;

public record EventType<E>(String id, Class<E> eventClass) {
    public EventType {
        id = Identifiers.requireValid(id, "event id");
        eventClass = Objects.requireNonNull(eventClass, "eventClass");
    }

    public static <E> EventType<E> of(String id, Class<E> eventClass) {
        return new EventType<>(id, eventClass);
    }
}
