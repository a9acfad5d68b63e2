/*
 * Holds the predefined event types, and the private constructor keeps the class from being
 * instantiated.
 */
package fr.renrenix.api.event;

import fr.renrenix.api.capability.PlayerCapabilityChangedEvent;

public final class RenrenixEvents {
    public static final EventType<PlayerCapabilityChangedEvent> PLAYER_CAPABILITY_CHANGED =
            EventType.of("renrenix:player_capability_changed", PlayerCapabilityChangedEvent.class);

    private RenrenixEvents() {
    }
}
