/*
 * Drives one DefaultServiceRegistry through a sequence: a first registration, rejected conflicting
 * registrations and lookups, then unregistering and re-registering the same key, expecting stale
 * handles to leave the newer entry alone.
 */
package fr.renrenix.api.internal.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.api.service.ServiceKey;
import fr.renrenix.api.service.ServiceRegistration;

import org.junit.jupiter.api.Test;

class DefaultServiceRegistryTest {

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void refusesDuplicatesAndWrongTypesAndUnregistersOnlyItsOwnEntry() {
        final DefaultServiceRegistry registry = new DefaultServiceRegistry();
        final ServiceKey<Runnable> key = ServiceKey.of("test:task", Runnable.class);
        // Same id but a different type, so the registry should treat it as a conflict, not a
        // separate slot.
        final ServiceKey<Object> sameId = ServiceKey.of("test:task", Object.class);
        final ServiceRegistration<Runnable> first = registry.register(key, () -> { });
        assertThrows(IllegalStateException.class, () -> registry.register(key, () -> { }));
        assertThrows(IllegalStateException.class, () -> registry.register(sameId, new Object()));
        assertThrows(IllegalStateException.class, () -> registry.find(sameId));
        assertFalse(registry.isRegistered(sameId));
        // A raw key bypasses the compile-time generic check, so only the registry's runtime type
        // check can reject the String.
        final ServiceKey raw = ServiceKey.of("test:other", Runnable.class);
        assertThrows(IllegalArgumentException.class, () -> registry.register(raw, "not a runnable"));

        assertTrue(first.unregister());
        final Runnable replacement = () -> { };
        final ServiceRegistration<Runnable> second = registry.register(key, replacement);
        // The stale handle must return false and must not remove the replacement under the same
        // key.
        assertFalse(first.unregister());
        assertTrue(second.isRegistered());
        assertSame(replacement, registry.require(key));
    }
}
